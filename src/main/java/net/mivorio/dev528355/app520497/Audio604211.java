/*
 * Runs the screen that lists one playlist of audio tracks, drives playback in the bound
 * AudioService and manages cached copies through the bound AudioCacheService. The activity never
 * plays audio itself: it sends action intents with startService, and the service reports back
 * through local broadcasts handled by AudioServiceReceiver. Loading, expanding and saving the
 * playlist is passed to Audio604211_PlaylistManager by intent, and PlaylistManagerReceiver takes
 * each result, makes it the current playlist and hands it to the service. The activity and the
 * service each hold a Playlist, matched with isSameAs, and most controls act only when the service
 * holds this list. Both bindings and all three receivers are made in onStart and undone in onStop.
 * Setting a track as a ringtone, notification or alarm sound passes a write-settings check, then a
 * storage permission request, before setAsSound starts SetRingtoneService.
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

import net.mivorio.dev528355.app520497.AudioService.PlaybackState;
import net.mivorio.dev528355.app520497.CacheItem.CacheState;
import net.mivorio.dev528355.app520497.Playlist.AdvanceReason;
import net.mivorio.dev528355.app520497.Playlist.ExpandMode;
import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

/**
 * Passes itself to PlaylistAdapter three times in refreshList, once as context, once as
 * context-menu listener and once as row-click listener, so row taps reach onItemClick and long
 * presses reach onCreateItemContextMenu.
 */
