/*
 * Shows a playlist built from resource arrays in a list, with play, pause, seek, next, previous,
 * shuffle and repeat controls that drive a bound AudioService. A second bound service,
 * AudioCacheService, tracks downloads, and a playlist manager service loads, expands and saves the
 * playlist as a JSON file, handing lists over through a static shared slot and answering with
 * local broadcasts. onStart binds both services and registers three local receivers, and onStop
 * saves, unbinds and unregisters them. The activity and the service share one Playlist object
 * where they match, and repeat and shuffle modes are stored in shared preferences and pushed to
 * both. Context-menu items set ringtones after a write-settings and storage permission chain, and
 * track info is fetched by background tasks while a progress dialog shows, then displayed in an
 * info dialog.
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

import net.mivorio.dev528355.app520497.Playlist.AdvanceReason;
import net.mivorio.dev528355.app520497.Playlist.ExpandMode;
import net.mivorio.dev528355.app520497.Playlist.PlaylistExpander;
import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

public class Audio604221 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    /**
     * Index given to TrackLabels.getLabel to build the fallback share text when no track text can
     * be found.
     */
    int trackIndex = -1;
	/**
	 * The list this screen shows. It is null until it is built from resources or loaded by the
	 * manager, and it can be swapped for the service's copy on connection or for the manager's
	 * shared list when a broadcast arrives.
	 */
	private Playlist playlist;
    /**
     * Tint for buttons and text. applyColors overwrites it, usually with a contrast colour worked
     * out from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Base tint for the shuffle and repeat indicators, derived in applyColors from the toolbar
     * colour and activeColor. The icon updaters switch an indicator to activeColor when its mode
     * is on.
     */
    private int inactiveColor = 0xdfffffff;
	/**
	 * Background colour of the controls bar. It is kept only when applyColors is passed a value
	 * other than -1.
	 */
	private int backgroundColor;
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
    /**
     * True from onServiceConnected until a disconnect or onStop. playTrack checks it to decide
     * whether to bind again.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called until onStop. It stops onStart from binding twice
     * while a connection is still pending, and it lets onStop unbind a bind whose callback never
     * arrived.
     */
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * Set when the cache connection is made. While it is null, the download and delete actions
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private PendingTask pendingTask;
	private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    /**
     * Set true both when the bind is requested in onStart and when it connects, so that onStop
     * unbinds exactly the bind that onStart made.
     */
    private boolean cacheBound;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text placed in the title view. It is saved in the instance state, and other code
     * compares it with the no_track placeholder to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Visibility phase of the current-time label while paused. blinkTimer flips it on every tick.
     */
    private boolean blinkOn = false;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created when the activity is constructed on the main thread, so every runnable posted to it
     * runs on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate. It is -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Builds the share text for one item as "title (artist, album, year)", skipping empty parts,
     * then appends the item's URI when it has a URL. For example, title "Song", empty artist,
     * album "A" and year "1999" give "Song (A, 1999)". A null item, or one with neither title nor
     * URI, produces the format string filled with "".
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Parentheses are added only when at least one detail is present. A bare title
                // stays unadorned.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = trackTitle + " (";

                    // Whichever part comes first is written without a leading comma. Each later
                    // part is prefixed by ", ", so artist and year alone give "artist, year".
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    trackTitle = details + ")";
                }
                text = trackTitle;
                // A linkable item has its URI appended after a single space, so the shared text
                // can be followed.
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // Without a title, the URI alone becomes the text, and artist, album and year are
                // ignored.
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Connection to AudioService. On connect it takes the service instance from the binder,
     * refreshes the controls, and then reconciles this activity's playlist with whatever the
     * service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection is made.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();
            // No state-change broadcast arrives for a service that was already paused, so the time
            // blink is restarted here when the service is paused on this playlist.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no playlist yet, hand ours over; if it
            // holds the same playlist, use the service's copy.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds a matching list, the activity and adapter
                    // switch to the service's instance, so both share one current index and player
                    // state.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // If we have an auto-play track, play it.
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnRefresh = false;
                } else if (playFirstOnRefresh) {
                    playTrack(0);
                    playFirstOnRefresh = false;
                }
            }

            // Icons are redrawn after the reconciliation above, because the playlist object may
            // have just been replaced.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared. audioService keeps its last reference and bindPending stays
        // set, so onStop still unbinds.
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. It selects the shared cache file, folds in the records from
     * the older per-activity file, and only then starts CacheSyncTask, so the sync sees the merged
     * records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Called when the connection is made.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604221_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the activity's playlist and services through this field, so it must
            // be set before execute.
            cacheSyncTask.activity = Audio604221.this;
            cacheSyncTask.execute();
        }

        // Dropping the task slot on disconnect; cacheBound false lets the next onStart bind again.
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service disconnects unexpectedly
            cacheBound = false;
            pendingTask = null;
        }
    };

	/**
	 * Set true when a non-configuration instance is being retained and reset in onPause.
	 */
	private boolean retaining;
    /**
     * True when the track resource arrays contain entries Playlist.isExpandable accepts. It
     * decides whether the list goes through the manager's load, expand and save path, and whether
     * onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the list and the service are present. onCreate resets it
     * to false.
     */
    private boolean playFirstOnRefresh;
    /**
     * Index from the launch intent's AutoPlayTrack extra, or -1 for none. It is consumed by
     * whichever comes last, onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, kept only while the options menu holds it. While it is null, spinner
     * requests are remembered in refreshAnimating instead.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner start was requested before the menu item existed. onCreateOptionsMenu
     * starts the spinner once the item exists.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog (id 2) should be on screen. It is saved across recreation
     * and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the contents of the info dialog rows. They are filled by
     * showTrackInfo or applyTrackInfoToViews, saved in the instance state, and an empty or null
     * value hides its row.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Location and comment read by applyTrackInfoToViews to find the playlist item and fill the
     * status row.
     */
    String infoLocation;
    String infoComment;
    /**
     * Item whose info is being looked up while progress dialog 3 shows. A non-null value after
     * recreation makes onCreate request the playlist with a max age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task. Cancelling dialog 3 and onDestroy both cancel it.
     */
    TrackInfoTask trackInfoTask;
    volatile String lastBadPage; // Information for page that metadata loader cannot load.

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity and asked on each shouldShowAds call.
     */
    private static AdPolicy adPolicy = new AdPolicy();

    /**
     * Pending audio type for the permission flow (1 ringtone, 2 notification, 3 alarm), or -1 when
     * nothing is pending. The same number doubles as the runtime permission request code.
     */
    private int permissionRequest = -1;
    /**
     * Playlist position waiting for the permission flow to finish, or -1. Every outcome of the
     * flow resets it together with permissionRequest.
     */
    private int permissionItem = -1;

    /**
     * Named preferences file holding the repeat and shuffle modes. List position is stored
     * separately in getPreferences, the per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Parses the stored repeat mode name with valueOf, using OFF when the key is absent. valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode constant name.
     */
    private RepeatMode getStoredRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(text);
        }
        return mode;
    }

    /**
     * Uses the stored mode first. Only when that yields null does it fall back to the playlist's
     * mode, then the service's, then OFF.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getStoredRepeatMode();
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
     * Same scheme as the repeat mode, under the key PLAYLIST_MODE with SEQUENTIAL as the default.
     * An unknown stored name makes valueOf throw.
     */
    private ShuffleMode getStoredShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String text = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(text);
        }
        return mode;
    }

    /**
     * Resolution order matches getRepeatMode: preferences, then playlist, then service, then
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getStoredShuffleMode();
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

    /**
     * Only MEDIA_MOUNTED counts. Read-only or shared states return false, and setRingtone then
     * refuses to run.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Before API 23 no runtime grant exists for writing system settings, so the answer is true
     * there. From API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * A device without a voice radio, such as a Wi-Fi-only tablet, reports PHONE_TYPE_NONE. If no
     * TelephonyManager is returned, a phone is assumed.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            hasPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasPhone;
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current index, in
     * the activity's own preferences. It runs from onPause and before a refresh, and commit writes
     * synchronously, so the values are on disk before the process can be dropped.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list or a row taller than the screen. That case is stored as
            // row 0.
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Scrolls to the stored row, or row 0 if none was saved. It runs from refreshList, so each new
     * or replaced list opens where the user left it.
     */
    private void restoreListPosition() {
        int listIndex = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Puts the current playlist into the list, creating the adapter on the first call and swapping
     * the list into it afterwards. It then restores the scroll position and runs any pending
     * auto-play. The auto-play handling mirrors onServiceConnected, because either the service or
     * the playlist may arrive last.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604221);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play needs both the list and the service. If the service is not connected yet,
        // onServiceConnected performs the same step later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnRefresh = false;
            } else if (playFirstOnRefresh) {
                // Track 0 is started under the same condition as the auto-play track: the service
                // is stopped, or paused on another list.
                boolean isPlaying = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(0);
                }
                playFirstOnRefresh = false;
            }
        }
    }

    /**
     * Reuses one Toast, so quick repeated taps replace its text instead of queueing several
     * toasts. A null or empty text shows nothing.
     */
    private void showToast(String text) {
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

    private Toast toast = null;

    /**
     * Applies a repeat mode everywhere it lives: the service, the local playlist, the indicator
     * icon and the preferences. It then shows the optional toast. The service gets the mode even
     * when no local playlist exists yet.
     */
    private void setRepeatMode(RepeatMode repeat, String toastIfChanged) {
            if (audioService != null) {
                audioService.setRepeatMode(repeat);
            }
            if (playlist != null) {
                playlist.repeatMode = repeat;
            }
            updateRepeatIcon(repeat);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("REPEAT_MODE", repeat.name());
                    editor.commit();
                }
            }

            if (toastIfChanged != null && toastIfChanged.length() > 0) {
                showToast(toastIfChanged);
            }
    }

    /**
     * Sets the shuffle mode on the local list and, separately, on the service's list. Switching to
     * SHUFFLE reorders the local list. Switching to SEQUENTIAL only changes the mode field here.
     */
    private void setShuffleMode(ShuffleMode shuffle, String toastIfChanged) {
            Playlist servicePlaylist = null;
            if (playlist != null) {
                playlist.shuffleMode = shuffle;
                if (shuffle == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
            }

            if (audioService != null) {
                servicePlaylist = audioService.getPlaylist();
            }

            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffle;
                if (shuffle == ShuffleMode.SHUFFLE) {
                    // The service's list is reshuffled only when there is no local list or its
                    // order differs from the local one. A list that shares the local order is not
                    // shuffled a second time.
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }

            updateShuffleIcon(shuffle);

            SharedPreferences prefs = getPrefs();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putString("PLAYLIST_MODE", shuffle.name());
                    editor.commit();
                }
            }

            if (toastIfChanged != null && toastIfChanged.length() > 0) {
                showToast(toastIfChanged);
            }
    }

    /**
     * If the refresh item exists, its action view is expanded at once. Otherwise refreshAnimating
     * records the request so onCreateOptionsMenu can start the spinner when the item appears.
     */
    private void startRefreshSpinner() {
        boolean doAnimate = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            doAnimate = false;
        }
        refreshAnimating = doAnimate;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Places the playlist in the manager's static shared slot before starting the SAVE service
     * call, so the manager can find the list when it handles the intent.
     */
    private void saveSharedPlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.action.SAVE", null, this, Audio604221_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604221_playlist.json");
        Audio604221_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Rebuilds the list from resources through the manager. A skeleton playlist carrying the id,
     * modes and class name goes into the shared slot, and an EXPAND intent passes the four
     * resource array ids and asks for a save afterwards. PLAYLIST_EXPANDED, handled by
     * PlaylistManagerReceiver, delivers the result.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604221_PlaylistManager.class);
        PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604221/playlist_127";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();

        // This local shadows the field. The displayed list stays unchanged until the expanded
        // broadcast replaces it.
        Playlist playlist = expander.build();
        Audio604221_PlaylistManager.setSharedPlaylist(playlist);

        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604221_track_files);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604221_track_titles);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604221_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604221_track_types);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604221_playlist.json");
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Ticks while playback is paused, flipping the current-time label between visible and
     * invisible. stopBlink stops it and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = blinkOn ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604221_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the same container that onCreate fills.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart registers its receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604221_activity_title);

        // Inflates the music controls bar into its stub. With NO_ID the inflated view keeps the id
        // from its own layout instead of taking one from the stub, which lets applyColors find it
        // as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields, because updatePlayPause swaps their visibility on
        // every state change.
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

        // The layout must contain this RecyclerView. Other methods dereference recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore prior state...
        boolean showingCurrentTrack = false;
        // Restores the dialog and title state. A saved pendingTrackItem means a lookup was still
        // running, so the playlist is requested again with max age 0 below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPage = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingCurrentTrack = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnRefresh = false;

        // If the manager is not already loading, this instance starts the work: an expandable list
        // is loaded from its JSON file through the manager, while a plain list is built
        // synchronously from resources.
        if (!Audio604221_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio604221_track_types,
                R.array.Audio604221_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // One day is 24*60*60*1000 = 86,400,000 ms, the age limit passed to the load
                // request. It becomes 0 while an info dialog is showing or being fetched.
                long maxAge = 24*60*60*1000;
                if (showingTrackInfo || showingCurrentTrack) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // A list that cannot be expanded is built straight from the four resource arrays,
                // using the stored modes, and shown at once.
                PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604221/playlist_127";
                PlaylistExpander loaded = expander.fromResources(this,
                    R.array.Audio604221_track_files,
                    R.array.Audio604221_track_titles,
                    R.array.Audio604221_track_descriptions,
                    R.array.Audio604221_track_types);
                loaded.expandMode = ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                loaded.name = getClass().getName();
                playlist = loaded.build();
                refreshList();
            }

        } else {
            // A load is already running, for example after a rotation. The list is taken from the
            // shared slot if one is there, and the spinner is restarted if the manager is still
            // expanding. Only a fresh instance recomputes the expandable flag; a restored one
            // keeps its saved value.
            if (savedInstanceState == null) {
                boolean hasPlaylistResource = Playlist.isExpandable(this,
                    R.array.Audio604221_track_types,
                    R.array.Audio604221_track_files);
                refreshNeeded = playlistExpandable = hasPlaylistResource;
            }

            playlist = Audio604221_PlaylistManager.getSharedPlaylist();
            if (playlist != null) {
                refreshList();
            }

            if (Audio604221_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 derives the active colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * A backgroundColor of -1 leaves the bar background untouched, and the activeColor is passed
     * on, so -1 again means derive it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int activeColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.backgroundColor);
            }
        }
        applyColors(activeColor);
    }

    /**
     * With -1, the active colour is the contrast colour of the toolbar theme's primary colour. If
     * no toolbar theme resolves (id 0), the previous activeColor is kept. The inactive colour
     * starts equal to activeColor and is replaced by a blend from the toolbar colour when the
     * theme exists.
     */
    private void applyColors(int activeColor) {
        if (activeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int accentColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
                activeColor = ThemeUtils.getContrastColor(accentColor);
                this.activeColor = activeColor;
            }
        } else {
            this.activeColor = activeColor;
        }

        inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int toolbarColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, this.activeColor);
        }

        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }

        buttonView = (ImageView) findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to activeColor when their mode is on.
        buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable. Every other mode resets the
     * drawable and uses the inactive tint.
     */
    private void updateShuffleIcon(ShuffleMode shuffle) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffle) {
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable. ALL_TRACKS reuses the plain repeat drawable, and
     * only its active tint tells it apart from OFF.
     */
    private void updateRepeatIcon(RepeatMode repeat) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeat) {
                default:
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(primaryColor);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only when a service is connected and its playlist matches this one. It gates seeking,
     * next and previous, the play/pause display, and whether AudioServiceReceiver reacts at all.
     */
    private boolean isPlaylistActive() {
        boolean active = audioService != null && playlist != null;
        if (active) {
            active = playlist.matches(audioService.getPlaylist());
        }
        return active;
    }

    /**
     * Records the text in statusText even when the view is missing, so it can be saved and
     * restored. The view is looked up lazily, and playTrack and onStop null it to force a fresh
     * lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Does nothing until the time label has been looked up. Otherwise it stops the timer and
     * leaves the label visible, so a pause cannot leave it hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position into the seek bar and time label, then reposts itself every 1000
     * ms while the service is playing. Once playback stops, the chain ends. A position of -1 means
     * unknown: the label shows 0:00, and ProgressBar clamps the -1 to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows pause while playing and play otherwise. When the service is playing a different
     * playlist, the flag is forced to false so this screen offers play for its own list.
     */
    private void updatePlayPause(boolean isPlaying) {

        if (isPlaying && !isPlaylistActive()) {
            isPlaying = false;
        }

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
     * Redraws the seek bar, times, title and play/pause from the service when it is playing this
     * playlist. Otherwise it resets everything to the no-track state and refreshes the rows. The
     * seek bar range is the service's duration, so seek positions use the same units as
     * getCurrentPosition.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Name of current track...
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progress polling only while playing. The Playing
                    // broadcast calls this method again, which restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // add a change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar sb) {}
                    public void onStopTrackingTouch(SeekBar sb) {}
                });

                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPause(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // Row highlights depend on whether the service plays this list, so the rows are
                // rebuilt when it does not.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this playlist to the service and starts the play action at the current
            // index, or 0 without a playlist. Using startService keeps the service running beyond
            // the binding's lifetime.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", currentTrack);
                    startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(startIntent);

                    getEventName();
                    getString(R.string.Audio604221_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604221");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service on this list, next and previous go to the service. Otherwise
                // only the local current index moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    // Playlist is not playing in the service, so move the
                    // current track locally and refresh the list.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    // Playlist is not playing in the service, so move the
                    // current track locally and refresh the list.
                    if (playlist != null) {
                        playlist.next(AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Each tap toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                // state.
                ShuffleMode shuffle = getShuffleMode();
                if (shuffle == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the long-press menu for a row. The group id names the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected reads back. An invalid position adds nothing, and the ringtone entry
     * needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        String menuItemTitle;

        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menuItemTitle = item.title;
                menu.setHeaderTitle(menuItemTitle);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        } else {
            return;
        }

        if (showRingtoneItem && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationItem) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmItem) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareItem) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context item by its group id, treating the item id as the playlist position.
     * Groups without a case, or an item id of -1, go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int itemId = aItem.getItemId();
        if (itemId != -1) {
            Intent intent;
            int groupId = aItem.getGroupId();
            switch (groupId) {
                // Track info: the item is remembered and progress dialog 3 is shown. That dialog's
                // onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            pendingTrackItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 1 to 3 start the permission chain. Write-settings access is checked
                // first, then storage in setWithStoragePermission. Without write access, the
                // system settings screen is opened, and onActivityResult (code 50) resumes the
                // chain.
                case 1:
                    if (showRingtoneItem) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setWithStoragePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationItem) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setWithStoragePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmItem) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            setWithStoragePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (showShareItem) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String text = getListeningText(item);
                                // Falls back to the label text from TrackLabels when the built
                                // share text is empty.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Download and play. A PLAY intent for AudioService, carrying the track index,
                // playlist id and manager prefix, plus a pending intent that reloads the playlist
                // file, are wrapped in a PendingIntent for the cache service to fire after the
                // download. Live streams and items that cannot be cached are skipped.
                case 11: {
                    // Download and play.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code per call matters because getService with flags
                            // 0 returns any existing PendingIntent whose intent differs only in
                            // extras, and that would carry the old track index.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent localIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                            localIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemId);
                            localIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                localIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            localIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604221_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                localIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio604221_PlaylistManager.createLoadIntent(this, "Audio604221_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            localIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, localIntent, 0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly. Otherwise a DOWNLOAD
                                // intent starts it with the same autoplay pending intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getString(R.string.Audio604221_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604221");
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                }
                // Download only, without autoplay, under the same cacheable and non-live rules as
                // group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound service. There is no intent fallback here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case 14: {
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio604221_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604221");
                    break;
                }
                case 15: {
                    playTrack(itemId);
                    getEventName();
                    getString(R.string.Audio604221_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604221");
                    break;
                }
                // Pause applies only when the row is the current track of the playlist the service
                // is playing. Retry count and auto-resume are reset first.
                case 16:
                    if (audioService != null && playlist != null) {
                        // Is this playlist item active?
                        boolean isActive = playlist.matches(audioService.getPlaylist());
                        if (isActive && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // Is this playlist item active?
                        boolean isActive = playlist.matches(audioService.getPlaylist());
                        if (isActive && playlist.isCurrentIndex(itemId)) {
                            Intent stopIntent;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // Restart from the beginning. For the playing track the service seeks to 0. In
                // either case the stored progress for the row's URI is zeroed when the cache
                // service is bound, and the list is redrawn only if something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        // Is this playlist item active?
                        boolean isActive = playlist.matches(audioService.getPlaylist());
                        boolean requiredUpdate = false;
                        if (isActive && playlist.isCurrentIndex(itemId)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                            }
                            requiredUpdate = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress2(playlist.getUri(itemId), 0);
                                requiredUpdate = true;
                            }
                        }

                        if (requiredUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file for the row, directly or through a DELETE intent when
                // the cache service is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(item.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(aItem);
            }
            return true;
        }
        return super.onContextItemSelected(aItem);
    }

    /**
     * Starts playing a row. The playlist's current index is set first so next and previous
     * continue from it, then the service receives this list and a play intent for the index.
     * Nothing is sent when the adapter has no item at that index or no service reference exists.
     */
    private void playTrack(int index) {
        // Set current index, so next/prev work properly.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Play track at selected index.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }

        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(startIntent);
                // Cleared so the next title update looks the view up again.
                titleView = null;

                // audioService is set only on connection, so this runs with serviceBound false
                // only after a disconnect or onStop left the old reference. Binding again lets
                // onServiceConnected redraw the controls.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventName();
        getString(R.string.Audio604221_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604221");
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which branches on the button id. A back-press cancel
        // goes to the separate cancel listener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the ringtone chain. The pending type and row are recorded first. If storage
     * write is already granted, the ringtone is set at once and the pending state cleared.
     * Otherwise a runtime request is made, preceded by a rationale dialog when the platform asks
     * for one, using the audio type (1, 2 or 3) as the request code.
     */
    private void setWithStoragePermission(int audioType, int index) {
        permissionRequest = audioType;
        permissionItem = index;

        boolean hasPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            boolean shouldShowRequest = ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowRequest) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604221.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                permissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, audioType);
            }
        } else {
            switch (audioType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequest = -1;
            permissionItem = -1;
        }
    }

    /**
     * Asks the user to grant write-settings access, then opens the system screen for this package
     * with request code 50. Cancelling or declining clears the pending type and row.
     */
    private void requestWriteSettingsPermission(int audioType, int index) {
        permissionRequest = audioType;
        permissionItem = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequest = -1;
                        permissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequest = -1;
                permissionItem = -1;
            }
        });
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the item is not a live stream, and, for a ringtone, that the device has
     * telephony. Each failure shows a toast. The work itself goes to SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int itemId, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getTypeName(ringtoneType);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String typeName = getTypeName(ringtoneType);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_ALARM or
     * TYPE_NOTIFICATION.
     */
    private String getTypeName(int ringtoneType) {
        int typeId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeId);
    }

    /**
     * Marks the checked entry in the shuffle and repeat submenus from the current modes. Any
     * shuffle mode other than SEQUENTIAL counts as on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Fix up shuffle/repeat menu state.
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                boolean isShuffle = getShuffleMode() != ShuffleMode.SEQUENTIAL;
                int id = isShuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the audio types chosen in setWithStoragePermission. An empty
     * grantResults array, as with an interrupted request, counts as denied. The pending state is
     * cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        permissionItem = -1;
    }

    /**
     * Code 50 returns from the write-settings screen. The result code does not carry the grant, so
     * canWrite is checked again. If a type and row are still pending, the chain continues with the
     * storage step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (permissionRequest != -1 && permissionItem != -1) {
                        setWithStoragePermission(permissionRequest, permissionItem);
                    }
                } else {
                    permissionRequest = -1;
                    permissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending, binds the cache service,
     * registers the three local receivers, and redraws the controls. Until the connection arrives,
     * that redraw shows the no-track state.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;

                // Binding with an explicit component delivers the START action to onBind as part
                // of the intent.
                Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // The flag is raised at request time, not on connect, so a quick second onStart does
            // not bind twice.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Receivers are registered with LocalBroadcastManager, so they hear only broadcasts sent
        // inside this process. Each one is created once per start and removed in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateControls();
    }

    /**
     * Saves the playlist unless a save is already running, then unbinds and unregisters everything
     * registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving, so overlapping saves of the
        // same file are not started.
        if (playlistExpandable && !Audio604221_PlaylistManager.isSaving(this)) {
            saveSharedPlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, since the task calls
        // into that service from its background thread.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinds even when the connection never arrived, which bindPending tracks.
        if (bindPending || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        // Hide refresh spinner
        stopRefreshSpinner();
    }

    /**
     * Cancels any running info lookup, drops the service reference and stops the blink timer
     * before the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the scroll row, player state and current index survive the
        // process being killed.
        saveListPosition();
        retaining = false;
    }

    /**
     * Returning from the background re-syncs an expandable list according to the manager's stored
     * status. EXPANDED triggers a fresh expansion, and SAVED triggers a load with a one-day
     * (86,400,000 ms) age limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio604221_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                requestPlaylistLoad(maxAgeMillis);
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
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills a dialog each time it is shown. Id 2 copies the trackInfo* fields into the info view.
     * Id 3 starts the background lookup for pendingTrackItem that feeds id 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Leaves the view untouched when the info dialog is not meant to be shown.
                if (!showingTrackInfo) {
                    break;
                }
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = "";
                        // An empty or null title shows the track_has_no_title placeholder instead.
                        if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        } else {
                            text = trackInfoTitle;
                        }
                        textView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each optional field owns a heading, a divider line and a text view. All
                    // three show only when the field is non-empty and are GONE otherwise. Artist,
                    // album, year, status and description follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description has been laid
                            // out. Scrolling earlier would be clamped to the old content height.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // A live stream is looked up with StreamInfoTask, unless its URI equals
                // lastBadPage, in which case the info dialog opens at once with an empty result.
                // Assets use AssetInfoTask, and everything else uses RemoteInfoTask. Results come
                // back through the listener objects created here.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (!isNewPage(audioItem.uri)) {
                            showTrackInfo(audioItem, LoadResult.empty());
                            return;
                        }
                        pendingTrackItem = audioItem;
                        StreamInfoTask.ResultListener callback = new Audio604221_TrackInfoResultListener(this, audioItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;

                        task.execute(new String[]{audioItem.uri});
                    } else {
                        pendingTrackItem = audioItem;
                        TrackInfoListener callback = new Audio604221_TrackInfoLoadedListener(this, audioItem);
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String filePath = audioItem.uri;
                                // Asset paths are relative to the playlist folder. For example,
                                // folder "tracks" and URI "a.mp3" open "tracks/a.mp3". With no
                                // folder, the URI is used as is.
                                String trackFolder = playlist != null ? playlist.folder : null;
                                if (trackFolder != null && !"".equals(trackFolder)) {
                                    filePath = trackFolder + "/" + filePath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();

                                // File must not be available.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                // The fallback display is posted, so it runs after this prepare
                                // call has returned.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Audio604221_TrackInfoFallbackRunnable(Audio604221.this, audioItem).run();
                                            isNewPage(audioItem.uri);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            trackInfoTask = task;

                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Without an item there is nothing to look up. The progress dialog is removed
                    // through a posted call, after this prepare has finished.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Audio604221.this.removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dialog 2 is the info view, kept in trackInfoView because onPrepareDialog fills it on each
     * show. OK or cancel clears showingTrackInfo so a recreated activity does not reopen it.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // This needs to be a member because onPrepareDialog needs
                // to refer to the object.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removing, rather than dismissing, discards the dialog, so the next
                            // showDialog(3) creates a new one and runs the lookup again through
                            // onPrepareDialog.
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * False for a null page or one equal to lastBadPage, true otherwise. For example, with
     * lastBadPage null any non-null page counts as new.
     */
    private boolean isNewPage(String page) {
        boolean isNew = false;
        if (page != null) {
            isNew = !page.equals(lastBadPage);
        }
        return isNew;
    }

    /** Forgets the running track info lookup and the item it was for. */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Puts the looked-up fields in the dialog's rows: no year, the comment in the status row; a
     * file without a title tag shows its playlist title.
     */
    void applyTrackInfoToViews() {
        AudioItem item = playlist == null ? null : playlist.getItem(playlist.indexOfUri(infoLocation));
        if ((trackInfoTitle == null || trackInfoTitle.length() == 0) && item != null) {
            trackInfoTitle = item.title;
        }
        trackInfoYear = "";
        trackInfoShoutcast = infoComment;
    }

    /** A new info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Delivers a stream lookup result. The task state is cleared at once, and then on the UI
     * thread the progress dialog is removed, the info fields are filled, and dialog 2 is shown.
     * Artist, album and year are blanked, so only title, status and description rows appear.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String title = "";
                    String shoutcast = "";
                    // The empty result is compared by reference. It is the value passed when a
                    // lookup was skipped, and then only the item's title is shown.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // The song title is placed under the item title after a blank line. For
                        // example, "Radio" and "Tune" become "Radio", an empty line, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            title = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            title = audioItem.title;
                        }

                        // Five status lines: online or offline (any non-zero online value counts
                        // as online), current and unique listeners, peak listeners, max listeners
                        // and bitrate.
                        shoutcast =
                            getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        title = audioItem.title;
                    }

                    trackInfoTitle = title;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewPage(audioItem.uri);
                }
            });
        }
    }

    /**
     * Inflates the menu. Share shows as an always-visible icon or is removed, and refresh is kept
     * only for expandable lists. A spinner requested before the item existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Returns true only for items handled here. Shuffle changes and repeat changes made without a
     * playlist leave the result false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean result = false;
        Intent intent = null;
        switch (aItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            // Saves the scroll row before the list is rebuilt, so refreshList can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604221_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604221");
                result = true;
                break;
            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                result = true;
                break;
            // Share text comes from the service's now-playing text plus the current item's URL
            // when the service is prepared, otherwise from the local current item, and finally
            // from the TrackLabels label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    // Get the name of the current track...
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackName);
                    }

                    // If the current track has a link, add it to the message.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item = playlist.getCurrentItem();
                    text = getListeningText(item);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }
        return result || super.onOptionsItemSelected(aItem);
    }

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    final static String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    final static String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    final static String STATE_STATUS_TEXT = "StatusText";
	
	/**
	 * Saves everything onCreate restores. The info dialog's scroll offset is read from the live
	 * view only while the dialog is showing; otherwise the key is left out and onCreate's default
	 * of 0 applies.
	 */
	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadPage);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    // True if the cache service has a local file with the given name.
    private boolean hasCachedFile(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Background reconciliation of cache records with the files on disk and with the live player
     * state. It returns a Boolean saying whether any record changed, and onPostExecute redraws the
     * list only in that case. It reads the activity's fields from a worker thread through the
     * activity reference set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio604221 activity;

        protected final void onCancelled() {
        }

        /**
         * Nothing changes without a playlist or a bound cache service. With a service connected,
         * playback statuses are also corrected; without one, only the downloaded flags are
         * repaired.
         */
        protected final Object doInBackground(Object[] ignore) {
            Playlist currentPlaylist = activity.playlist;
            boolean autoSync = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                AudioService player = activity.audioService;
                if (player != null) {
                    boolean isActive = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentItem = null;
                    if (isActive) {
                        currentItem = player.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = currentPlaylist.size();
                    autoSync = false;
                    for (int i = 0; i < size; ++i) {
                        // Checked on each row so that cancellation from onStop ends the loop
                        // promptly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.matches(currentItem);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded flag whose file is missing, or with caching
                                // disabled, is cleared. A DOWNLOADED state without the flag gets
                                // the flag if the file exists, or drops back to NONE.
                                if (cacheItem.downloaded) {
                                    // Clear the downloaded flag if the file is gone.
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        autoSync = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    autoSync = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download enabled, a queued record is sent to download
                                // again, provided the item can be cached and is not a live stream.
                                if (autoQueueEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isPlaying) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        autoSync = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused, so its row shows the live state.
                            if (isActive && isPlaying) {
                                // Update active item status
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    autoSync = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    autoSync = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = currentPlaylist.size();
                    autoSync = false;
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // Clear the downloaded flag if the file is gone.
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    // Records neither flagged nor in the DOWNLOADED state are left
                                    // alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                autoSync = true;
                            }
                        }
                    }
                }
            }

            return autoSync;
        }

        /**
         * The background result is always a Boolean. No redraw happens if the task was cancelled
         * or nothing changed.
         */
        protected final void onPostExecute(Object autoSyncObj) {
            Boolean autoSync = (Boolean) autoSyncObj;

            if (!isCancelled() && autoSync.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded list to the service without losing its place. If the service holds a
     * different but matching list, the service's current track is carried over: its own index if
     * that still points at the playing item, otherwise the playing item's position in the loaded
     * list found by identity, then by URI. A service list that does not match is left in place.
     */
    private void transferServicePlaylist(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (servicePlaylist != loadedList) {
                    if (!servicePlaylist.matches(loadedList)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, if the service index is -1 but the playing item's URI sits at
                    // position 5 of the loaded list, the loaded list's current index becomes 5. An
                    // index that is still -1 leaves the loaded list unchanged.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = loadedList.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (loadedList.isValidIndex(currentIndex)) {
                        loadedList.setCurrentIndex(currentIndex);
                    }
                }

                // The service's playback state is copied so the rows show the right indicator for
                // the new list.
                loadedList.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Handles the manager's broadcasts. Loaded or expanded lists replace the displayed one, a
     * missing saved list triggers an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced. It is true when the service has no list
                // or was following the old one, and it can only be true when audioService is
                // non-null.
                boolean activePlaylistSet = false;
                if (audioService != null) {
                    activePlaylistSet = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }

                // The current modes are read before the swap and applied to the loaded list, so
                // the user's choice survives a list that was saved with other modes.
                RepeatMode repeat = getRepeatMode();
                ShuffleMode mode = getShuffleMode();

                Playlist loadedList = Audio604221_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    transferServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list is saved again, so the file carries the modes just applied.
                    saveSharedPlaylist();
                    if (activePlaylistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    // As on connection, a paused service gets the time blink restarted, because no
                    // Paused broadcast will arrive for it.
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from resources instead.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean activePlaylistSet = false;
                if (audioService != null) {
                    activePlaylistSet = audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist);
                }

                RepeatMode repeat = getRepeatMode();
                ShuffleMode mode = getShuffleMode();

                Playlist loadedList = Audio604221_PlaylistManager.getSharedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    transferServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike the loaded case, no save is started here, since the expand request
                    // already asked the manager to save afterwards.
                    if (activePlaylistSet) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the shared slot held no list.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException if the status extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the playlist JSON file, subject to the given age limit in
     * milliseconds. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev528355.app520497.Audio604221.PlaylistManager.action.LOAD", null, this, Audio604221_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604221_playlist.json");
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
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

    // END RINGTONE RECEIVER

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore all messages if the playlist isn't active.
            if (!isPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name. A missing extra makes valueOf
                // throw NullPointerException, and an unknown name makes it throw
                // IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {
                    default: {
                        break;
                    }
                    // While a track prepares, the pause button shows at once, the blink stops and
                    // the time resets to 0:00, before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        } else {
                            setCurrentTimeText("0:00");
                        }

                        break;
                    case Playing: {
                        // A full redraw picks up the new duration and restarts the once-a-second
                        // progress polling.
                        updateControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    }
                    case Paused:
                        updatePlayPause(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopping resets the seek bar and time and blanks the title, unless the title
                    // already shows the no_track placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPause(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Rows are redrawn after every state change so their indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent and moves both the bar and the
                    // time label.
                    int currentPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder. While the service is stopped,
                // non-empty text blanks the title instead, unless the title already shows the
                // placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title. A broadcast without a message
                // leaves the title as it is.
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }
    // END AUDIO SERVICE RECEIVER

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint () {
    }
}
