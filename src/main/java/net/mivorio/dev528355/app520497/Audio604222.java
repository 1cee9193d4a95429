/*
 * Runs an audio player screen for a playlist built from bundled resource arrays. It binds to
 * AudioService for playback and to AudioCacheService for downloads, and it listens for local
 * broadcasts from both services and from Audio604222_PlaylistManager. The playlist either comes
 * from the manager, which loads a saved JSON file or expands the arrays in the background and
 * reports by broadcast, or is built at once in onCreate when the arrays need no expansion.
 * Buttons, context menu groups and option items become intents or direct calls to the services,
 * and service state flows back through the receivers and the progress runnable into the seek bar,
 * time labels, title and play/pause buttons. Setting a track as a ringtone, notification or alarm
 * sound goes through write-settings and storage permission steps that carry the choice in
 * pendingRingtoneType and pendingTrackIndex. Track info is fetched by a background task started
 * from progress dialog 3 and shown in dialog 2.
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
 * Audio player screen for the bundled playlist.
 * <p/>
 * Context menu groups:
 * 1: Ringtone, 2: Notification sound, 3: Alarm sound, 4: Share, 6: Track info,
 * 11: Download and play, 12: Download, 13: Cancel download, 14/15: Play,
 * 16: Pause, 17: Stop, 18: Restart, 19: Delete
 */