public class Audio604211 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Read only to build the per-activity cache file name "Audio604211_cache.dat" that the cache
     * connection hands to mergeAndDelete.
     */
    private static final String ACTION_PREFIX = "Audio604211";
    /**
     * Both preference values are enum constant names written with name() and read back with
     * valueOf, so a stored string that matches no constant makes the loaders throw
     * IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Names the shared preference file that getPrefs opens; the scroll position lives in the
     * separate per-activity store from getPreferences.
     */
    private static final String PREFS_NAME = "net.mivorio.dev528355.app520497.AudioActivity";

    /**
     * These three request codes are stored in pendingPermission and each maps to one sound type: 1
     * to ringtone, 2 to notification and 3 to alarm, in both requestStoragePermission and
     * onRequestPermissionsResult.
     */
    private static final int _T2_AUDIO_CACHE_PERMISSION_REQUEST = 1;
    private static final int _T3_AUDIO_CACHE_PERMISSION_REQUEST = 2;
    private static final int _T4_AUDIO_CACHE_PERMISSION_REQUEST = 3;
    /**
     * Dialog ids live apart from permission request codes, so DIALOG_TRACK_INFO sharing the value
     * 2 with a permission code doesn't clash.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it and then
     * continues the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean active;

    /**
     * Made once in the static block; shouldShowAds asks it with the placement "none".
     */
    private static MivorioActivity.AdPolicy adHelper;

    private int controlsColor;

    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;

    private String statusText;

    /**
     * Set true both when the bind is requested in onStart and when the connection arrives, so
     * onStop unbinds even if the connection never came back.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Each receiver field is null while unregistered; onStart registers only when it is null and
     * onStop nulls it after unregistering, so a receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Runs the cache reconciliation started by the cache connection; onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated body of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched; it is non-null from the context-menu choice until a
     * task result or a cancel, and is saved in instance state so a recreated activity reopens the
     * lookup.
     */
    AudioItem gettingTrackInfo;
    /**
     * True when the track list is built by playlist expansion rather than directly from resource
     * arrays; it decides whether onRestart and onStop talk to the playlist manager.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; restored from instance state so the menu matches
     * after recreation.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu item existed;
     * onCreateOptionsMenu honours it once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    /**
     * True while the track-info dialog is up; onPrepareDialog fills the dialog only in that state,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private PendingTask pendingTask;

    /**
     * Given to TrackLabels.getLabel to build fallback share text when no other text was found.
     */
    int currentTrackIndex = -1;

    /**
     * The pending sound request and its row, both -1 when none; they survive the trip through the
     * settings screen and the permission prompt, whose callbacks carry no row index.
     */
    private int pendingPermission = -1;
    private int pendingTrackIndex = -1;

    private TextView currentTimeView;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is kept and reused by showToast, which sets new text on it before showing it.
     */
    private Toast refreshAnimation = null;

    /**
     * Starting tints only; applyThemeColor replaces both in onCreate and again from applyColors.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * bindRequested stops onStart and playTrack from issuing a second bindService while the first
     * is still waiting for its connection; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags gate the matching context-menu entries and their handlers; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareMenuItems = true;

    /**
     * Flipped by the blinker on every tick so the current-time text alternates between shown and
     * hidden while paused.
     */
    private boolean blinkVisible = false;

    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, -1 for none; whichever of
     * the service connection and refreshList first has both a playlist and a service consumes it
     * and resets it to -1, so it fires at most once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604211_activity_title);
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
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final boolean shouldShowAds() {
        return adHelper.isAllowed(this, "none");
    }

    @Override
    protected final void applyColors(final int controls, final int primary) {
        if (controls != -1) {
            controlsColor = controls;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(controlsColor);
            }
        }

        applyThemeColor(primary);
    }

    static {
        adHelper = new MivorioActivity.AdPolicy();
        active = true;
    }

    /**
     * Built in the constructor because each anonymous connection captures this activity instance.
     */
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks touch dialogs and views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Toggles the current-time text while playback is paused; resetBlinker stops it and leaves the
     * text visible.
     */
    private BlinkTimer blinker;

    /**
     * Taken from the default display in onCreate, -1 until then.
     */
    private int displayRotation = -1;

    /**
     * The track-info task in flight; cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Volatile so a write from any thread is seen on the main thread, where hasNewHtml compares
     * stream URIs with it; it is also kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * When set while both the playlist and the service are present, track 0 is played; onCreate
     * clears it and both consumers clear it after acting.
     */
    private boolean expandPending;
    /**
     * Set when a non-configuration instance is retained and cleared again in the next onPause.
     */
    private boolean retaining;

    /**
     * Text shown in the track-info dialog; showTrackInfo or the info listeners fill these fields
     * and onSaveInstanceState keeps them so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the dialog's description, saved while the dialog shows and applied
     * after the next layout.
     */
    int trackInfoScrollY;

    /**
     * Builds the two service connections and the blink timer, which must exist before onStart
     * binds or a pause broadcast starts the blinker.
     */
    public Audio604211() {
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is always a ServiceBinder holding a reference to the service. That
                // reference can come back null, which the checks below allow for.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                // Set before refreshPlaybackControls so that anything it triggers sees the service
                // as bound.
                serviceBound = true;

                // Enables the seek bar and title only if the service already holds this playlist;
                // otherwise the controls are reset to the no-track state.
                refreshPlaybackControls();

                // Reconnecting while this playlist is paused resumes the blinking time display
                // that the Paused broadcast would otherwise have started.
                if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }

                if ((playlist != null) && (audioService != null)) {
                    // Get a reference to the current playlist of the service player
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service playlist counts as missing, so the service is given this
                    // activity's list instead.
                    final boolean servicePlaylistValid = ((servicePlaylist != null) && (servicePlaylist.size() != 0));

                    if (servicePlaylistValid) {
                        // Adopting the service's object makes both sides share one Playlist
                        // instance, so a current-index change made by the service shows in the
                        // rows here without copying.
                        if (playlist.isSameAs(servicePlaylist)) {
                            // The service and the activity playlists are the same. Use a reference to the service's playlist.
                            playlist = servicePlaylist;
                            // Resets the service's retry counter and turns its auto play off
                            // before any play request below.
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            // The adapter must show the shared instance too, or its row
                            // highlighting would follow the discarded copy.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        // The service has no usable playlist. Set the service to use our activity playlist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // The requested track plays only when the service is stopped, or paused on
                    // another playlist. Example: launched with AutoPlayTrack 3 while the service
                    // plays a different list, isStopped and isPaused are both false, so nothing
                    // starts, yet autoPlayTrack still becomes -1.
                    if (autoPlayTrack >= 0) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        expandPending = false;
                    } else if (expandPending) {
                        playTrack(0);
                        expandPending = false;
                    }
                }

                // Redraws both indicators now that the service can serve as a fallback source for
                // the modes.
                updateShuffleIndicator(currentShuffleMode());
                updateRepeatIndicator(currentRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy, so
                // code that tests audioService alone still calls into it.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;

                // Points the cache service at the shared "audio_cache.dat" record, then calls
                // mergeAndDelete with the per-activity name before the sync task below reads cache
                // state.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete(ACTION_PREFIX + "_cache.dat");
                // The activity field is set before execute because doInBackground reads the
                // playlist and both services through it.
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Audio604211.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Clearing cacheBound here means the next onStart binds again.
                cacheBound = false;
                pendingTask = null;
            }
        };
        // Each tick shows the time text when blinkVisible is true and hides it otherwise, then
        // flips the flag, so successive ticks alternate.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Only the write-settings request is handled here; every request code, including this one,
     * still reaches super.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // Permission is read again with canWriteSettings instead of trusting resultCode.
                boolean permissionGranted = canWriteSettings();

                if (permissionGranted) {
                    // The user returned from granting permission to change system settings.
                    // If there is a pending request, set the track specified by the pending request.

                    if (pendingPermission != -1) {
                        // Continues the two-step flow: with settings access granted, the saved
                        // request code and row go on to the storage permission step.
                        if (pendingTrackIndex != -1) {
                            requestStoragePermission(pendingPermission, pendingTrackIndex);
                        }
                    }
                } else {
                    // The user didn't grant access to system settings. Discard any pending request.
                    pendingPermission = -1;
                    pendingTrackIndex = -1;
                }
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches each transport and indicator button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play intent, so the track
                    // index in the intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Sends the playlist's current index, or 0 when there is no playlist, with
                    // player type 0.
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    // Logs a "Play" analytics event under the "Audio" category for this activity.
                    getEventName();
                    getString(R.string.Audio604211_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604211");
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
                // Previous and next go through the service only while it holds this playlist;
                // otherwise only the local cursor moves and the rows are redrawn, and nothing
                // starts playing.
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between two states, and the chosen mode is stored in preferences
                // by setShuffleMode.
                ShuffleMode mode = currentShuffleMode();
                if (mode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step
                // announced with a toast.
                RepeatMode mode = currentRepeatMode();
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

    /**
     * Each menu item carries the row position as its item id and the action as its group id; a
     * position of NO_POSITION, or an unknown group, falls through to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent someIntent = null;

        final int pos = menuItem.getItemId();
        if (pos != RecyclerView.NO_POSITION) {
            final int menuGroupId = menuItem.getGroupId();

            // Group 6, track info, only records the item and opens the progress dialog; the lookup
            // itself starts in onPrepareDialog.
            if (menuGroupId == 6) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        gettingTrackInfo = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                    }
                }
            } else {
                switch (menuGroupId) {
                    // Setting a sound needs system-settings write access first; without it the
                    // user is sent to the settings screen, and onActivityResult resumes the
                    // request from pendingPermission and pendingTrackIndex.
                    case 1: {
                        if (ringtoneEnabled) {
                            boolean permissionGranted = canWriteSettings();
                            if (permissionGranted) {
                                requestStoragePermission(_T2_AUDIO_CACHE_PERMISSION_REQUEST, pos);
                            } else {
                                requestWriteSettingsPermission(_T2_AUDIO_CACHE_PERMISSION_REQUEST, pos);
                            }
                        }
                    }
                    break;

                    case 2: {
                        if (notificationEnabled) {
                            boolean permissionGranted = canWriteSettings();
                            if (permissionGranted) {
                                requestStoragePermission(_T3_AUDIO_CACHE_PERMISSION_REQUEST, pos);
                            } else {
                                requestWriteSettingsPermission(_T3_AUDIO_CACHE_PERMISSION_REQUEST, pos);
                            }
                        }
                    }
                    break;

                    case 3: {
                        if (alarmEnabled) {
                            boolean permissionGranted = canWriteSettings();
                            if (permissionGranted) {
                                requestStoragePermission(_T4_AUDIO_CACHE_PERMISSION_REQUEST, pos);
                            } else {
                                requestWriteSettingsPermission(_T4_AUDIO_CACHE_PERMISSION_REQUEST, pos);
                            }
                        }
                    }
                    break;

                    // Builds share text for the chosen row and opens a text/plain chooser; a
                    // missing playlist or item shows a toast instead.
                    case 4: {
                        if (shareEnabled) {
                            String msg = "";
                            if (playlist != null) {
                                AudioItem item = playlist.getItem(pos);
                                if (item != null) {
                                    msg = buildNowPlayingText(item);
                                    // Falls back to a label for currentTrackIndex when the built
                                    // text comes out empty.
                                    if (msg.length() == 0) {
                                        msg = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                                    }

                                    someIntent = new Intent(Intent.ACTION_SEND);
                                    someIntent.setType("text/plain");
                                    someIntent.putExtra(Intent.EXTRA_TEXT, msg);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            // The intent stays null when the playlist or item was missing, and in
                            // those cases a toast has already been shown.
                            if (someIntent != null) {
                                startActivity(someIntent);
                            }
                        }
                    }
                    break;

                    // Groups 14 and 15 both play the chosen row and log a play event.
                    case 14: {
                        playTrack(pos);

                        getEventName();
                        getString(R.string.Audio604211_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604211");
                    }
                    break;

                    // Group 11 downloads the track and has the cache service play it when done;
                    // non-cacheable items and live streams are skipped without notice.
                    case 11: {
                        if (playlist != null) {
                            final AudioItem item = playlist.getItem(pos);
                            if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {

                                // Create the intent to send after the file has downloaded

                                int downloadRequestCode = RequestCodes.next();
                                final Playlist playlistToPlay = playlist;
                                String title = item.title;

                                Intent sendToServiceOnDownload = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                                sendToServiceOnDownload.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", pos);
                                sendToServiceOnDownload.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                                // Add the playlist
                                if (playlistToPlay != null) {
                                    sendToServiceOnDownload.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlistToPlay.id);
                                }

                                // The manager prefix lets whoever handles the play intent find
                                // this activity's playlist manager.
                                sendToServiceOnDownload.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604211_PlaylistManager.getPrefix());

                                if ((title != null) && (!title.isEmpty())) {
                                    sendToServiceOnDownload.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                                }

                                // Get the intent to use to load the playlist
                                Intent loadIntent = Audio604211_PlaylistManager.createLoadIntent(this, "Audio604211_playlist.json");

                                // Add the load intent to the sendToServiceOnDownload intent
                                sendToServiceOnDownload.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                // Convert to pending intent
                                PendingIntent pendingSendToServiceOnDownload = PendingIntent.getService(this, downloadRequestCode, sendToServiceOnDownload, 0);

                                if (pendingSendToServiceOnDownload != null) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent starts the service and
                                    // carries the URI, the auto-play flag and the play
                                    // PendingIntent as extras.
                                    if (cacheService != null) {
                                        cacheService.download(item.uri, false, true, pendingSendToServiceOnDownload);
                                    } else {
                                        Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingSendToServiceOnDownload);

                                        startService(downloadIntent);
                                    }

                                    getEventName();
                                    getString(R.string.Audio604211_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio604211");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;

                    // Group 12 downloads the file only, with auto play false, and skips
                    // non-cacheable items and live streams.
                    case 12: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);
                            if ((item != null) && (item.isCacheable()) && (!item.type.isLiveStream())) {
                                Intent service;
                                if (cacheService != null) {
                                    cacheService.downloadFile(item.uri);
                                } else {
                                    service = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                    service.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                    startService(service);
                                }
                            }
                        }
                    }
                    break;

                    // Cancelling a download needs the bound cache service; with no binding the
                    // choice does nothing.
                    case 13: {
                        if (playlist != null) {
                            if (cacheService != null) {
                                AudioItem item = playlist.getItem(pos);
                                if (item != null) {
                                    cacheService.cancelDownload(item.uri);
                                }
                            }
                        }
                    }
                    break;

                    case 15: {
                        playTrack(pos);

                        getEventName();
                        getString(R.string.Audio604211_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604211");
                    }
                    break;

                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track.
                    case 16: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean serviceListSame = playlist.isSameAs(audioService.getPlaylist());
                            if (serviceListSame) {
                                if (playlist.isCurrentIndex(pos)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);

                                    someIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(someIntent);
                                }
                            }
                        }
                    }
                    break;

                    // Stop follows the same rule as pause: only the service's current track of
                    // this playlist can be stopped from a row.
                    case 17: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean serviceListSame = playlist.isSameAs(audioService.getPlaylist());
                            if (serviceListSame) {
                                if (playlist.isCurrentIndex(pos)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoPlay(false);

                                    someIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(someIntent);
                                }
                            }
                        }
                    }
                    break;

                    // Restarting from the beginning seeks the service to 0 when the row is the
                    // track being played, and in every case resets the stored progress for that
                    // URI to 0 when the cache service is bound.
                    case 18: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean saveTrackPosition = false;
                            boolean serviceListSame = playlist.isSameAs(audioService.getPlaylist());
                            if (serviceListSame && playlist.isCurrentIndex(pos)) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (cacheService != null) {
                                    cacheService.setProgress2(playlist.getUri(pos), 0);
                                }

                                saveTrackPosition = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(pos), 0);
                                saveTrackPosition = true;
                            }

                            // Rows are redrawn only when a progress value was reset, so any
                            // progress shown in a row updates.
                            if (saveTrackPosition) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;

                    // Group 19 deletes the cached file, directly through the bound service or else
                    // with a DELETE intent carrying the URI.
                    case 19: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(pos);

                            if (item != null) {
                                if (cacheService != null) {
                                    cacheService.deleteFile(item.uri);
                                } else {
                                    Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                    }
                    break;

                    default: {
                        return super.onContextItemSelected(menuItem);
                    }
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        // Every group handled above reports the item as consumed, even when its checks skipped the
        // action.
        return true;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604211_activity_title);

        // The controls stub is inflated with the music_controls layout; NO_ID as the inflated id
        // lets the inflated root keep its own id instead of taking the stub's.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            final View inflated = controlsStub.inflate();

            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Create a recycler view to show the list of audio items
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean stateSaved;
        // stateSaved becomes true when the track-info dialog was showing or a lookup was pending,
        // and it then makes the playlist load ignore the age limit.
        if (icicle != null) {
            stateSaved = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = stateSaved;
            // Every key read here must match the key written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = icicle.getString("LastBad7Html");

            gettingTrackInfo = (AudioItem) icicle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                stateSaved = true;
            }

            trackInfoTitle = icicle.getString("TrackInfoTitle");

            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
            trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);

            statusText = icicle.getString("StatusText");
            // A restored status line is shown again at once so the title doesn't flash back to
            // empty.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
        } else {
            stateSaved = false;
        }

        // See if we were started with a track to play automatically
        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh launch; after recreation icicle is non-null,
        // so the track isn't requested a second time.
        if (startIntent != null && icicle == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        expandPending = false;

        // While the manager is already loading or expanding, its current playlist is shown instead
        // of starting a second load.
        boolean downloading = Audio604211_PlaylistManager.isLoadingOrExpanding(this);
        if (!downloading) {
            // An expandable list is loaded through the manager, with a maximum age of 86400000 ms,
            // which is 24 hours, on a fresh start and 0 when restoring a dialog or lookup.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604211_track_types, R.array.Audio604211_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                boolean sync = showingTrackInfo || stateSaved;
                loadPlaylist(!sync ? 86400000L : 0L);
            } else {
                // A list that doesn't expand is built in place from the four resource arrays, with
                // the stored shuffle and repeat modes, and shown straight away.
                PlaylistExpander builder = new PlaylistExpander(this);
                builder.id = "Audio604211/playlist_118";

                PlaylistExpander expander = builder.fromResources(this, R.array.Audio604211_track_files, R.array.Audio604211_track_titles, R.array.Audio604211_track_descriptions, R.array.Audio604211_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;

                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();

                expander.name = getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        } else {
            // On recreation the restored needRefreshAction stays; only a fresh start works it out
            // again.
            if (icicle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604211_track_types, R.array.Audio604211_track_files);

                // The menu refresh button visibility needs to match the playlist.
                needRefreshAction = playlistExpandable;
            }

            playlist = Audio604211_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshList();
            }

            // A running expansion shows its progress in the refresh item as soon as the menu
            // exists.
            if (Audio604211_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Attach ad(s)
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColor derive the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * The progress dialog and the info dialog are built once and refilled in onPrepareDialog;
     * other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO_PROGRESS: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;

                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);

                // Cancelling the progress dialog cancels the running lookup, clears its item and
                // drops the dialog so the next request builds a fresh one; with no task running
                // nothing is cleared.
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;

                            gettingTrackInfo = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;

            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can find its child views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this))

                        .setTitle(R.string.audio_context_menu_track_info)

                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }

        return dialog;
    }

    /**
     * Shows share as an action when enabled, removes it otherwise, and keeps the refresh item only
     * when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenuItems) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            // Starts a refresh animation requested before the menu existed, now that refreshItem
            // can be expanded.
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Adds entries only for a valid row, using the row position as every item's id so
     * onContextItemSelected can read it back from getItemId.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, which hasCellularRadio checks.
            if (ringtoneEnabled && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Stops the info task and the blinker and drops the service reference; unbinding is left to
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            // The current-track choice always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
            }
            break;

            case R.id.refresh: {
                saveScrollPosition();
                startPlaylistExpansion();

                getEventName();
                getString(R.string.Audio604211_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604211");

                consumed = true;
            }
            break;

            case R.id.share: {
                String someText = "";

                // With a prepared service the share text uses its title, unless that title is the
                // no-track text, plus the item URI when the item is cacheable. Example: title
                // "Song" with cacheable URI "u" gives the listening_to text for "Song", then a
                // space and "u".
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getCurrentTitle();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        someText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isCacheable())) {
                        if (someText.length() > 0) {
                            someText = someText + " ";
                        }

                        someText = someText + currentItem.uri;
                    }
                } else {
                    // Without a prepared service the text comes from the playlist's current item,
                    // when one is selected.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        someText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (someText.length() == 0) {
                    someText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrackIndex));
                }

                Intent someIntent = new Intent(Intent.ACTION_SEND);
                someIntent.setType("text/plain");
                someIntent.putExtra(Intent.EXTRA_TEXT, someText);
                startActivity(someIntent);

                consumed = true;
            }
            break;

            // The shuffle choices leave consumed false, so super also handles these items.
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.repeat_mode_off: {
                // Repeat choices act only when a playlist exists; otherwise they fall through to
                // super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
            }
            break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the list position on every pause so refreshList can restore it later.
        saveScrollPosition();
        retaining = false;
    }

    /**
     * For the progress dialog this picks and starts the lookup; for the info dialog it fills the
     * view from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_GETTING_TRACK_INFO_PROGRESS) {
            final AudioItem item = gettingTrackInfo;

            if (item != null) {
                // For a live stream, the status page is fetched only when its URI differs from
                // lastBadHtml; otherwise the dialog opens at once with title and description but
                // no stream status.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        // Load the stream's status page to get its listener and bitrate info
                        gettingTrackInfo = item;
                        StreamInfoTask streamTask = new StreamInfoTask(new Audio604211_TrackInfoResultListener(this, item));
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }

                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                gettingTrackInfo = item;
                // This listener is shared by the asset and remote fetches. It fills the fields
                // from the returned track info and swaps the progress dialog for the info dialog.
                // Null info blanks artist, album and year, which hides those sections.
                TrackInfoListener listener = new Audio604211_TrackInfoLoadedListener(this, item);

                // Asset tracks are read through an AssetFileDescriptor, and all other tracks are
                // looked up by URI with RemoteInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;

                    try {
                        String actual = item.uri;
                        String parent = playlist != null ? playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens the uri as is, as it does before the playlist has
                        // loaded.
                        String path = ((parent != null) && (!"".equals(parent))) ? parent + "/" + actual : actual;

                        // openFd throws IOException when the path is not an asset or the asset is
                        // stored compressed, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        gettingTrackInfo = null;

                        // Removing the dialog is posted to the handler so it runs after this
                        // callback returns, not while the dialog is being prepared.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                                    showToast(getString(R.string.error_could_not_get_selected_item));
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }

            // Reached only when gettingTrackInfo was null, which can happen when a recreated
            // activity has no saved item.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);
                        showToast(getString(R.string.error_could_not_get_selected_item));
                    }
                });
            }
        } else if (id == DIALOG_TRACK_INFO) {
            // Each section below follows one rule: a null or empty value hides its heading,
            // divider and text, and any other value shows all three.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead of an
                    // empty line.
                    boolean haveTitle = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0));
                    titleText.setText(haveTitle ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headingHeader = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView titleContentText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingHeader != null) {headingHeader.setVisibility(View.VISIBLE);}
                    if (divider != null) {divider.setVisibility(View.VISIBLE);}

                    if (titleContentText != null) {
                        titleContentText.setText(trackInfoArtist);
                        titleContentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingHeader != null) {headingHeader.setVisibility(View.GONE);}
                    if (divider != null) {divider.setVisibility(View.GONE);}
                    if (titleContentText != null) {titleContentText.setVisibility(View.GONE);}
                }

                headingHeader = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                titleContentText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingHeader != null) {headingHeader.setVisibility(View.VISIBLE);}
                    if (divider != null) {divider.setVisibility(View.VISIBLE);}

                    if (titleContentText != null) {
                        titleContentText.setText(trackInfoAlbum);
                        titleContentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingHeader != null) {headingHeader.setVisibility(View.GONE);}
                    if (divider != null) {divider.setVisibility(View.GONE);}
                    if (titleContentText != null) {titleContentText.setVisibility(View.GONE);}
                }

                headingHeader = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                titleContentText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingHeader != null) {headingHeader.setVisibility(View.VISIBLE);}
                    if (divider != null) {divider.setVisibility(View.VISIBLE);}

                    if (titleContentText != null) {
                        titleContentText.setText(trackInfoYear);
                        titleContentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingHeader != null) {headingHeader.setVisibility(View.GONE);}
                    if (divider != null) {divider.setVisibility(View.GONE);}
                    if (titleContentText != null) {titleContentText.setVisibility(View.GONE);}
                }

                headingHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                titleContentText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingHeader != null) {headingHeader.setVisibility(View.VISIBLE);}
                    if (divider != null) {divider.setVisibility(View.VISIBLE);}

                    if (titleContentText != null) {
                        titleContentText.setText(trackInfoShoutcast);
                        titleContentText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingHeader != null) {headingHeader.setVisibility(View.GONE);}
                    if (divider != null) {divider.setVisibility(View.GONE);}
                    if (titleContentText != null) {titleContentText.setVisibility(View.GONE);}
                }

                headingHeader = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                titleContentText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingHeader != null) {headingHeader.setVisibility(View.VISIBLE);}
                    if (divider != null) {divider.setVisibility(View.VISIBLE);}

                    if (titleContentText != null)
                    {
                        titleContentText.setText(trackInfoDescription);
                        titleContentText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the description has been laid
                            // out; applying it earlier could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingHeader != null) {headingHeader.setVisibility(View.GONE);}
                    if (divider != null) {divider.setVisibility(View.GONE);}
                    if (titleContentText != null) {titleContentText.setVisibility(View.GONE);}
                }
            }
        }
    }

    /**
     * Checks the submenu item that matches the current shuffle mode and the one that matches the
     * current repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Set the visible shuffle state

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu menuShuffle = item.getSubMenu();
            if (menuShuffle != null) {
                ShuffleMode mode = currentShuffleMode();
                int modeItemId = (mode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = menuShuffle.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Set the visible repeat state

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menuRepeat = item.getSubMenu();
            if (menuRepeat != null) {
                RepeatMode mode = currentRepeatMode();
                int modeItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        modeItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = menuRepeat.findItem(modeItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission result carries no row, so the row comes from pendingTrackIndex; an empty
     * grantResults, as after an interrupted request, sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case _T2_AUDIO_CACHE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case _T3_AUDIO_CACHE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case _T4_AUDIO_CACHE_PERMISSION_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                   setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }

        // Pending state is cleared after every result, granted or not, and even for codes passed
        // on to super.
        pendingPermission = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to an expandable list, an EXPANDED status starts a new expansion and a SAVED
        // status reloads the file with the 24-hour limit.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio604211_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being retained across a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending lookup item is saved only when there is one, so a restored null means none
        // was pending.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog shows; otherwise the key is absent and
        // onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services, registers the three local receivers and syncs the controls; every step
     * is guarded so repeated onStart calls don't bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        Context context = this;

        playerType = PodcastPreferences.getPlayerType(context);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;

                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if needed.
                Intent startServiceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, context, AudioService.class);
                startServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                bindService(startServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives so onStop unbinds a pending bind as well.
            cacheBound = true;
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            // The default category is added to each filter to match the broadcasts these receivers
            // are meant to get.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        refreshPlaybackControls();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the sync, unbinds both services and
     * unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        Context context = this;

        if (playlistExpandable) {
            // Skips the save while the manager is already saving or expanding.
            boolean inProgress = Audio604211_PlaylistManager.isSavingOrExpanding(this);
            if (!inProgress) {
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

        // Unbind from the service so we don't leak.

        if (bindRequested || serviceBound) {
            // Unbinding also undoes a bind still pending. A service that was also started keeps
            // running after the unbind.
            unbindService(playerConnection);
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

        // Dropping the cached views makes the next lookup find them again in the current layout.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's state, position, now-playing and error broadcasts, but only while the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // The service is playing a different playlist. Ignore notifications
                // from the service, such as track change and position changed.
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String transportState = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state string, so the extra must hold a
                // PlaybackState constant name.
                PlaybackState state = PlaybackState.valueOf(transportState);

                switch (state) {
                    // Preparing shows the service title and the pause button, stops the blinker
                    // and resets the bar and time to 0.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        resetBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // Playing re-syncs all controls, which also restarts the one-second
                        // position updates.
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    break;

                    // Stopped resets the bar and time and clears the title, except when it already
                    // shows the no-track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();

                        if (statusText != null) {
                            boolean isNoTrack = ((statusText.equals(getString(R.string.no_track))));

                            if (!isNoTrack) {
                                setTitleText("");
                            }
                        }
                    }
                    break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so row highlighting follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar and the time text only when the seek bar has been
                // found.
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                boolean npValid = ((nowPlaying != null) && (nowPlaying.length() != 0));

                // An empty text shows no_track; while the service is stopped a real text is
                // replaced by an empty one unless the status already reads no_track. Example:
                // stopped, status "Old song", incoming "New song" gives "".
                if (!npValid) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == PlaybackState.Stopped)) {
                    boolean isNoTrack = ((statusText == null) || (statusText.equals(getString(R.string.no_track))));

                    if (!isNoTrack) {
                        // If the service is stopped, reset the status text for display so
                        // that the previous title isn't still shown.

                        nowPlaying = "";
                    }
                }

                setTitleText(nowPlaying);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // A broadcast error message replaces the title text.
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-track records in line with the files on disk and with the
     * player's current state, in the background, and redraws the rows when anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio604211 activity;

        @Override
        protected final Boolean doInBackground(Object[] info) {
            Playlist currentPlaylist = activity.playlist;
            // With no playlist or no bound cache service nothing is checked and the result is
            // false.
            boolean validCacheSettings = ((currentPlaylist != null) && (activity.cacheService != null));

            boolean changed = false;

            if (validCacheSettings) {
                boolean allowCache = CacheSettings.isEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioService player = activity.audioService;
                if (player != null) {
                    // If the current playlist is in the player, ignore the cache
                    // status of the current track. Otherwise figure it out.

                    boolean samePlaylist = currentPlaylist.isSameAs(player.getPlaylist());

                    AudioItem currentlyPlaying;

                    if (samePlaylist) {
                        // Get the currently playing item
                        currentlyPlaying = player.getCurrentItem();
                    } else {
                        currentlyPlaying = AudioItem.empty();
                    }

                    int numItems = currentPlaylist.size();
                    // Checking isCancelled on each item lets the cancel in onStop end the walk
                    // early.
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            boolean isCurrent = item.matches(currentlyPlaying);

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                // A record flagged downloaded keeps the flag only when caching is
                                // allowed and its local file exists; otherwise the flag is
                                // cleared.
                                if (cacheItem.downloaded) {

                                    // If the download is pinned, we ignore it
                                    // unless the cached file is missing.

                                    boolean validPinnedItem = (allowCache && activity.isCacheFilePresent(cacheItem.fileName));

                                    if (!validPinnedItem) {
                                        // Reset the state of the downloaded item

                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                    // If we have a local file, mark it downloaded. Otherwise reset the state to 'none'.

                                    boolean validDownloadedFile = (allowCache && activity.isCacheFilePresent(cacheItem.fileName));

                                    if (validDownloadedFile) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheState state = cacheItem.state;

                                // With auto download on, a QUEUED cacheable item that isn't a live
                                // stream is requested again.
                                if ((prefetchEnabled) && (state == CacheState.QUEUED)) {

                                    // Download the queued item again.

                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                } else if ((state == CacheState.PLAYING) || (state == CacheState.STREAMING)) {

                                    // Reset the state of the item if it was left in the 'playing' or 'streaming' state.
                                    // If we are the current list, ignore the item that's currently selected.

                                    if (!samePlaylist || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // If the playlist is in the player, set the state of the current track.

                            if ((samePlaylist) && (isCurrent)) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }

                                    activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag and the DOWNLOADED state are
                    // reconciled; play states are left alone.
                    int numItems = currentPlaylist.size();
                    for (int i = 0; (i < numItems) && (!isCancelled()); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    // If the download is pinned, we ignore it
                                    // unless the cached file is missing or we don't allow cache.

                                    boolean validPinnedItem = (allowCache && activity.isCacheFilePresent(cacheItem.fileName));

                                    // A pinned entry with its file present needs no change, so it
                                    // isn't counted.
                                    if (validPinnedItem) {
                                        continue;
                                    }

                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    // Records in any state other than DOWNLOADED, and not flagged
                                    // downloaded, are skipped.
                                    if (cacheItem.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean validItem = (allowCache && activity.isCacheFilePresent(cacheItem.fileName));

                                    if (validItem) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            boolean changed = result.booleanValue();

            // A cancelled task or an unchanged result leaves the rows as they are.
            if ((!isCancelled()) && (changed) && (activity.recyclerView != null)) {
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

    /**
     * Null or empty names return false without touching the disk; the file path comes from the
     * cache service.
     */
    private boolean isCacheFilePresent(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the request is stored
     * for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }

        startProgressWhenReady = startWhenReady;
    }

    /**
     * Also clears any stored request, so a menu built later won't start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call and either enables the controls for this playlist
     * or resets them to the no-track state.
     */
    private void refreshPlaybackControls() {
        // We have valid playback controls when there is an
        // active audio service that is playing this playlist

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the service's duration, so progress values can be passed
                    // straight from getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // Set the text of the audio title, unless we were previously
                    // told that we have no current track.

                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getCurrentTitle());
                    }

                    final int currentPosition = audioService.getPosition();
                    String progressTime;

                    // A position of -1 shows 0:00 and an empty bar; the duration gets the same
                    // treatment below.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        progressTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        progressTime = "0:00";
                    }

                    setCurrentTimeText(progressTime);

                    final int positionDuration = audioService.getDuration();
                    setTotalTimeText(positionDuration != -1 ? TimeFormatter.format(positionDuration) : "0:00");

                    // Starts the one-second position updates only while playing; progressRunnable
                    // keeps itself going.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service holds this
                        // playlist; the time text follows the drag either way.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Without a service that holds this playlist the bar is disabled, times show 0:00 and
            // the title shows no_track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            resetBlinker();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the playlist manager service to load "Audio604211_playlist.json", passing how old the
     * file may be in milliseconds; the result comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxLoadTimeMillisecs) {
        Intent loadIntent = new Intent("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.action.LOAD", null, this, Audio604211_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604211_playlist.json");
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxLoadTimeMillisecs);

        startService(loadIntent);
    }

    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.action.SAVE", null, this, Audio604211_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604211_playlist.json");
        // The manager's current playlist is set before the SAVE intent goes out, so the save
        // writes this list.
        Audio604211_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Registers a freshly built playlist with the id, modes and name as the manager's current
     * list, then asks the manager to expand the four resource arrays into it and save the file
     * afterwards.
     */
    private void startPlaylistExpansion() {
        // Uses the application context so the intent doesn't hold this activity.
        Intent expandIntent = new Intent("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604211_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio604211/playlist_118";
        expander.expandMode = ExpandMode.AUTOMATIC;

        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();

        expander.name = getClass().getName();

        Audio604211_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604211_track_files);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604211_track_titles);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604211_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604211_track_types);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604211_playlist.json");
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        // The animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it, or
        // until onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, restores the saved scroll
     * position, then applies a pending auto-play or expansion play once the service is there.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604211));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Plays only when the service is stopped or paused on another list, the same rule
                // the service connection uses for auto play.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!expandPending) {
                    return;
                }

                // Unlike the connection path, track 0 here also waits for the service to be
                // stopped or paused on another list.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }

            expandPending = false;
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount reports a different state and counts as not
     * mounted.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Gives the text for a sound type in messages; any type other than alarm, notification or
     * ringtone throws IllegalArgumentException.
     */
    private String describeSoundType(int ringtoneType) {
        final int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; back
     * or an outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)

                .setMessage(message)

                .setPositiveButton(android.R.string.ok, onClickListener)

                .setNegativeButton(android.R.string.cancel, onClickListener)

                .setOnCancelListener(onCancelListener)

                .create()

                .show();
    }

    /**
     * A missing TelephonyManager counts as having a radio, so the ringtone entry stays available.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean canWriteSettings() {
        boolean permissionGranted;

        // Before API 23 write-settings access was granted at install, so it is reported as
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionGranted = Settings.System.canWrite(this);
        } else {
            permissionGranted = true;
        }

        return permissionGranted;
    }

    /**
     * Stores the request and row first, because both the rationale dialog and the permission
     * result read them later.
     */
    private void requestStoragePermission(final int requestCode, int trackIndex) {
        pendingPermission = requestCode;
        pendingTrackIndex = trackIndex;

        int hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due the user confirms first, and the request then reuses
            // pendingPermission as its code.
            boolean showReasoning = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showReasoning) {
                // Show some info about why we need the permission .. then request the permission again.
                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio604211.this, permissions, pendingPermission);
                                break;

                            default:
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermission = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No reasoning is required, request the permission.
                String[] permissions = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            // With the permission already held the sound is set at once and the pending state is
            // cleared.
            switch (requestCode) {
                case _T2_AUDIO_CACHE_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case _T3_AUDIO_CACHE_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case _T4_AUDIO_CACHE_PERMISSION_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermission = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Explains the need, then opens the system write-settings page for this package; the result
     * comes back to onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {

        pendingPermission = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    default:
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermission = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the row is valid, the track is
     * not a live stream and a ringtone has a radio, and each failure shows its own toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            Playlist songPlaylist = playlist;

            if (songPlaylist != null) {
                final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeSoundType(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The device can't have ringtones unless it has calling capabilities.
                    if (!hasCellularRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService gets the item, the playlist folder and the sound type; it
                    // reports back with RINGTONE_SET or ERROR broadcasts.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", songPlaylist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeSoundType(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Formats "title (artist, album, year)" with only the parts present, adds the URI for
     * cacheable items and wraps the result in listening_to. Example: title "T", artist "A", no
     * album, year "Y" gives "T (A, Y)"; an item with no title uses its URI alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));

                // Only the title is used when artist, album and year are all missing, so no empty
                // brackets appear.
                if ((haveArtist) || (haveAlbum) || (haveYear)) {
                    nowPlaying = title + " (";

                    if (haveArtist) {
                        nowPlaying += artist;

                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }

                    } else {
                        if (haveAlbum) {
                            nowPlaying += album;

                            if (haveYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                nowPlaying += year;
                            }
                        }
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if (item.isCacheable()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    nowPlaying = item.uri;
                }
            }
        }

        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * statusText is stored even when the view isn't found, so later comparisons use the text that
     * was asked for.
     */
    private void setTitleText(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * Updates the bar and time once and schedules itself again 1000 ms later while the service
     * plays, so the updates stop on their own once playback ends.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        // A position of -1 is passed to the bar, which clamps it to 0, and the
                        // time shows 0:00.
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if ((audioService.isPlaying())) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The blinker is stopped only when the time view has been found, and the view is then left
     * visible.
     */
    private void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    static void resetTrackInfo(Audio604211 activity) {
        activity.infoTask = null;
        activity.gettingTrackInfo = null;
    }

    /** Drops a built info dialog, so that showDialog(2) builds it with the new fields. */
    static void discardTrackInfoDialog(Audio604211 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /** A new info dialog opens scrolled to the top. */
    static void resetTrackInfoScroll(Audio604211 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the main thread swaps the progress dialog for the
     * info dialog filled from the item and any stream status.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO_PROGRESS);

                    String text = "";
                    // A stream result adds its song title under the item title and five status
                    // lines: online state, current and unique listeners, peak, maximum and
                    // bitrate.
                    if ((result != null) && (result != LoadResult.empty())) {
                        String newline = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        text = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline
                                + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = text;
                    // Stream info has no artist, album or year, so those sections are blanked and
                    // hidden by onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI gives false.
     */
    private boolean hasNewHtml(String uri) {
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Exactly one of the play and pause buttons is visible, and pause shows only while this
     * playlist plays.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // If we have a reference to the service, but it isn't playing this playlist, set
        // playing to false so the correct button will be shown

        playing = ((playing) && (isPlayingThisPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The stored preference wins; the playlist, then the service, then SEQUENTIAL are used only
     * when getPrefs returns null.
     */
    private ShuffleMode currentShuffleMode() {
        ShuffleMode mode = loadShuffleModePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
           }
        }

        return mode;
    }

    /**
     * Same order as the shuffle mode: preference, then playlist, then service, then OFF.
     */
    private RepeatMode currentRepeatMode() {
        RepeatMode mode = loadRepeatModePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private void updateShuffleIndicator(ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps whatever icon is set and only tints it with the primary color.
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {

            switch (repeatMode) {
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                // ONE_TRACK swaps in the repeat-one icon; the other modes use the plain repeat
                // icon, tinted primary for all tracks and secondary when off.
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

                default: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                }
                break;

            }
        }
    }

    /**
     * Applies the mode to this playlist, then to the service's list, redraws the indicator, stores
     * the mode name and shows the optional toast.
     */
    private void setShuffleMode(ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == ShuffleMode.SHUFFLE) {
                // The service's list is shuffled here only when it doesn't match this playlist,
                // which was already shuffled above.
                boolean sameAs = (playlist != null) ? serviceList.matches(playlist) : false;

                if (!sameAs) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the next currentShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Repeat mode goes to the service through its setter and to the playlist field, and is then
     * stored like the shuffle mode.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Ignores null or empty messages; otherwise it shows the message on the one shared Toast.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (refreshAnimation == null) {
                refreshAnimation = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (refreshAnimation != null) {
                refreshAnimation.setText(message);
                refreshAnimation.show();
            }
        }
    }

    private ShuffleMode loadShuffleModePref() {
        ShuffleMode preferredMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The SEQUENTIAL default means an unset preference still yields a mode, so the
            // fallbacks in currentShuffleMode are skipped.
            String preferredMode_string = prefs.getString(PREF_PLAYLIST_MODE, ShuffleMode.SEQUENTIAL.name());
            preferredMode = ShuffleMode.valueOf(preferredMode_string);
        }

        return preferredMode;
    }

    private RepeatMode loadRepeatModePref() {
        RepeatMode preferredMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String preferredMode_string = prefs.getString(PREF_REPEAT_MODE, RepeatMode.OFF.name());
            preferredMode = RepeatMode.valueOf(preferredMode_string);
        }

        return preferredMode;
    }

    /**
     * Opens the named, app-private file, which any activity can open by the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved under "listIndex" in this activity's own preferences, row 0 when
     * none is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when no row is fully visible, together with
            // the player state and current index when a playlist exists.
            int firstvisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstvisible == RecyclerView.NO_POSITION) {
                firstvisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstvisible);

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
     * True only with a service and a playlist that isSameAs the service's list; nearly every
     * control checks this first.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Moves the cursor to pos, then, when the adapter has that row and a service reference exists,
     * gives the service this playlist and a play intent for pos.
     */
    private void playTrack(int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        AudioItem item = null;

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(pos);
        }

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", pos);

            startService(playIntent);

            // Clear the title view so that we get the name of the actual file item

            titleView = null;

            // When not bound, the play intent also serves as the bind intent, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getString(R.string.Audio604211_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604211");
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * -1 means derive the primary color from the toolbar theme's text color; if that theme
     * attribute is missing the previous primary color stays. The secondary color is derived from
     * the primary through the same theme, or else equals it.
     */
    private void applyThemeColor(int playlistThemeColor) {
        if (playlistThemeColor == -1) {
            // If no theme color is specified,
            // get the primary color associated with this activity.

            int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (resourceId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, resourceId);
                playlistThemeColor = ThemeUtils.getTextColor(themedContext);
                primaryColor = playlistThemeColor;
            }
        } else {
            primaryColor = playlistThemeColor;
        }

        secondaryColor = primaryColor;

        int resourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resourceId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, resourceId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, primaryColor);
        }

        ImageView btnPlay = (ImageView) findViewById(R.id.play);
        if (btnPlay != null) {
            // Play, pause, previous, next, title and both time texts take the primary color; the
            // two mode indicators take the secondary color.
            btnPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnPause = (ImageView) findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
    }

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
     * Follows playlist manager results: a loaded or expanded list becomes the current playlist and
     * is handed to the service, a list that wasn't loaded starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no list or
                // holds the old one, so the service is moved to the new list only if it wasn't
                // playing something else.
                boolean haveService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                RepeatMode currentRepeatMode = currentRepeatMode();
                ShuffleMode currentShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio604211_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // The loaded list takes the current shuffle and repeat modes instead of those
                    // stored with it.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // The loaded list is saved back at once; the expanded case skips this because
                    // the expand intent asked the manager to save after expanding.
                    savePlaylistToFile();

                    if (haveService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackControls();

                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getPlaybackState() == PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpansion();

            } else if ("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean haveService = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));
                RepeatMode currentRepeatMode = currentRepeatMode();
                ShuffleMode currentShuffleMode = currentShuffleMode();

                Playlist loadedPlaylist = Audio604211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    applyPlaylistToService(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (haveService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();

            } else if ("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do

            } else if ("net.mivorio.dev528355.app520497.Audio604211.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local shadows the statusText field and holds a PlaylistStatus name; valueOf
                // throws on an unknown name.
                String statusText = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the updated list to the service, carrying over the service's current track when the
     * service already holds the same playlist; if the service holds a different playlist it is
     * left untouched.
     */
    private void applyPlaylistToService(Playlist updatedPlaylist) {
        if ((audioService != null) && (updatedPlaylist != null)) {
            // Get a reference to the service's current playlist
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {

                // Callers pass the playlist field itself, so playlist and updatedPlaylist are the
                // same object here.
                if (!existingPlaylist.isEqualTo(playlist)) {
                    if (!existingPlaylist.isSameAs(updatedPlaylist)) {
                        return;
                    }

                    // The updated playlist is the same as the service's playlist. Get the current track
                    // from the service's playlist and set that as the current of the updated playlist.

                    int currentIndex = existingPlaylist.getCurrentIndex();
                    // The service's index is trusted only if both lists are in the same order and it
                    // points at the item the service is actually playing. Otherwise the playing
                    // item is looked up in the new list, first by item and then by URI, and -1
                    // means no match.
                    if ((currentIndex == -1) || !existingPlaylist.matches(updatedPlaylist) || (!AudioItem.areSame(existingPlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = updatedPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the updated list's own current index
                    // as it is.
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes the service's playback state before it replaces the service's
                // list.
                updatedPlaylist.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.retryCount = 0;
        }
    }
}
