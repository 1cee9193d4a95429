/*
 * Drives an audio playlist screen. The playlist is built from resource arrays, or loaded and
 * expanded through Audio604229_PlaylistManager, and shown in a RecyclerView. Playback works by
 * sending intents to AudioService while state is read from the bound instance. onStart binds the
 * player and cache services and registers three local receivers, onStop releases them, and their
 * broadcasts keep the player bar and list current. Repeat and shuffle modes are kept in step
 * across the activity, the service and shared preferences. Track info runs through managed dialogs
 * 3 and 2, and ringtone requests pass permission steps first.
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

public class Audio604229 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * True while dialog 2 should be filled from the current info fields. onStreamTaskCompleted and
     * a restored ShowingTrackInfo value set it, and the dialog's OK and cancel handlers clear it.
     * onPrepareDialog writes into the views only while it is true. When it comes back from the
     * bundle, onCreate loads an expandable playlist with a maximum age of 0.
     */
    boolean refreshInfoDialog;
    /**
     * Set once in onCreate from R.id.recycler. playTrack, updatePlayerUi, onClick, the context
     * handlers and AudioServiceReceiver call getAdapter on it without a null check, so none of
     * them may run before onCreate. The adapter itself stays null until refreshPlaylistView
     * creates it.
     */
    protected RecyclerView recyclerView;
    /**
     * Created together with the list in onCreate. restoreListPosition scrolls it to the stored row
     * and saveListPosition reads the first fully visible row from it. Both skip their work while
     * it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * A new task is created on every cache service connection. onStop cancels it and clears the
     * field before unbinding, because doInBackground keeps reading cacheService until its loop
     * sees the cancellation.
     */
    private CacheSyncTask cacheTask;
    private static boolean initialized = true;
    /**
     * One policy object shared by every instance of this activity. shouldShowAds asks it whether
     * ads may be shown.
     */
    private static MivorioActivity.AdPolicy adChecker = new MivorioActivity.AdPolicy();
    private boolean retainingInstance;
    /**
     * Remembers that a spin was asked for while refreshItem was still null. onCreateOptionsMenu
     * starts the spin once the item exists, and that call clears the flag. It is saved as
     * StartProgressWhenActionReady and read back in onCreate.
     */
    private boolean refreshSpinning;
    /**
     * Refresh menu item, set in onCreateOptionsMenu and null when the menu has no refresh entry.
     * Starting and stopping the spin only touch the view while it is set.
     */
    private MenuItem refreshItem;
    /**
     * True when Playlist.isExpandable accepts the track types and files arrays. It decides whether
     * onCreate asks the manager to load the playlist file or builds the list directly, whether
     * onStop saves the file, and whether onRestart reloads or expands it. It is saved as
     * PlaylistIsExpandable.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once a playlist and the service both exist. onCreate sets
     * it to false. onServiceConnected and refreshPlaylistView clear it after their check, whether
     * or not a track was started.
     */
    private boolean needsAutoPlay;
    /**
     * Track index taken from the AutoPlayTrack extra, on a fresh start only; -1 means no request.
     * It takes priority over needsAutoPlay. Both places that use it reset it to -1 after one
     * attempt, so a later rebind never restarts the track.
     */
    private int autoPlayTrack = -1;
    /**
     * Keeps the refresh item in the options menu. onCreate sets it for expandable playlists, it is
     * saved as NeedRefreshAction, and onCreateOptionsMenu removes the item while it is false.
     */
    private boolean needRefreshAction;
    /**
     * Playlist shown in the list. It stays null until a load or expand broadcast delivers one,
     * unless onCreate builds it directly. onServiceConnected may swap in the service's own
     * instance when the two match, and from then on the activity and the service change one shared
     * object.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept even when the view was missing. Several checks
     * compare it with no_track before they overwrite the title. It is saved as StatusText and
     * shown again in onCreate.
     */
    private String statusText;
    /**
     * Player service taken from the binder. onServiceDisconnected keeps the reference and only
     * onDestroy clears it, so code tests this field for null, not serviceBound, before it calls
     * the service.
     */
    private AudioService audioService;
    /**
     * Cache service taken from the binder. While it is null, several context handlers fall back to
     * intents sent to AudioCacheService, and CacheSyncTask returns without work. The sync task
     * reads this field from its background thread.
     */
    private AudioCacheService cacheService;
    /**
     * Each receiver field is null while unregistered. onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters and clears it, so a receiver is never
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate, before onStart needs it. Every receiver is registered and unregistered
     * through this one instance.
     */
    private LocalBroadcastManager broadcastManager;
    private AdManager pendingCacheItem;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog starts the request for it. onStreamTaskCompleted, an asset that cannot be
     * opened and the progress dialog's cancel handler clear it. It is saved as GettingTrackInfo,
     * and a restored value tells onCreate that track info is being restored.
     */
    AudioItem pendingItem;
    /**
     * Running info task, or null. onDestroy and the progress dialog's cancel handler cancel it. A
     * completed stream request or an asset that cannot be opened clears it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of a stream whose info request failed. isNewHtml refuses this URI, so onPrepareDialog
     * then skips the fetch and shows the info dialog with an empty result. volatile makes a write
     * from another thread visible to that check. The value survives recreation as LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated anew each time onCreateDialog builds the dialog.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView. onSaveInstanceState reads it from the view
     * and onCreate restores it. onPrepareDialog applies it with a posted scrollTo, and each new
     * item resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2. A null or empty value hides that section in onPrepareDialog, except
     * infoTitle, which falls back to track_has_no_title. All six are saved in onSaveInstanceState
     * and read back in onCreate.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Seek bar, looked up again on every updatePlayerUi call and cleared in onStop. Its max is the
     * duration and its progress the position, both in milliseconds from the service.
     */
    private SeekBar seekBar;
    /**
     * These views are looked up on first use by their setters and then cached. A missing view is
     * simply skipped.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Given to TrackLabels.getLabel when a share message would otherwise be empty. This class only
     * ever gives it the value -1.
     */
    int nowPlayingIndex = -1;
    /**
     * A pending ringtone request. pendingType is 1, 2 or 3 for ringtone, notification or alarm,
     * and it doubles as the permission request code. pendingTrackIndex is the playlist position.
     * -1 in either field means nothing is pending, and onActivityResult continues only when both
     * are set.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Background colour last given to applyColors. It is applied to the music_controls layout.
     */
    private int layoutBackgroundColor;
    private Toast toast = null;
    /**
     * Tint for play, pause, previous and next, for the time and title texts, and for an indicator
     * that is switched on. applyThemeColors replaces this starting value.
     */
    private int iconColor = (int) 0xDFFFFFFF;
    /**
     * Tint for an indicator that is switched off. applyThemeColors sets it from iconColor and the
     * toolbar theme.
     */
    private int indicatorColor = (int) 0xDFFFFFFF;
    /**
     * serviceBound is set once the player connects. bindRequested is set as soon as a bind is
     * asked for, before any connection exists. onStop unbinds when either is set and clears both.
     * onStart binds only when both are clear.
     */
    private boolean serviceBound = false;
    /**
     * Set right after bindService in onStart, before the connection arrives, so onStop also
     * unbinds a connection that is still pending.
     */
    private boolean cacheBound;
    private boolean bindRequested = false;
    /**
     * All five switches are true in this class. The first four gate the context menu entries and
     * their handlers. showShareMenu decides whether the share item stays in the options menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showContextShare = true;
    private boolean showShareMenu = true;
    /**
     * Flipped after every blink tick. It starts false, so the first tick hides the time field, the
     * second shows it, and so on until resetBlinker shows it for good.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread. The track info code uses it to close and open dialogs after the current call has
     * returned.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /*
     * Blinks the current time field while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick does nothing until setCurrentTimeText has looked up the time view.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /*
     * Service Connections
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder. serviceRef.get() may yield null, so every later
            // step checks audioService.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist below is synchronised. At this point "current playlist"
            // means whatever the service already held.
            updatePlayerUi();
            // Resume blinking if returning to the activity with a paused track
            if (audioService != null
                    && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            /*
             * Set the playlist as soon as the service is bound the very first time
             */
            if (playlist != null && audioService != null) {
                // A service that already holds a non-empty playlist is left alone unless it is
                // this same playlist. Then the activity adopts the service's instance, so both
                // share one current index and state.
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.matches(svcPlaylist)) {
                        /*
                         * Take over the service's playlist if both are the same
                         */
                        playlist = svcPlaylist;
                        // retryCount is reset each time the service receives or shares this
                        // activity's playlist. Auto play is also turned off here.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this one, so the next
                    // play intent has something to index.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over needsAutoPlay. Both are cleared so the start happens
                // only once per request.
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.matches(audioService.getPlaylist());
                    // Example: a stopped service starts autoPlayTrack. A service paused on another
                    // playlist also starts it. A service paused on this playlist stays paused. A
                    // service that is already playing is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // Make sure we don't start playing the first track after service is bound, just in case.
                    needsAutoPlay = false;
                } else if (needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Runs even without a playlist or service, so the indicators show the stored modes
            // after every bind.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps the last reference, so the code that
            // checks it still runs against that object.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, so the activity-specific file can be merged
            // into it and removed.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604229_cache.dat");
            // A fresh sync task for each connection. Its activity field is assigned before
            // execute, since doInBackground reads the activity's fields straight away.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604229.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Any cache work waiting on this connection is dropped with it.
            pendingCacheItem = null;
        }
    };
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Rescheduling stops as soon as the service is gone or not playing. updatePlayerUi
            // starts the loop again.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                // Position in milliseconds, the same unit as the bar's max, which updatePlayerUi
                // sets from getDuration.
                int milliseconds = audioService.getCurrentPosition();
                String time = "0:00";
                // The service reports -1 when no position is known. The time text then shows 0:00.
                if (milliseconds != -1) {
                    seekBar.setProgress(milliseconds);
                    time = TimeFormatter.format(milliseconds);
                } else {
                    // ProgressBar clamps -1 to its minimum, so the bar shows the start, just as
                    // updatePlayerUi does with an explicit 0.
                    seekBar.setProgress(milliseconds);
                }
                setCurrentTimeText(time);
                if (audioService.isPlaying()) {
                    // The loop ticks once per second and posts itself only while playing, so
                    // pausing ends it.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    private boolean canWriteSettings() {
        // Below API 23 (M) write-settings access needs no runtime grant.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }
    /**
     * The negative button gets the same listener as the positive one. Each caller's listener tells
     * the two apart by which and clears the pending request for anything but BUTTON_POSITIVE. Back
     * or a touch outside cancels the dialog and reaches onNo instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener onYes, DialogInterface.OnCancelListener onNo) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onYes)
            .setNegativeButton(android.R.string.cancel, onYes)
            .setOnCancelListener(onNo)
            .create()
            .show();
    }
    /**
     * First step of a ringtone request when canWriteSettings is false. After the user agrees, the
     * system write-settings screen opens. If access was granted there, onActivityResult then calls
     * requestStoragePermissionForRingtone with the stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        // type and trackIndex are kept across the trip to the system settings screen.
        // onActivityResult with request code 50 picks them up.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        final DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Any answer but the positive one clears the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS exists only from API 23. This dialog is
                        // reached only when canWriteSettings is false, which happens only on API
                        // 23 or later.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Opens the write-settings page for this app's own package.
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onNo = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the dialog also clears the pending request, so a later result with
                // code 50 does nothing.
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                onYes,
                onNo);
    }
    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself goes through
        // Audio604229_PlaylistManager.setLastPlaylist, which must be called before the service
        // starts.
        Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.action.SAVE",
                null,
                this,
                Audio604229_PlaylistManager.class);
        // Same file name that loadPlaylist and expandPlaylist use, so a later load reads what this
        // writes.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604229_playlist.json");
        Audio604229_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }
    private String getTrackDescription(AudioItem item) {
        // Example: title "Intro", album "Live", artist "Band", year "Y" gives "Intro (Live, Band,
        // Y)". With only the year it gives "Intro (Y)". A shareable URL is appended after a space.
        // Without a title the URI alone is used, so it never appears twice. A null item gives an
        // empty description. The result is always wrapped in listening_to.
        String desc = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                desc = item.title;
                boolean hasAlbum = (item.album != null && item.album.length() > 0);
                boolean hasArtist = (item.artist != null && item.artist.length() > 0);
                boolean hasYear = (item.year != null && item.year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    desc += " (";
                    if (hasAlbum) {
                        desc += item.album;
                        if (hasArtist) {
                            desc += ", " + item.artist;
                        }
                        if (hasYear) {
                            desc += ", " + item.year;
                        }
                    } else if (hasArtist) {
                        desc += item.artist;
                        if (hasYear) {
                            desc += ", " + item.year;
                        }
                    } else if (hasYear) {
                        desc += item.year;
                    }
                    desc += ")";
                }
                if (item.hasUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                desc = item.uri;
            }
        }
        return getString(R.string.listening_to, desc);
    }
    /**
     * maxAgeMillis goes to the playlist manager as MAX_AGE_MILLISECS. Callers pass 86400000 (24
     * hours) or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.action.LOAD", null, this, Audio604229_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604229_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. PlaylistManagerReceiver
        // shows the loaded playlist or starts an expansion.
        startService(intent);
    }
    /**
     * type must be 1 (ringtone), 2 (notification) or 3 (alarm). It is also the request code passed
     * to requestPermissions, and onRequestPermissionsResult maps it back. Any other type does
     * nothing once the permission is held.
     */
    private void requestStoragePermissionForRingtone(final int type, int trackIndex) {
        // Stored first because onRequestPermissionsResult gets only the request code and needs
        // pendingTrackIndex to know which track to set.
        pendingType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType, not type, is used as the request code here, because
                                // the dialog may answer after a later request has changed it.
                                ActivityCompat.requestPermissions(
                                        Audio604229.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onNo = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    onYes,
                    onNo);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the sound is set right away and the pending
            // request is cleared.
            switch (type) {
                case 1:
                    // Types 1 to 3 map to the RingtoneManager constants here exactly as they do in
                    // onRequestPermissionsResult.
                    setMediaAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setMediaAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setMediaAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }
    /**
     * Used both to leave the ringtone entry out of the context menu and, in setMediaAs, to refuse
     * TYPE_RINGTONE on devices whose phone type is PHONE_TYPE_NONE.
     */
    private boolean hasPhoneService() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone option stays available.
        return (telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    private void setTrackTitle(String trackTitle) {
        // statusText is kept even when the view is absent, so the title survives in the saved
        // instance state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            // Cached after the first lookup. onStop and playTrack clear the cache, so the next
            // call finds the view again.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }
    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to animate. The flag is then set, and
        // onCreateOptionsMenu calls this again once refreshItem is known, which clears the flag.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also keeps the spinner from restarting when the menu is rebuilt.
        refreshSpinning = false;
    }
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing here. Exactly one of the two buttons
        // is visible afterwards.
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        // Each button is looked up once and cached. A button the layout lacks is skipped.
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
     * Brings the seek bar, the times, the title and the play and pause buttons in line with the
     * service. onStart, the player connection, playTrack while bound, a Playing broadcast and a
     * playlist load all call it. Before the service exists it shows the idle state.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop clears seekBar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The bar is live only while the bound service plays this activity's playlist. Every
            // other case falls into the idle reset below.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int currentTime;
                    int totalTime;
                    // Max and progress share the service's millisecond unit, so a position can be
                    // put on the bar as it is.
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when nothing
                    // meaningful is shown. An error message or text set by a broadcast is left
                    // alone.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00, the same as an unknown position.
                    totalTime = audioService.getDuration();
                    if (totalTime == -1) {
                        setTotalTimeText("0:00");
                    } else {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    // Each call made while playing posts one more progressUpdater run. The loop
                    // then reposts itself once a second while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // An unprepared track has no duration yet, so the bar stays at 0 and the time
                    // texts keep whatever they showed before.
                    seekBar.setProgress(0);
                }
                // The listener is replaced on each call. User seeks reach the service only for
                // this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is false for progress set in code, such as by progressUpdater,
                        // so only the user's drags reach seekTo.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // Because the title now equals no_track, the next updatePlayerUi with a prepared
                // track replaces it with the service's now-playing text.
                setTrackTitle(getString(R.string.no_track));
                // With nothing of this playlist playing, a stopped blink would otherwise leave the
                // time field hidden.
                resetBlinker();
                // To make sure the user knows it isn't playing, we can update the current track in the list.
                RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Stopping alone could leave the field hidden mid-blink, so it is shown again. Nothing happens
     * while either the timer or the time view is missing.
     */
    private void resetBlinker() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Starts a track by index. The activity's playlist takes the index, the service takes the
     * playlist, and a play intent carrying TRACK_INDEX goes to the service's play action. Before
     * the service is bound, or when the adapter has no item at that index, nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            // The index is set on the activity's playlist before it is handed to the service.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(trackIndex) : null;
        if (item != null) {
            // Until the service is bound, audioService is null and the call does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // Action and class come from the bound instance, so the intent reaches the same
                // service implementation.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Cleared so setTrackTitle looks the view up again.
                trackTitleView = null;
                // The play intent doubles as the bind intent when not yet bound. bindRequested
                // stops onStart from binding a second time.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // A single Toast is reused, so quick messages replace each other instead of queueing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    /**
     * Only MEDIA_MOUNTED passes. Storage mounted read-only counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    private void setMediaAs(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist exists, the index is valid, the
        // item is not a live stream, and, for ringtones only, the device has phone service. Each
        // failure gets its own message.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) :
                        null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this, 
                                getString(R.string.unable_to_set_live_stream, getMediaTypeName(type)),
                                Toast.LENGTH_LONG)
                            .show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                            .show();
                    } else {
                        // The work is done in SetRingtoneService. The result comes back as a
                        // RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras. The folder is added even when it is null.
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(
                    this, 
                    getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type)),
                    Toast.LENGTH_LONG)
                .show();
        }
    }
    /**
     * Same lazy lookup as for the title, but this cache is never cleared, so the blink timer and
     * resetBlinker keep using the first view found.
     */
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
     * Only the three RingtoneManager types are valid. Anything else throws
     * IllegalArgumentException.
     */
    private String getMediaTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it. Called from
     * the refresh item, when no saved playlist could be loaded, and from onRestart when the stored
     * status is EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio604229_PlaylistManager.class);
        // The placeholder playlist built here has only path, modes and id. The manager gets the
        // track data from the resource array ids below.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // Same id as the playlist that onCreate builds directly from the arrays.
        playlistExpander.id = "Audio604229/playlist_134";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.name = getClass().getName();
        // Handed over through the manager's static setter before startService, the same way
        // savePlaylist passes its playlist.
        Audio604229_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604229_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604229_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604229_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604229_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604229_playlist.json");
        // SAVE_AFTER_EXPANDING makes the manager write the expanded playlist to the same file that
        // loadPlaylist reads.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stops on the PLAYLIST_EXPANDED broadcast, or on an ERROR broadcast with
        // status ERROR_EXPANDING.
        startRefreshAnimation();
    }
    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the saved
     * scroll position and runs any pending auto play. Nothing happens before onCreate has set
     * recyclerView.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        PlaylistAdapter adapter = null;
        // The adapter is created once and then only given the new playlist, which keeps the
        // RecyclerView's state.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio604229);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Runs after the adapter holds the new rows, so the stored index can be scrolled to.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. A track already playing is never interrupted. The flags are cleared either
            // way.
            if (autoPlayTrack >= 0) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(autoPlayTrack);
                }
                // Make sure we don't start playing the first track after service is bound, just in case.
                needsAutoPlay = false;
                autoPlayTrack = -1;
            } else if (needsAutoPlay) {
                boolean isCurrent = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                needsAutoPlay = false;
            }
        }
    }
    /*
     * Hands the playlist to the service, keeping the current track of the service's playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a playlist. If the service holds no playlist,
        // newPlaylist is handed over unchanged, with no index lookup and no copy of the playback
        // state.
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                // When the service's playlist equals the activity's playlist, the index lookup is
                // skipped and only the playback state is copied.
                if (!svcPlaylist.isEqualTo(playlist)) {
                    // A service playing some other playlist is left alone. The method returns
                    // before setPlaylist, so neither its playlist nor its retryCount changes.
                    if (!svcPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the current item is looked up in
                    // newPlaylist, first by item and then by URI, because expanding can produce
                    // new item objects for the same track.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Example: the service plays item X, but its own index no longer names
                            // X. If the new list holds X at position 4, indexOf returns 4 and that
                            // becomes the current index. If indexOf fails, the URI lookup is tried
                            // next.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one past the new playlist's end is dropped, so newPlaylist
                    // keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the list shows the service's state against the
                // new items.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no playlist, an equal one or a matching one. This
            // method never changes the service's auto play setting.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }
    /**
     * Also called from CacheSyncTask's background thread. It only reads cacheService and checks
     * the file system.
     */
    private boolean isCachedFilePresent(String localFile) {
        // False when the cache service is not bound or the name is null or empty.
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getLocalPath(localFile)).exists();
    }
    private boolean isPlayingCurrentPlaylist() {
        // False when the service is missing, or when it plays a playlist other than this one by
        // isSamePlaylist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }
    private SharedPreferences getPrefs() {
        // The preferences name is not specific to this activity, so repeat and shuffle settings
        // are shared with any screen using the same name. The list position uses getPreferences
        // instead, which is private to the activity.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatMode falls back to OFF when nothing is stored, so the playlist and service
        // fallbacks apply only when no preferences object exists.
        Playlist.RepeatMode repeatMode = loadRepeatMode();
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
    /**
     * Applies a repeat mode to the service, the activity's playlist and the indicator, and stores
     * it as REPEAT_MODE. It then shows toastMsg if that is non-empty. Menu items pass null to skip
     * the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save repeat mode
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum name is stored, which loadRepeatMode parses back with valueOf.
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the mode is stored before the toast appears.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }
    /**
     * Chooses the drawable and tint of the repeat indicator. Only ONE_TRACK uses the repeat-one
     * drawable, so OFF and ALL_TRACKS differ by tint alone.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    // OFF is shown in the dimmer indicatorColor. Both repeat modes use iconColor
                    // and differ only by drawable.
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                                R.drawable.ic_repeat_black_24dp));
                    int clr = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatButton.setColorFilter(clr);
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode name.
        return prefs != null ? 
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
    }
    /**
     * Reads PLAYLIST_MODE, with SEQUENTIAL as the default. As with the repeat mode, a stored name
     * that is not a ShuffleMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
                null;
    }
    /**
     * Works like getRepeatMode, with SEQUENTIAL as the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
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
     * Called after every mode change, on binding and after a playlist load, so the indicator
     * follows the stored mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                // SHUFFLE keeps the current drawable and only recolours it.
                shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, updates the
     * indicator and stores it as PLAYLIST_MODE. It then shows toastMsg if that is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Shuffling happens at the moment shuffle is turned on. Turning it off leaves the
            // order as it is.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Let's also shuffle the service's playlist
        Playlist svcPlaylist = audioService != null ?
                audioService.getPlaylist() :
                null;
        // Only the service's playlist object is changed. It is not replaced, and no intent or mode
        // call goes to the service.
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service holds the same instance, it has already been shuffled above.
                // hasSameOrder keeps it from being shuffled a second time.
                if (playlist == null || !svcPlaylist.hasSameOrder(playlist)) {
                    svcPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save shuffle mode
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under the key that loadShuffleMode reads.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }
    /**
     * Reads listIndex from the activity's own preferences. saveListPosition writes them on every
     * pause and before a refresh.
     */
    private void restoreListPosition() {
        // With no saved position the list starts at the top.
        final int DEFAULT = 0;
        // getPreferences uses a file named after this activity's class, separate from the file
        // getPrefs opens.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Retrieve saved list position
            int listIndex = prefs.getInt("listIndex", DEFAULT);
            // Return our list to the saved position
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row and, when a playlist exists, its player state and current
     * index, which may be -1. Nothing is stored before the layout manager exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list. It is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            // Save current list position
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are stored next to the list position
                        // under the activity's preferences.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes before it returns, so the values are on disk by the time
                    // onPause ends.
                    editor.commit();
                }
            }
        }
    }
    private boolean isNewHtml(String html) {
        // A null value never counts as new.
        return (html != null && !html.equals(lastBadHtml));
    }
    /** Forgets the running track info lookup and the item it was for. */
    void cancelTrackInfoTask() {
        infoTask = null;
        pendingItem = null;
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
     * Finishes a stream info request for the given item. result may be null or empty. The task
     * fields are cleared at once on the calling thread. The posted dialog work uses the
     * pendingItem parameter, not the field that was just cleared.
     */
    void onStreamTaskCompleted(final AudioItem pendingItem, final LoadResult result) {
        // The info request has finished
        infoTask = null;
        this.pendingItem = null;
        if (handler != null) {
            // The info task may report from any thread, so the dialog work is posted to the
            // handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed, so the next info request builds a
                    // fresh progress dialog.
                    removeDialog(3);
                    String shoutcast = "";
                    // Without a usable result only the item title is shown. The stats text stays
                    // empty, which hides its section in onPrepareDialog.
                    if (result != null && result != LoadResult.empty()) {
                        // Example: item title "Station" and song title "Song" give "Station", two
                        // line separators, then "Song".
                        String lineSeparator = System.getProperty("line.separator");
                        infoTitle = result.getSongTitle().length() > 0 ?
                                pendingItem.title + lineSeparator + lineSeparator + result.getSongTitle() :
                                pendingItem.title;
                        // Five lines from the result: online or offline, current and unique
                        // listeners, peak listeners, maximum listeners, and bitrate.
                        shoutcast =
                                getString(result.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline) + lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                result.currentListeners, result.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        infoTitle = pendingItem.title;
                    }
                    infoShoutcast = shoutcast;
                    // Artist, album and year are blanked so values from an earlier track don't
                    // show.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = pendingItem.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog(2), so onPrepareDialog writes the values above into
                    // the view.
                    refreshInfoDialog = true;
                    // showDialog builds dialog 2 through onCreateDialog on first use and calls
                    // onPrepareDialog on every show.
                    showDialog(2);
                    isNewHtml(pendingItem.uri);
                }
            });
        }
    }
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu group ids encode the action and item ids the track position; onContextItemSelected
        // decodes both. Nothing is added for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The track info entry in group 6 needs a non-null item. The other entries appear
                // for every valid position.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showContextShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    @Override
    public void onItemClick(int position) {
        // Negative positions carry no row and are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio604229_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604229");
    }
    /**
     * Sets up the controls and the list and restores the info dialog state. It then loads, builds
     * or adopts the playlist, depending on whether the manager is busy and whether the playlist is
     * expandable. Last it applies the volume stream, the banner and the theme colours.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart registers any receiver.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604229_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // One listener serves all controls, and onClick tells them apart by view id.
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
        // The layout must contain R.id.recycler, since the list is set up here without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (bundle != null) {
            // restoringTrackInfo is true if the info dialog was showing or a request was still
            // running. The playlist is then reloaded with a maximum age of 0.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            refreshInfoDialog = restoringTrackInfo;
            // Keys must match the ones written in onSaveInstanceState. A key that differs reads
            // back as null or false.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            // 0 when no offset was saved, for example when the info dialog was not showing.
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // Looked up and shown at once, so the title is back before the service reconnects.
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null && bundle == null) {
            // Read only on a fresh start, so a recreated activity does not start the requested
            // track a second time.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // onCreate never requests auto play of the first track. Only autoPlayTrack can start
        // playback without a tap.
        needsAutoPlay = false;
        // While the playlist manager is running, nothing is loaded here; its broadcast delivers
        // the playlist instead.
        if (!Audio604229_PlaylistManager.isLoadingOrExpanding(this)) {
            // An expandable playlist is loaded from its file by the manager and arrives later by
            // broadcast. Any other playlist is built below from the arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604229_track_types,
                    R.array.Audio604229_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                loadPlaylist(!refreshInfoDialog && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that can't be expanded is built directly from the resource arrays and
                // shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio604229/playlist_134";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio604229_track_files,
                        R.array.Audio604229_track_titles,
                        R.array.Audio604229_track_descriptions,
                        R.array.Audio604229_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.name = getClass().getName();
                // Built synchronously, so the list is shown before any service has connected.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                // After a restore, the flags already came from the bundle; only a fresh start
                // recomputes them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604229_track_types,
                        R.array.Audio604229_track_files);
            }
            // Whatever playlist the busy manager already holds is shown now. The finishing
            // broadcast replaces it later.
            playlist = Audio604229_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // The spinner matches the running expansion. Before the menu exists,
            // startRefreshAnimation only sets the pending flag.
            if (Audio604229_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }
    /**
     * Handles the return from the write-settings screen. With access now granted, the stored
     * ringtone request moves on to the storage permission. Otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set. A cancelled dialog clears them, and the flow
                // then ends here.
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForRingtone(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Play sends the playlist's current index with PLAYER_TYPE 0, and pause and stop send bare
     * actions. Without a service these three do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Pressing play always hands this playlist to the service and replaces whatever it
                // held.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist the service is asked for track 0.
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio604229_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604229");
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
            // While this playlist plays, the service moves to the previous track. Otherwise only
            // the playlist's current index moves, and the list is redrawn to show it.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Any mode other than SEQUENTIAL counts as on, so a tap from there turns shuffle off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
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
    /**
     * Item ids carry the track position and group ids carry the action. Groups 1 to 4 and 6 come
     * from onCreateItemContextMenu. Groups 11 to 19 act on the cache and the player for that
     * track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track position, so the item goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Group 6 only opens progress dialog 3. The request itself starts in onPrepareDialog,
        // which runs each time the dialog is shown.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Groups 1 to 3 become the pending type, which also serves as the permission request
            // code. Write-settings access is asked for first when it is missing. onActivityResult
            // continues with the storage permission.
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForRingtone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (showContextShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String description = getTrackDescription(audioItem);
                            // getTrackDescription always formats through listening_to, so the
                            // fallback label is used only when that resource yields an empty
                            // string.
                            String message = description.length() == 0 ?
                                    getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex)) :
                                    description;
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
                }
                break;
            case 11:
                // Download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // PendingIntents with an equal intent and the same code would otherwise be
                        // reused instead of created anew, and the extras of the first would win.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        // Tapping a track in download-and-play mode builds a chain of
                        // PendingIntents. The cache service fires playIntent once the file is
                        // cached. playIntent carries a PendingIntent that reloads the playlist
                        // from its file, so the service can find the track by index.
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604229_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604229_PlaylistManager.createLoadIntent(this, "Audio604229_playlist.json");
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent, with the play PendingIntent as the
                            // AUTOPLAY_INTENT extra.
                            if (cacheService != null) {
                                cacheService.downloadAndPlay(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio604229_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604229");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Live streams and items that are not cacheable are silently ignored, as in
                    // case 11.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service the download starts by intent with
                        // AUTOPLAY false. This is the same shape as in case 11, but without a play
                        // intent.
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the request is dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // 14 and 15 both start the chosen track.
            case 14:
            case 15:
                // playTrack sends nothing when the adapter has no item at this position.
                playTrack(itemId);
                getEventName();
                getString(R.string.Audio604229_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604229");
                break;
            case 16:
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service is playing. Otherwise they would act on another screen's
                // playback.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same current-track rule as pause.
            case 17:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case 18:
                // Restart the track from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // On the current track the player seeks to 0 and the stored position is reset.
                    // On any other track only the stored position in the cache is reset. Without a
                    // cache service, a track that is not current cannot be restarted, and the list
                    // is not refreshed.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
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
            // Deleting has no cacheable or live-stream check, unlike cases 11 and 12.
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection, even when a guard above skipped the action.
        return true;
    }
    /**
     * Share is shown as an action when it is enabled. Refresh is kept only when needRefreshAction
     * is set. The superclass's createOptionsMenu decides the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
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
        // The refresh item exists only for expandable playlists. refreshItem is set before any
        // pending spin is started.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }
    /**
     * Cancels a running info task, drops the service reference and stops the blink timer.
     * Unbinding and receiver removal happen in onStop, not here.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // With the reference gone, callbacks that run after this point see no service.
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }
    /**
     * result marks items handled here. The shuffle items never set it, so they also reach the
     * superclass, and the repeat items do the same when there is no playlist. Stop is consumed
     * even without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        String message = "";
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604229_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604229");
                result = true;
                break;
            case R.id.share:
                message = "";
                // The service's now-playing text and URL are preferred once a track is prepared.
                // Otherwise the description of the playlist's current item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String itemTitle = audioService.getNowPlayingText();
                    // A now-playing text equal to no_track counts as no text.
                    if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, itemTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = getTrackDescription(playlist.getCurrentItem());
                }
                // Example: nothing prepared and no current item leave message empty. The share
                // text then becomes listening_to around the TrackLabels label for nowPlayingIndex.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, nowPlayingIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.repeat_mode_single:
                // Repeat options act only when a playlist exists. Without one they fall through to
                // the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }
    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so restoreListPosition finds the last scroll position.
        saveListPosition();
        // Cleared on every pause. onRetainCustomNonConfigurationInstance sets it again when the
        // activity is recreated for a configuration change.
        retainingInstance = false;
    }
    /**
     * Checks the submenu entries for the current shuffle and repeat modes each time the menu
     * opens, so the menu follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int index = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleMenu.findItem(index);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                int index;
                // A mode with no case of its own checks the OFF entry.
                switch (getRepeatMode()) {
                case ALL_TRACKS:
                    index = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    index = R.id.repeat_mode_single;
                    break;
                case OFF:
                default:
                    index = R.id.repeat_mode_off;
                    break;
                }
                MenuItem subMenuItem = repeatMenu.findItem(index);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 are the types sent by requestStoragePermissionForRingtone.
                // An empty grantResults means the request was interrupted and is treated as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Request codes other than 1 to 3 belong to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared whatever the result, including for request codes passed to
        // the superclass.
        pendingType = -1;
        pendingTrackIndex = -1;
    }
    /**
     * Everything here, the ad refresh included, runs only for expandable playlists. A status other
     * than EXPANDED or SAVED leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604229_PlaylistManager.readStatus(this);
            // EXPANDED means the playlist was expanded but not saved yet, so it is expanded again.
            // SAVED reloads it with a 24 hour maximum age.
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
    public void onResume() {
        super.onResume();
    }
    /**
     * Only the flag is added. The superclass value is returned unchanged.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Binds the player and cache services, registers the three local receivers and refreshes the
     * player bar. Until the player connects, updatePlayerUi shows the idle state, and
     * onServiceConnected runs it again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // This START intent only identifies the service for bindService, which does not
            // deliver it to onStartCommand.
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        if (audioReceiver == null) {
            // AudioServiceReceiver acts on STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
            // POSITION_CHANGED and ERROR. TRACK_CHANGED is received but changes nothing.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Receivers are registered with LocalBroadcastManager, so they get only broadcasts
                // sent inside this process.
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
            // Broadcasts from this activity's own playlist manager. PLAYLIST_SAVED is received but
            // ignored.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }
    /**
     * Saves the playlist, cancels the cache sync, unbinds both services, unregisters the receivers
     * and forgets the cached views. The sync task is cancelled before the cache service is
     * unbound, because its loop reads cacheService.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving, so two saves don't overlap.
        if (playlistExpandable && !Audio604229_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (bindRequested || serviceBound) {
            // Both flags are reset so onStart binds again.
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
        // Views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onUserLeaveHint() {}
    /**
     * Runs on every showDialog. For dialog 2 it writes the info fields into the view. For dialog 3
     * it starts the info request, so showing the progress dialog is what starts the work.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, infoShoutcast, description) is shown
                // only when its text is non-empty. Its heading and line are hidden along with it.
                if (refreshInfoDialog && trackInfoView != null) {
                    // Each view is looked up and skipped if missing, so a layout without some
                    // section still shows the rest.
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // Example: a null or empty infoTitle shows track_has_no_title instead.
                        String title = infoTitle != null && infoTitle.length() > 0 ?
                                infoTitle :
                                getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll offset is restored only when a description is shown,
                            // since the scroll view is handled inside this branch.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Restore the remembered scroll position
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
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    // Live streams go through StreamInfoTask and end in onStreamTaskCompleted.
                    // Other items go through AssetInfoTask or RemoteInfoTask with the loaded
                    // listener.
                    if (item.type.isLiveStream()) {
                        // A live stream is fetched only when its URI differs from lastBadHtml.
                        // Otherwise the dialog opens at once with an empty result.
                        if (isNewHtml(item.uri)) {
                            this.pendingItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Audio604229_TrackInfoResultListener(this, item));
                            // infoTask is set before execute, so a cancel from the progress dialog
                            // can reach the task at once.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            onStreamTaskCompleted(item, LoadResult.empty());
                        }
                    } else {
                        this.pendingItem = item;
                        TrackInfoListener listener = new Audio604229_TrackInfoLoadedListener(this, item);
                        // Assets are read from the APK through a file descriptor. Any other item
                        // goes to RemoteInfoTask by its URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder when it is set. Example:
                                // folder "music" and file "a.mp3" give "music/a.mp3".
                                String path = folderName != null && !"".equals(folderName) ?
                                        folderName + "/" + fileName :
                                        fileName;
                                // openFd throws an IOException when the asset is missing or stored
                                // compressed, and the catch below handles both cases.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // On failure the task fields are cleared and the progress dialog
                                // is closed by a posted runnable, which runs after this method has
                                // returned and the dialog has been shown.
                                e.printStackTrace();
                                infoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(
                                                    Audio604229.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(
                                    Audio604229.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
                break;
            }
        }
    }
    /**
     * Builds a dialog only on its first showDialog or after removeDialog. The contents are filled
     * in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // trackInfoView is kept for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Title, view and OK button are fixed here. Only the view's contents change from
                // one show to the next.
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog either way clears the flag, so it is not
                                // shown again after a restore.
                                refreshInfoDialog = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                refreshInfoDialog = false;
                            }
                        })
                        .create();
            case 3:
                // Indeterminate, since no progress value is ever set on it.
                ProgressDialog dialogGetTrackInfo = new ProgressDialog(this);
                dialogGetTrackInfo.setMessage(getString(R.string.getting_track_info));
                dialogGetTrackInfo.setIndeterminate(true);
                dialogGetTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running request. removeDialog makes the next
                        // showDialog(3) build a fresh dialog.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialogGetTrackInfo;
        }
        return super.onCreateDialog(id);
    }
    /**
     * Saves the info dialog fields, the refresh flags and the title under the keys that onCreate
     * reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // A pending item is saved so onCreate knows a request was still running.
        if (pendingItem != null) {
            out.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", refreshInfoDialog);
        // The scroll offset can be read only while the dialog's view exists.
        if (refreshInfoDialog && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Read from the live view, so the saved offset is the one on screen, not the last
                // restored value.
                trackInfoScrollY = scrollView.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        out.putString("TrackInfoTitle", infoTitle);
        out.putString("TrackInfoAlbum", infoAlbum);
        out.putString("TrackInfoArtist", infoArtist);
        out.putString("TrackInfoYear", infoYear);
        out.putString("TrackInfoShoutcast", infoShoutcast);
        out.putString("TrackInfoDescription", infoDescription);
        out.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle in) {
        super.onRestoreInstanceState(in);
    }
    @Override
    protected final String getActivityType() {
        return "Audio";
    }
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    protected final boolean shouldShowAds() {
        return adChecker.isAllowed(this, "none");
    }
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604229_activity_title);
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
    protected final void applyColors(int backgroundColor, int iconColor) {
        // -1 leaves the background as it is.
        if (backgroundColor != -1) {
            layoutBackgroundColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
                view.setBackgroundColor(layoutBackgroundColor);
        }
        // Icon colours are reapplied on every call, even when the background stays the same.
        applyThemeColors(iconColor);
    }
    /**
     * Sets iconColor and indicatorColor and tints the controls. Play, pause, previous, next and
     * the texts get iconColor, and the two indicators get indicatorColor. onCreate calls it with
     * -1 and applyColors with a given colour.
     */
    private void applyThemeColors(int icnc) {
        if (icnc == -1) {
            // With -1 the icon colour contrasts with the toolbar style's colour. If the attribute
            // does not resolve, iconColor keeps its previous value.
            int ndx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (ndx != 0) {
                icnc = ThemeUtils.getContrastColor(ThemeUtils.obtainTheme(this, ndx));
                iconColor = icnc;
            }
        } else
            iconColor = icnc;
        // The indicators use a blend of the toolbar colour and iconColor, set apart from the fully
        // coloured controls. Without a toolbar theme they equal iconColor.
        indicatorColor = iconColor;
        // The toolbar theme is resolved again here, also when a colour was passed in, so
        // indicatorColor is blended from the final iconColor.
        int ndx = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (ndx != 0) {
            int clr = ThemeUtils.obtainTheme(this, ndx);
            indicatorColor = ThemeUtils.blendColor(clr, iconColor);
        }
        ImageView icn = (ImageView) findViewById(R.id.play);
        if (icn != null) icn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icn = (ImageView) findViewById(R.id.pause);
        if (icn != null) icn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(iconColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(iconColor);
        icn = (ImageView) findViewById(R.id.prev);
        if (icn != null) icn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icn = (ImageView) findViewById(R.id.next);
        if (icn != null) icn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        icn = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icn != null) icn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        icn = (ImageView) findViewById(R.id.indicator_repeat);
        if (icn != null) icn.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(iconColor);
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
     * Reacts to the playlist manager. A loaded or expanded playlist becomes the activity's
     * playlist with the stored modes. NOT_LOADED starts an expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true. Only the LOADED and EXPANDED branches can clear it.
            boolean updateService = true;
            if ("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // updateService is decided against the old playlist, before it is replaced below.
                // It stays true when the service has no playlist yet. It turns false when there is
                // no service, or when the service plays some other playlist that must not be taken
                // over.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist arrives through
                // Audio604229_PlaylistManager.getLoadedPlaylist(), not through the broadcast.
                // Nothing changes if that is null.
                Playlist loadedPlaylist = Audio604229_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored repeat and shuffle preferences override whatever the loaded file
                    // carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the playlist over. The updateService
                    // step below repeats that only when the check made against the old playlist
                    // allowed it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The indicators are redrawn from the stored modes, which the new playlist now
                    // holds as well.
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saved straight back so the file holds the preferences that were just
                    // applied.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Refreshed now that isPlayingCurrentPlaylist sees the new playlist.
                    updatePlayerUi();
                    // A paused track keeps the time field blinking after the list is reloaded.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
                return;
            }
            // With nothing loaded, the playlist is rebuilt from the arrays through the manager,
            // which also saves it.
            if ("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as for PLAYLIST_LOADED: the service is updated only if it holds this
                // playlist or none.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio604229_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    // Unlike PLAYLIST_LOADED, nothing is saved here, because the expand request
                    // already asked the manager to save. updatePlayerUi and the blink restart are
                    // not run either.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh spinner stops here even when no playlist came back.
                stopRefreshAnimation();
                return;
            }
            // The first test holds whenever the second does, so only ERROR reaches this block and
            // PLAYLIST_SAVED changes nothing.
            if (!"net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio604229.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name. Only ERROR_EXPANDING has an effect: it stops the
                    // refresh spinner started by expandPlaylist.
                    switch (PlaylistStatus.valueOf(status)) {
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
        public void onReceive(Context context, Intent intent) {}
    }
    /**
     * Applies player broadcasts to the bar and the list, but only while the service plays this
     * activity's playlist. Broadcasts about other playlists are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only broadcasts for this activity's playlist are of interest
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState. A missing one makes valueOf throw
                // NullPointerException, and an unknown one IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button, so the user can stop a slow
                        // start.
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            // Looked up again because onStop clears the field. Preparing and
                            // POSITION_CHANGED skip a missing bar instead.
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();
                        // Once stopped, the title is blanked, but the no-track text is left in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing redoes the whole bar, which can also restart the progress loop, then
                    // clears any blink left over from a pause.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    // A paused track blinks its time field until playback resumes or stops.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are refreshed after every state change so the current track's marker
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Bar and time text move together. Nothing happens while the seek bar is not set.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. After a stop, a late text is blanked instead of
                // showing a track that no longer plays.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // As in the playlist receiver, only ERROR reaches this block. TRACK_CHANGED changes
            // nothing.
            if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // The error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /*
     * Brings the cache state of the playlist's tracks in line with the cached files and the player.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * activity must be set before execute(). The task reads the activity's fields from the
         * background thread.
         */
        Audio604229 activity;

        /**
         * Walks the playlist and reconciles each track's cache entry with the files on disk and
         * the player. It returns Boolean true when any entry changed. Without a playlist or a
         * bound cache service it returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // The playlist reference is read once, so a playlist swapped in during the run does
            // not affect this pass.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Both settings are read once per run, so a change made during the run takes
                // effect next time.
                boolean keepCachedFiles = CacheSettings.isEnabled();
                boolean downloadNewFiles = CacheSettings.isAutoDownloadEnabled();
                // The player reference is read once too, so the branch chosen here holds for the
                // whole run.
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean isPlaying = currentPlaylist.matches(player.getPlaylist());
                    // nowPlaying counts only when the service plays this playlist. Otherwise an
                    // empty item is used, and isNowPlaying is always combined with isPlaying.
                    AudioItem nowPlaying = isPlaying ?
                            player.getCurrentItem() :
                            AudioItem.empty();
                    int size = currentPlaylist.size();
                    // isCancelled is checked before each track, so a cancel from onStop ends the
                    // run at the next one.
                    for (int ndx = 0; ndx < size && !isCancelled(); ndx++) {
                        AudioItem item = currentPlaylist.getItem(ndx);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isNowPlaying = item.matches(nowPlaying);
                            // Only entries that the cache service reports as downloaded are
                            // reconciled here. The player-state step below runs for every track.
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An exclusively cached file stays marked as downloaded only while
                                // keeping cached files is enabled and the file still exists.
                                if (cacheItem.downloaded) {
                                    if (!(keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A plain DOWNLOADED entry is confirmed if its file is kept
                                    // and present. Otherwise it is reset to NONE.
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the entry fetched above, so a status written earlier
                                // in this iteration is not seen here.
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items are downloaded only when new downloads are enabled,
                                // and never for live streams or items that are not cacheable.
                                if (downloadNewFiles && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING
                                        || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isNowPlaying)) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // service's current track of this playlist is set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the player: STREAMING or PLAYING while it
                            // plays, PAUSED while paused.
                            if (isPlaying && isNowPlaying) {
                                // Reflect the player's state for the current track
                                if (player.isPlaying()) {
                                    activity.cacheService.setStatus(uri, player.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the downloaded flags are reconciled. Playback
                    // marks are left as they are.
                    int size = currentPlaylist.size();
                    for (int ndx = 0; ndx < size && !isCancelled(); ndx++) {
                        AudioItem item = currentPlaylist.getItem(ndx);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A file that is kept and still present needs no change,
                                        // so the entry is skipped without setting changed.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        // Entries that are neither flagged downloaded nor in the
                                        // DOWNLOADED state are left alone.
                                        continue;
                                    }
                                    if (keepCachedFiles && activity.isCachedFilePresent(cacheItem.fileName)) {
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
            } else if (activity.playlist != null) {
                AudioCacheService acs = activity.cacheService;
            }
            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread, so notifying the adapter is allowed here.
         */
        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // The list is refreshed only when something changed and the task was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