public class Audio604222 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Index passed to TrackLabels.getLabel for the fallback share text. Nothing in this class
     * assigns it, so the label requested here is always the one for -1.
     */
    int lastTrackIndex = -1;
    private static boolean enabledFlag = true;
    /**
     * Static, so every instance of this screen asks the same AdPolicy; shouldShowAds queries it
     * with the key "none".
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();
    /**
     * Sound type from the context menu group (1 ringtone, 2 notification, 3 alarm) and the
     * playlist position it applies to. Both are kept while the permission dialogs and the
     * write-settings screen are open, and -1 in either means no request is pending. Each path that
     * finishes or abandons a request resets both to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Needed by onRequestPermissionsResult, because the permission callback only carries the sound
     * type as its request code, not the track position.
     */
    private int pendingTrackIndex = -1;
    /**
     * True from the moment showTrackInfo fills the fields until the info dialog is confirmed or
     * cancelled. It is saved with the instance state, and when it is restored as true, onCreate
     * loads the playlist with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Text for the five sections of info dialog 2. showTrackInfo writes these fields,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides any
     * section whose value is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Context group 6 sets it before showDialog(3),
     * onPrepareDialog(3) reads it to start the lookup, and the lookup's end, the dialog's cancel
     * or onDestroy clear it. It is parcelled into the saved state so that a recreated screen knows
     * a lookup was under way.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup, kept so that cancelling progress dialog 3 or destroying the activity
     * can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isDifferentFromLastFailed compares with; a live stream whose uri equals it is not
     * queried again. Declared volatile, so a write on another thread is seen by the UI thread. It
     * is saved and restored under the key used in onSaveInstanceState and onCreate.
     */
    volatile String lastFailedUrl;
    /**
     * View inflated by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved while the dialog shows and reapplied
     * by a posted scrollTo in onPrepareDialog, and it is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Set in onCreate from R.id.recycler and used without a null check by several methods, so the
     * content layout must contain that view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PendingTask adRequest;
    /**
     * Created when the cache service connects and cancelled with interruption in onStop, so it
     * never outlives the cache binding.
     */
    private CacheSyncTask cacheTask;
    /**
     * Refresh menu item whose expanded action view shows progress. It stays null until
     * onCreateOptionsMenu finds it, and it is set back to null when the menu drops the refresh
     * action.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved across recreation so that progress for a running expansion
     * reappears.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it to true for an
     * expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable on the track arrays. When true, onCreate loads or expands
     * through the manager, onStop saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * While true, the next refreshPlaylistView or service connection starts track 0. onCreate sets
     * it to false, and both consumers clear it once acted on.
     */
    private boolean pendingRefresh;
    /**
     * Playlist this screen shows. It is replaced when the manager broadcasts a loaded or expanded
     * list, and by the service's own list when onServiceConnected finds that it is the same list.
     * The same object may be the one handed to the service with setPlaylist.
     */
    private Playlist playlist;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called. onStart and playTrack check them so that no second binding is made,
     * and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until the playback connection delivers the service. A disconnect does not null it; only
     * onDestroy does.
     */
    private AudioService audioService;
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop, so a
     * null field means that the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set to true right after bindService in onStart, before any connection arrives, so that
     * onStop knows there is a binding to undo even if the service never connected.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * In-process broadcast hub. onCreate sets it before onStart registers receivers on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Single toast reused by showToast, so that a new message replaces the shown text instead of
     * queuing behind the last one.
     */
    private Toast statusToast = null;
    /**
     * Switches for the ringtone, notification and alarm context items. They are checked both when
     * the menu is built and when a selection is handled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    /**
     * Set to true while the activity hands over a non-configuration instance and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Track to start once both the playlist and the service exist, taken from the launch intent's
     * "AutoPlayTrack" extra only on a fresh start. Whichever of refreshPlaylistView or
     * onServiceConnected consumes it first resets it to -1, so it fires at most once.
     */
    private int autoPlayIndex = -1;
    /**
     * Visibility phase of the blinking current-time label; each blinker tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so it posts to the main looper. Dialog work
     * from the lookup callbacks runs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Background colour of the music controls, set only when applyColors receives a panel colour
     * other than -1.
     */
    private int controlsColor;
    /**
     * Last text passed to setTrackTitle. It is saved across recreation, and several handlers
     * compare it with R.string.no_track to decide whether to overwrite or blank the title.
     */
    private String statusText;
    /**
     * The view fields below are looked up lazily with findViewById and cached. onStop and
     * playTrack null some of them to force a fresh lookup.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Starting tint values. applyThemeColors replaces accentColor only when an override is given
     * or the toolbar theme attribute resolves, and it derives inactiveColor from accentColor.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Display rotation read once in onCreate; -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Shows refresh progress by expanding the refresh action view. Before onCreateOptionsMenu has
     * run there is no item, so the request is stored in progressWhenReady and replayed when the
     * menu is built.
     */
    private void expandRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            // the menu is not ready yet; show progress once it is
            progressWhenReady = true;
        }
    }

    /**
     * Always clears progressWhenReady, even with no menu item, so that a menu built later does not
     * show stale progress.
     */
    private void collapseRefreshAction() {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        progressWhenReady = false;
    }


    @Override
    public final void onItemClick(final int position) {
        // Negative positions are ignored, so no playback or analytics event happens for them.
        if (position < 0) {
            return;
        }

        playTrack(position);

        final String eventName = getEventName();//"audio_event"
        final String pageName = getString(R.string.Audio604222_activity_title);
        // The logged event uses fixed category, action and label strings.
        Analytics.logEvent("Audio", "Play", "Audio604222");
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        // Stops here when there is no playlist or the position is out of range, so every item
        // added below carries a valid playlist position as its id.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem selectedItem = playlist.getItem(position);

        // set the title
        if (selectedItem != null) {
            // The track info entry (group 6) is offered only when an item exists at the position;
            // otherwise only a generic header title is set.
            contextMenu.setHeaderTitle(selectedItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // add action items
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // onCreateItemContextMenu puts the playlist position in the item id, so this is the track
        // index that every group below acts on.
        final int selectedIndex = menuItem.getItemId();

        // invalid index
        if (selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        boolean refreshList = false;
        String shareText;
        PendingIntent successIntent;
        Intent intent = null;
        Intent startService;
        AudioItem audioItem;

        // The group id chooses the action: 1–3 set a sound, 4 shares, 6 shows track info, and
        // 11–19 control caching and playback for the chosen track.
        switch (menuItem.getGroupId()) {
            case 4:
                if (contextShareEnabled) {
                    if (playlist != null) {
                        audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            // Builds "listening to" text from the chosen item, not from what the
                            // service is playing.
                            shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                // add default if can't build presentable text
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                            }

                            // A plain-text ACTION_SEND intent is started only when it was built; a
                            // missing playlist or item leaves it null and shows an error toast
                            // instead.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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

            // Alarm sound: when the app may already write system settings it goes straight to the
            // storage permission step, otherwise it first asks for write-settings access. Group 3
            // travels on and is turned into sound type 4 only when setAsSound is called.
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, selectedIndex);
                    } else {
                        requestSettingsPermission(3, selectedIndex);
                    }
                }

                break;

            // Notification sound follows the same two-step permission chain as the alarm group,
            // with sound type 2.
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, selectedIndex);
                    } else {
                        requestSettingsPermission(2, selectedIndex);
                    }
                }

                break;

            // Ringtone follows the same chain with sound type 1; hasTelephony is checked again
            // inside setAsSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, selectedIndex);
                    } else {
                        requestSettingsPermission(1, selectedIndex);
                    }
                }

                break;

            // Stores the item and opens progress dialog 3; onPrepareDialog(3) then starts the
            // lookup for pendingTrack.
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }

                break;

            // Restart: when the service holds this playlist and the chosen track is its current
            // one, the service seeks to 0 and the cached resume position is reset. For any other
            // track only the cached resume position is reset, and only when the cache service is
            // bound.
            case 18:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(selectedIndex), 0);
                        }
                        refreshList = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getUri(selectedIndex), 0);
                        refreshList = true;
                    }

                    // The list is redrawn only when a position changed, so that the rows show the
                    // new cache state.
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;

            // Pause acts only when the service plays this playlist with the chosen track current;
            // the retry count and auto play are reset before the pause intent is sent.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startService);
                    }
                }

                break;

            // Stop has the same guard as pause and sends the service's stop action.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startService);
                    }
                }

                break;

            // Groups 14 and 15 both play the chosen track through playTrack and log the same play
            // event.
            case 14:
            case 15:
                playTrack(selectedIndex);

                getEventName();
                getString(R.string.Audio604222_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604222");
                break;

            // Cancel download works only while the cache service is bound; there is no intent
            // fallback.
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;

            // Delete calls the bound cache service directly, or sends a DELETE intent that starts
            // the service when no binding exists yet.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }

                break;

            // Download without playback is offered only for cacheable items that are not live
            // streams; AUTOPLAY false tells the cache service not to play when done.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadTrack(audioItem.uri);
                        }
                    }
                }

                break;

            // Download and play: a PendingIntent that plays this track is built and handed to the
            // cache service, to be fired once the download is done.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(selectedIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // create success intent to start playing the selected track
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix and a non-empty title, so that AudioService can find
                        // the track even if this screen is gone.
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", selectedIndex);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604222_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        // A second PendingIntent lets the service ask the playlist manager to load
                        // "Audio604222_playlist.json" before it plays.
                        Intent loadIntent = Audio604222_PlaylistManager.createLoadIntent(this, "Audio604222_playlist.json");
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        successIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (successIntent != null) {
                            // A bound cache service takes the PendingIntent directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as an extra
                            // starts the service.
                            if (cacheService != null) {
                                cacheService.downloadAndPlay(audioItem.uri, false, true, successIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", successIntent);

                                startService(intent);
                            }

                            getEventName();
                            getString(R.string.Audio604222_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604222");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // Groups not listed here are left to the superclass.
            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every handled group returns true, even when a switch or guard stopped it from doing
        // anything.
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first, because onStart registers all receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // True when the saved state still held a track whose info was being fetched.
        boolean playlistNotLoaded;

        // set up the activity with its title
        setActivityTitle(R.string.Audio604222_activity_title);

        // inflate the music controls into the view stub
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls); // View stub
        // The music controls are inflated into the stub at creation; if inflation yields nothing,
        // the stub is hidden.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate(); // Inflate the layout
            if (inflated == null) {
                stub.setVisibility(View.GONE); // hide the view stub if nothing was inflated
            }
        }

        // wire up controls
        if (playButton == null) {
            // Each control is looked up and wired to this activity's onClick only if the layout
            // provides it.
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

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // setup recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the recycler's own size, so it may skip re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restores the fields that onSaveInstanceState wrote; the keys must match the ones used
        // there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            playlistNotLoaded = pendingTrack != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once, before any service connection can update it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            playlistNotLoaded = false;
        }

        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity, for
        // example after rotation, does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingRefresh = false;
        // When the manager is idle, an expandable playlist is requested from it; otherwise the
        // list is built here from the resource arrays. When the manager is busy, its current
        // playlist is shown and its broadcasts deliver the rest.
        if (!Audio604222_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604222_track_types, R.array.Audio604222_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when track info was showing or being fetched, and
                // 86,400,000 ms (24 × 60 × 60 × 1000, one day) otherwise. The result arrives as a
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
                loadPlaylist(showingTrackInfo || playlistNotLoaded ? 0L : 86400000L);
            } else {
                // expand now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604222/playlist_128";
                Playlist.PlaylistExpander trackExpander = expander.fromResources(this, R.array.Audio604222_track_files,
                        R.array.Audio604222_track_titles, R.array.Audio604222_track_descriptions,
                        R.array.Audio604222_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.name = getClass().getName();
                playlist = trackExpander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them
            // from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604222_track_types, R.array.Audio604222_track_files);
                needRefreshAction = playlistExpandable;
            }

            playlist = Audio604222_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }

            // Shows refresh progress while the manager is still expanding; the PLAYLIST_EXPANDED
            // broadcast collapses it.
            if (Audio604222_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        @SuppressWarnings({"deprecation", "ConstantConditions"}) final Display display = wm.getDefaultDisplay();
        if (display != null) {
            // get the current screen rotation
            rotation = display.getRotation();
        }

        // With -1, the colours come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected final void applyColors(final int panelColor, final int accentColor) {
        // A panel colour of -1 leaves the controls background unchanged; the accent colour is
        // applied either way.
        if (panelColor != -1) {
            // override the music controls layout background color
            controlsColor = panelColor;

            // change the background
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }

        // apply colors from the theme
        applyThemeColors(accentColor);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The ad decision comes from the shared static policy.
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604222_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Validates the request and hands it to SetRingtoneService. The checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and telephony for a
     * ringtone; each failure shows a toast and stops. soundType must be 1, 2 or 4, because
     * getSoundTypeName throws for anything else.
     */
    private void setAsSound(final int position, final int soundType) {
        // fail immediately if external storage not mounted
        if (!isExternalStorageMounted()) {
            final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName
                    (soundType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        final AudioItem selectedItem;

        if (playlist != null) {
            // An out-of-range position yields a null item, which ends in the "could not get
            // selected item" toast.
            if (playlist.isValidIndex(position)) {
                selectedItem = playlist.getItem(position);
            } else {
                selectedItem = null;
            }

            if (selectedItem != null) {
                // send error if live stream
                if (selectedItem.type.isLiveStream()) {
                    final Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName
                            (soundType)), Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // fail immediately if no Telephony but trying to set ringtone (on WiFi)
                if (!hasTelephony() && soundType == 1) {
                    final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                // The service gets the item, the playlist folder and the sound type; its outcome
                // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", selectedItem);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to display names and throws IllegalArgumentException for any
     * other value, for example 3, so callers must turn the alarm group 3 into type 4 before
     * calling.
     */
    private String getSoundTypeName(int soundType) {
        int typeNameId;
        switch (soundType) {
            case 1:
                typeNameId = R.string.ringtone;
                break;

            case 2:
                typeNameId = R.string.notification_sound;
                break;

            case 4:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(typeNameId);
    }

    /**
     * Second step of the sound chain. It records the request, then either acts at once when
     * storage writing is already granted or asks for the permission, using the sound type as
     * request code so that onRequestPermissionsResult can finish the job.
     */
    private void requestStoragePermission(int soundType, final int position) {
        // save parameters in case invoked after intent (returning from permission dialog)
        pendingRingtoneType = soundType;
        pendingTrackIndex = position;

        // When the permission is missing and the system advises a rationale, an explanation dialog
        // comes first; otherwise the system request is made directly.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then try again to request the permission.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType is used as the request code here; it was set
                                // above to the same soundType.
                                ActivityCompat.requestPermissions(Audio604222.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;

                            // Any button other than OK drops the pending request.
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing the dialog with back or a touch outside also drops the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                // request permission after showing explanation
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission; the sound type is the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                        .WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // set the sound
            switch (pendingRingtoneType) {
                // The permission is already held, so the sound is set right away.
                // pendingRingtoneType equals soundType here, and group 3 becomes sound type 4.
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;
            }

            // release pending ringtone type
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step of the sound chain when system settings may not be written. An explanation dialog
     * is always shown; OK opens the system write-settings screen for this package with request
     * code 50, and onActivityResult continues from there.
     */
    private void requestSettingsPermission(final int soundType, final int position) {
        // save parameters in case invoked after intent (returning from permission dialog)
        pendingRingtoneType = soundType;
        pendingTrackIndex = position;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open directly on this app's
                        // entry.
                        permIntent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(permIntent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };

        // request permission after showing explanation
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private boolean canWriteSettings() {
        // Before API 23 (Android M) there is no separate write-settings permission, so true is
        // returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE returns false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request codes 1–3 are the sound types from requestStoragePermission. A grant sets the sound
     * for the saved position, with 3 becoming type 4; a denial or an empty result array does
     * nothing. Other codes go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: // ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }

                break;

            case 2: // notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }

                break;

            case 3: // alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // don't remember the permission request...
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // On return from the write-settings screen, the chain goes on to the storage step only
            // if access was granted and a request is still pending; otherwise the pending request
            // is dropped. The superclass always sees the result too.
            case 50: // returning from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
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
     * Null or empty messages are ignored; the shared toast is created on first use and reused
     * after that.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * dismissing without a button goes to the separate cancel listener.
     */
    @SuppressWarnings("SameParameterValue")
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = builder
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * statusText is updated even when the title view is missing, so that the text survives and can
     * be restored later.
     */
    @SuppressWarnings("SameParameterValue")
    private void setTrackTitle(final String text) {
        // save for later when activity is resumed
        statusText = text;

        // first try to find the track title view
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * An override of -1 means the accent colour comes from the toolbar theme's text colour; any
     * other value is used as given. The inactive colour starts as the accent and becomes the
     * theme's secondary text colour when the toolbar theme resolves. Play, pause, skip, title and
     * time use the accent, and shuffle and repeat start with the inactive colour.
     */
    private void applyThemeColors(int overrideColor) {
        ImageView imageView;
        TextView textView;

        if (overrideColor == -1) {
            // theme color from the toolbar theme, if any
            int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
            }
        } else {
            accentColor = overrideColor;
        }

        inactiveColor = accentColor;

        // inactive color from the toolbar theme, if any
        int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarResId), accentColor);
        }

        // play/pause
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // track title/timer
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        // skip
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // shuffle/repeat
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Marks the position as current in the local playlist first. Playback starts only when the
     * adapter has an item at that position and the service is connected; otherwise only the local
     * index changes. A play intent with the track index goes to the service, which is also bound
     * here if it was not bound before.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem nextItem = adapter != null ? adapter.getItem(position) : null;
        if (nextItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startService.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
            startService(startService);

            // reset track title view
            trackTitleView = null;

            // When not yet bound, the service is bound with the play intent, and
            // onServiceConnected refreshes the UI; when bound, the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startService, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Brings the controls in line with the service. It needs a seek bar in the layout and returns
     * without any change when there is none. With the service playing this playlist, the controls
     * show its position and duration; otherwise everything is reset to the "no track" state.
     */
    private void syncPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
                // The seek bar range is the service's duration, so progress values are positions
                // in the same unit.
                seekBar.setMax(audioService.getDuration());

                // set the song name
                if (trackTitleView == null || statusText == null || statusText
                        .equals(getString(
                        R.string.no_track))) {
                    setTrackTitle
                            (audioService.getNowPlayingText());
                }

                // set the current time
                String seekText;
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 is shown as 0 and "0:00"; the duration below is handled the
                // same way.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    seekText = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    seekText = "0:00";
                }
                setCurrentTimeText(seekText);

                // set the total time
                int durationTime = audioService.getDuration();
                if (durationTime != -1) {
                    seekText = TimeFormatter.format(durationTime);
                } else {
                    seekText = "0:00";
                }

                setTotalTimeText(seekText);

                // setup timer
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                // set start values
                seekBar.setProgress(0);
            }

            // A new listener is set on every call. Only changes made by the user seek, and only
            // when the service plays this playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // change the time indicator
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The service is missing or playing another list, so the controls are reset and the
            // blinking stopped.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // refresh playlist view even though playlist has not changed in order to update buttons
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the service's playlist is the same list as this
        // screen's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named preferences file, apart from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        int listIndex;
        SharedPreferences prefs;

        // getPreferences is private to this activity; saveListPosition writes "listIndex" there,
        // and a missing value scrolls to row 0.
        prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex;
            SharedPreferences prefs;
            SharedPreferences.Editor editor;

            // The first completely visible row is stored; NO_POSITION, for example with an empty
            // list, is saved as 0.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * loadShuffleMode already falls back to SEQUENTIAL when nothing is stored, so the playlist and
     * service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;

        // first try to get saved value
        shuffleMode = loadShuffleMode();

        // no saved data; try to read from playlist
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: preferences first, with OFF as the stored default, so the
     * later fallbacks need getPrefs to return null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;

        // first try to get saved value
        repeatMode = loadRepeatMode();

        // no saved data; try to read from playlist
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();
        // valueOf needs the stored text to be a ShuffleMode constant name; setShuffleMode writes
        // it with name().
        return sharedPrefs != null
                ? Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPrefs = getPrefs();
        return sharedPrefs != null
                ? Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * stores the mode and shows the message if one is given. With SHUFFLE, the local list is
     * shuffled first, and the service list is shuffled only when it is not already in the same
     * order. When both fields refer to one object, hasSameOrder holds and it is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // This local variable holds the service's list and shadows the field; this.playlist is the
        // screen's own list.
        Playlist playlist = null;

        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPrefs;
        SharedPreferences.Editor editor;

        sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any other value reset the icon and tint it with the inactive colour;
        // SHUFFLE keeps the icon and tints it with the accent.
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            final Resources res = getResources();

            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        // OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon in the accent,
        // and ALL_TRACKS the plain icon in the accent.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            final Resources res = getResources();

            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // This second call replaces the filter set by the line above, so the icon ends
                    // up tinted with accentColor.
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, to the local playlist and to the preferences, in that order,
     * and the indicator follows it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPrefs;
        SharedPreferences.Editor editor;

        sharedPrefs = getPrefs();
        if (sharedPrefs != null) {
            editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private boolean isDifferentFromLastFailed(String url) {
        // only retry urls that differ from the last one that failed
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service list equals the current one, the index is left alone and only
                // the playback state is copied below.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A list that is not the same as the service's is not handed over, and the
                    // service keeps playing its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's stored index is trusted only while both lists are in the same
                    // order and it still points at the item the service reports as current.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by uri. With no playing item the index becomes -1, and an invalid
                    // index leaves the new list's own index as it was.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                // check with uri
                                currentIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new list takes over the service's playback state, so that the rows show play
                // or pause correctly.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached when the service had no list or after the index sync; the retry count starts
            // again at 0.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded list replaces the current one and is
     * synced to the service, a missing list starts an expansion, and an expansion error collapses
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                boolean playNow = true;

                // playNow is judged against the old playlist, before it is replaced below; it is
                // false when there is no service or the service plays a different list, and true
                // when the service has no list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playNow = false;
                }
                // The saved modes are read before the field is replaced, so the loaded list is
                // given the user's stored shuffle and repeat modes rather than the ones it was
                // saved with.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio604222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved again through the manager.
                    savePlaylist();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    syncPlaybackUi();
                    // A paused service on this list restarts the blinking time label.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // The manager found no saved list young enough, or none at all, so the list is
            // expanded from the resource arrays.
            if ("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // existing playlist not loaded due to age or is new
                expandPlaylist();
                return;
            }

            // Same handover as PLAYLIST_LOADED but without saving here, since expandPlaylist
            // already asked the manager to save after expanding.
            if ("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist newPlaylist;
                boolean playNow = true;

                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    playNow = false;
                }
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                newPlaylist = Audio604222_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress is collapsed whether or not a playlist arrived.
                collapseRefreshAction();
                return;
            }

            // Only the ERROR action passes this test. The status extra must name a PlaylistStatus
            // constant, and only ERROR_EXPANDING is acted on.
            if (!"net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;
                PlaylistStatus status;

                statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's result actions; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // ringtone has been set
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                // an error occurred
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the player controls from the audio service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;

            action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // this is a different playlist, ignore event
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // The state extra must be the name of a PlaybackState constant, or valueOf throws.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // While preparing, the pause button shows at once and the time starts from
                        // 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the seek bar is looked up again if needed, since onStop may have
                    // nulled it.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A real title is blanked on stop, but the "no track" placeholder is left
                        // as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing resyncs everything, which also restarts the progress loop.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback makes the current time blink.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so that their play state matches.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                int position;

                if (seekBar != null) {
                    // Seek positions from the service move the bar and label only when the seek
                    // bar has been looked up.
                    position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the placeholder; when the service has stopped and a real
                // title shows, the title is blanked instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }

                setTrackTitle(trackTitle);
                return;
            }

            // Only the ERROR action gets here; its message replaces the title when present.
            if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through its serviceRef field.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            // The controls are synced first, then the paused check restarts the blinking.
            syncPlaybackUi();

            // check play status
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newPlaylist;

                newPlaylist = audioService.getPlaylist();
                // A service without a list, or with an empty one, is given this screen's list,
                // with retries and auto play reset.
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    // service has no play list
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // same list; replace with loaded and refresh view
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // The auto-play track starts only when the service is stopped, or paused on a
                // different list, so that a paused session of this list is not interrupted. Either
                // way the request is consumed.
                if (autoPlayIndex >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // The indicators are refreshed now, since getShuffleMode and getRepeatMode can fall
            // back to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * On connection, the shared cache file is set before this screen's own cache file is merged
     * in, and only then does the sync task check the cache records against this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheServiceBound = true;

            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604222_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604222.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            adRequest = null;
        }
    };

    /**
     * The blinker is stopped only when the time view has been looked up; after stopping, the label
     * is made visible again, so it is never left hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share text "title (album, artist, year) uri". Parts that are missing are dropped
     * together with their commas. For example, the title "Song", no album, the artist "Band" and
     * the year "1999" give "Song (Band, 1999)", followed by " " and the uri when the item has a
     * url. An item without a title uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem nowPlayingItem) {
        String trackText;

        trackText = "";
        if (nowPlayingItem != null) {
            String trackTitle, trackAlbum, trackArtist;
            boolean hasAlbum, hasArtist, hasTrackTitle;

            if (nowPlayingItem.title != null && nowPlayingItem.title.length() > 0) {
                trackText = nowPlayingItem.title;

                trackAlbum = nowPlayingItem.album;
                trackArtist = nowPlayingItem.artist;
                // trackTitle holds the item's year, the last part inside the parentheses.
                trackTitle = nowPlayingItem.year;
                hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                hasArtist = trackArtist != null && trackArtist.length() > 0;
                hasTrackTitle = trackTitle != null && trackTitle.length() > 0;
                if (hasAlbum || hasArtist || hasTrackTitle) {
                    trackText = trackText + " (";
                    if (hasAlbum) {
                        trackText = trackText + trackAlbum;
                        if (hasArtist) {
                            trackText = trackText + ", " + trackArtist;
                        }
                        if (hasTrackTitle) {
                            trackText = trackText + ", " + trackTitle;
                        }
                    } else if (hasArtist) {
                        trackText = trackText + trackArtist;
                        if (hasTrackTitle) {
                            trackText = trackText + ", " + trackTitle;
                        }
                    } else if (hasTrackTitle) {
                        trackText = trackText + trackTitle;
                    }

                    trackText = trackText + ")";
                }

                // The uri is appended after a space only for items that report a url.
                if (nowPlayingItem.hasUrl()) {
                    trackText = trackText.length() > 0 ? trackText + " " : trackText;
                    trackText = trackText + nowPlayingItem.uri;
                }
            } else {
                if (nowPlayingItem.uri != null && nowPlayingItem.uri.length() > 0) {
                    trackText = nowPlayingItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when trackText is empty.
        return getString(R.string.listening_to, trackText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is refreshed from preferences on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // bind if not already bound and request start
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache flag is set right after bindService, so the next onStop always unbinds.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // start listening for audio service changes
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Initial sync, which shows "no track" until the service connects.
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding, so that two
        // saves do not overlap.
        if (playlistExpandable && !Audio604222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since the task uses the
        // service.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unbinding also undoes a bind still pending. Both flags are reset together, so the next
        // onStart binds again.
        if (bindRequested || serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // release service receivers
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

        // reset track title view
        trackTitleView = null;
        // With the seek bar nulled, progressUpdater stops rescheduling itself on its next tick.
        seekBar = null;

        // Refresh progress is hidden; onCreate or onRestart shows it again if an expansion is
        // still running.
        collapseRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the label between visible and invisible while the time view exists.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }


    /**
     * Save the play list so it can be recreated later.
     */
    private void savePlaylist() {
        // The manager's current playlist must be set before the SAVE intent starts the service,
        // because the intent names only the file, not the list.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.action.SAVE", null, this,
                Audio604222_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604222_playlist.json");
        Audio604222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Load the saved play list if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED when a saved list is no older than
        // maxAgeMillis, and with PLAYLIST_NOT_LOADED otherwise.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.action.LOAD", null, this,
                Audio604222_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604222_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts a newly built list, with the current shuffle and repeat modes, in the manager and asks
     * it to fill the list from the four resource arrays and save it to the same JSON file
     * afterwards. PLAYLIST_EXPANDED then delivers the result to PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        // expand playlist and reinitialize the list view
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604222.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio604222_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604222/playlist_128";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();

        Audio604222_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604222_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604222_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604222_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604222_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604222_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Progress shows until PLAYLIST_EXPANDED or an expansion error collapses it.
        expandRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps in the current list, restores the saved scroll
     * position, and then, with both playlist and service present, starts a pending auto-play track
     * or track 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout
                    .audio_list_row_audio604222);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The scroll position comes from the per-activity preferences that saveListPosition wrote.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean samePlaylist;

            if (autoPlayIndex >= 0) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // As in onServiceConnected, a pending track starts only if the service is stopped
                // or paused on another list.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayIndex);
                }

                autoPlayIndex = -1;
            } else if (pendingRefresh) {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending there is nothing to clear, so the method ends here.
                return;
            }

            pendingRefresh = false;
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

    /**
     * On return to a stopped screen, an expandable playlist is re-expanded when the manager
     * reports EXPANDED, or reloaded with a one-day maximum age when it reports SAVED. Any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        PlaylistStatus status;

        // update playlist
        if (playlistExpandable) {
            AdManager.refresh();
            status = Audio604222_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // expand playlist items
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // load current playlist
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Writes the keys that onCreate reads back; a null pendingTrack is left out, so it restores as
     * null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored offset is not saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the action bar with its icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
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

        // The refresh item is kept only when needed, and a deferred progress request is replayed
        // now that it exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes in the superclass's createOptionsMenu, whose result is returned.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the current shuffle and repeat modes in the options menu.
     *
     * @param menu          Menu to prepare
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        android.view.MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" item.
                item = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                // OFF and any unlisted mode check the "off" item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle menu selections.
     *
     * @param item Selected menu
     * @return Whether a valid selection was made
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean successFlag;

        switch (item.getItemId()) {
            // The list position is saved before expanding, so restoreListPosition scrolls back to
            // the same row once the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604222_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604222");
                successFlag = true;
                break;

            case R.id.goto_current_track:
                // Only shows the "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                successFlag = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                successFlag = true;
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // successFlag stays false here, so the selection is also passed to the superclass.
                if (item.getItemId() == R.id.shuffle_mode_off) {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                }
                successFlag = false;
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // The repeat mode changes only with a playlist present; otherwise the item falls
                // through to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode;
                    switch (item.getItemId()) {
                        case R.id.repeat_mode_off:
                            repeatMode = Playlist.RepeatMode.OFF;
                            break;

                        case R.id.repeat_mode_all:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            break;

                        default:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                    successFlag = true;
                } else {
                    successFlag = false;
                }
                break;

            case R.id.share:
                String shareText;

                shareText = "";
                // A prepared service provides the text: its now-playing text unless it is empty or
                // the placeholder, followed by the current item's uri when it has a url. Without a
                // prepared service, the current item of the local list is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title;

                    // currently playing so add what is playing
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }

                        shareText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When no text could be built, a fallback label for lastTrackIndex is shared.
                if (shareText.length() == 0) {
                    // add default since can't build presentable text
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                successFlag = true;
                break;

            default:
                successFlag = false;
                break;
        }

        return successFlag || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position is saved on every pause, so it also survives a process kill.
        saveListPosition();

        retainingInstance = false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            // Info dialog 2 is built once around trackInfoView; confirming or cancelling clears
            // showingTrackInfo so that it is not restored later.
            case 2: // track info dialog
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Progress dialog 3 shows while a lookup runs; onPrepareDialog starts that lookup each
            // time the dialog is shown.
            case 3: // progress dialog while getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                // Cancelling stops the running lookup and removes the dialog, so
                                // the next showDialog(3) builds a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;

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

    @SuppressWarnings({"UnusedParameters", "deprecation"})
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // Filled only while track info is meant to show. Each section below uses the same
                // rule: with a non-empty value its heading, line and text are shown; otherwise all
                // three are gone.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    // title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title shows the "no title" text instead of hiding the section.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // album
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // year
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // shoutcast
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // description
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // set the scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the dialog has laid
                                // out its content.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem nextTrack = pendingTrack;
                if (nextTrack != null) {
                    // A live stream is queried for stream data unless its uri is the last failed
                    // one; in that case the dialog gets an empty result at once.
                    if (nextTrack.type.isLiveStream()) {
                        // streams are only queried if they are not the last failed url
                        if (isDifferentFromLastFailed(nextTrack.uri)) {
                            pendingTrack = nextTrack;
                            StreamInfoTask.ResultListener responder = new Audio604222_LoadResultListener(this, nextTrack);

                            StreamInfoTask streamTask = new StreamInfoTask(responder);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{nextTrack.uri});
                        } else {
                            showTrackInfo(nextTrack, LoadResult.empty());
                        }
                        break;
                    }

                    pendingTrack = nextTrack;
                    TrackInfoListener responder = new TrackInfoDialogListener(this, nextTrack);

                    // Asset tracks are read from the app's assets with the playlist folder as
                    // prefix; any other non-stream track is fetched from its uri.
                    if (nextTrack.isAsset()) {
                        // read the track info from the bundled asset
                        AssetInfoTask assetTask = new AssetInfoTask(responder);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = nextTrack.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An empty or missing folder means the bare uri. For example, the
                            // folder "f" and the uri "t.mp3" give the asset name "f/t.mp3".
                            final String assetName = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                            // openFd throws an IOException when the asset cannot be opened, which
                            // the catch below turns into an info dialog without loaded data.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException exception) {
                            exception.printStackTrace();

                            trackInfoTask = null;
                            pendingTrack = null;

                            // use handler to show dialog in UI thread
                            if (handler != null) {
                                // Posted so that showTrackInfo runs after onPrepareDialog has
                                // returned.
                                handler.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                showTrackInfo(nextTrack, null);
                                            }
                                        });
                            }
                        }
                    } else {
                        // track is remote
                        RemoteInfoTask remoteTask = new RemoteInfoTask(responder);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{nextTrack.uri});
                    }
                } else {
                    // nothing to get info for
                    if (handler != null) {
                        // With no pending track, the progress dialog is removed on the next looper
                        // turn.
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    void cancelSleepTimer() {
        trackInfoTask = null;
        pendingTrack = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void startSleepTimer() {
        trackInfoScrollY = 0;
    }

    /** Drops a built info dialog, so that showDialog(2) builds it with the new fields. */
    void updateTrackInfo() {
        removeDialog(2);
    }

    /**
     * Result callback for every lookup path. It clears the lookup state, then on the UI thread
     * removes progress dialog 3, fills the info fields and shows dialog 2. Artist, album and year
     * are set to empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem result, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrack = null;

        // remove the progress dialog and show the info on the UI thread
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Stream data is used only when a non-empty result came back; null or
                    // LoadResult.empty() gives the plain title and no stream section.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        final String separator = System.getProperty("line.separator");

                        if (loadResult.getSongTitle().length() > 0) {
                            // With a song title, the track title, two line separators and the song
                            // title are stacked. For example, "Radio" and "Tune" give "Radio", an
                            // empty line, then "Tune".
                            trackInfoTitle = result.title + separator + separator + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = result.title;
                        }

                        // The stream section has five lines: online or offline status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    } else {
                        trackInfoTitle = result.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = result.description;

                    // Each new result opens the dialog scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastFailed(result.uri);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and the service reference dropped before the superclass finishes
        // destroying.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }


    @Override
    public void onClick(final View view) {
        Intent startService;

        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    startService = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the local list's current index, or at 0 without a list, with
                    // player type 0.
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    startService.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                    startService.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(startService);

                    final String eventName = getEventName();//"audio_event"
                    final String pageName = getString(R.string.Audio604222_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604222");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startService);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startService);
                }
                break;

            case R.id.prev:
                // When the service plays this list, it moves to the previous track; otherwise only
                // the local index moves and the rows are redrawn. Next works the same way with a
                // manual advance.
                if (isPlayingThisPlaylist()) {
                    startService = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startService);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startService);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                Playlist.ShuffleMode nextShuffleMode;
                String shuffleMessage;

                // toggle shuffle mode
                nextShuffleMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                shuffleMessage = null;
                switch (nextShuffleMode) {
                    case SHUFFLE:
                        shuffleMessage = getString(R.string.audio_shuffle_is_on);
                        break;

                    case SEQUENTIAL:
                        shuffleMessage = getString(R.string.audio_shuffle_is_off);
                        break;
                }

                setShuffleMode(nextShuffleMode, shuffleMessage);
                break;

            case R.id.indicator_repeat:
                String repeatMessage;
                Playlist.RepeatMode nextRepeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
                // each step.
                switch (nextRepeatMode) {
                    case OFF:
                        nextRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                        repeatMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(nextRepeatMode, repeatMessage);
                        break;

                    case ONE_TRACK:
                        nextRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(nextRepeatMode, repeatMessage);
                        break;

                    case ALL_TRACKS:
                        nextRepeatMode = Playlist.RepeatMode.OFF;
                        repeatMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(nextRepeatMode, repeatMessage);
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing;

        // this playlist must be the one in the service and it must be playing
        playing = isPlaying && isPlayingThisPlaylist();

        // play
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

        // pause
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
     * Periodically updates the seek bar and the current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Stops looping when the service is gone or the seek bar has been nulled, and
            // reschedules itself every 1000 ms only while the service is playing.
            if (audioService != null) {
                String seekText;

                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        seekText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(seekPosition);
                        seekText = "0:00";
                    }

                    setCurrentTimeText(seekText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs in the background after the cache service connects and checks the cache records for
     * each playlist item against the files on disk and the service's playback state. It returns
     * true when any record changed, so that onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute, because doInBackground reads the playlist and the services
         * through it.
         */
        Audio604222 activity;

        @SuppressWarnings("ConstantConditions")
        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean playingThisPlaylist, downloadFlag, saveFlag;
            int count, index;
            AudioItem audioItem, activeItem;
            String fromUri;
            boolean cacheNeedsUpdate = false;
            boolean referenceExists;
            boolean isActiveItem;
            CacheItem.CacheState currentState;

            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                // When caching is off, downloadFlag is false, so every existence check below fails
                // and downloaded items are marked unsaved.
                downloadFlag = CacheSettings.isEnabled();
                saveFlag = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.audioService;
                if (player != null) {
                    // ensure that active item is playing the currently selected item
                    playingThisPlaylist = playlist.isSameAs(player.getPlaylist());
                    // When the service plays another playlist, playingThisPlaylist is false and
                    // activeItem is AudioItem.empty(), so no row counts as active.
                    activeItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling the task in onStop
                    // ends it between items.
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            fromUri = audioItem.uri;
                            isActiveItem = audioItem.matches(activeItem);
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem item = activity.cacheService.getItem(fromUri);
                                // A record marked downloaded whose file is missing, or whose file
                                // name is empty, is marked unsaved.
                                if (item.downloaded) {
                                    // check to see if the item exists in the cache
                                    referenceExists = downloadFlag && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(item.fileName)).exists();

                                    if (!referenceExists) {
                                        activity.cacheService.setSaved(fromUri, false);
                                        cacheNeedsUpdate = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // check to see if the item exists in the cache
                                    referenceExists = downloadFlag && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(item.fileName)).exists();
                                    if (referenceExists) {
                                        activity.cacheService.setSaved(fromUri, true);
                                    } else {
                                        // item has been removed from the cache
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    cacheNeedsUpdate = true;
                                }

                                currentState = item.state;

                                // With auto download on, queued items that are cacheable and not
                                // live streams are downloaded now.
                                if (saveFlag && currentState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadTrack(audioItem.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING ||
                                        currentState == CacheItem.CacheState.STREAMING) {
                                    // only the active item may be playing or streaming
                                    if (!playingThisPlaylist || !isActiveItem) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheNeedsUpdate = true;
                                    }
                                }
                            }

                            // reset the cache state of the active item based on the audio service state
                            if (playingThisPlaylist && isActiveItem) {
                                if (player.isPlaying()) {
                                    activity.cacheService.setState(fromUri, player.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    cacheNeedsUpdate = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheNeedsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run; there is no playing or
                    // queued handling.
                    count = playlist.size();
                    for (index = 0; index < count && !isCancelled(); ++index) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            fromUri = audioItem.uri;
                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem item = activity.cacheService.getItem(fromUri);
                                if (item.downloaded) {
                                    referenceExists = downloadFlag && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(item.fileName)).exists();
                                    if (!referenceExists) {
                                        activity.cacheService.setSaved(fromUri, false);
                                    } else {
                                        // An item whose file exists, or that is neither downloaded
                                        // nor in the DOWNLOADED state, is skipped without counting
                                        // as a change.
                                        continue;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    referenceExists = downloadFlag && activity.cacheService != null &&
                                            item.fileName != null && item.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachedFilePath(item.fileName)).exists();

                                    if (referenceExists) {
                                        activity.cacheService.setSaved(fromUri, true);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                cacheNeedsUpdate = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return cacheNeedsUpdate;
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // The rows are redrawn only when the task was not cancelled, a record changed and the
            // recycler still exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                // refresh the playlist to show the cache states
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
}
