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
import android.content.res.AssetManager;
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
 * Screen for one fixed set of tracks. It is its own click listener for the transport buttons and
 * also the adapter's item-click and context-menu listener, being passed as all three when
 * refreshTrackList creates the PlaylistAdapter. Most state lives in fields because the Android
 * callbacks (service connections, broadcasts, dialogs, permission results) arrive separately and
 * each must find what an earlier step left behind.
 */
public class Audio604207 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    //
    // Request codes for permissions
    //

    private static final int RC_RINGTONE = 1;
    /**
     * These request codes double as context menu group ids: onCreateItemContextMenu adds the
     * ringtone, notification and alarm items under groups 1, 2 and 3, onContextItemSelected
     * switches on the literal values 1 to 3, and onRequestPermissionsResult switches on the
     * constants, so changing a value here means changing those cases too.
     */
    private static final int RC_NOTIFICATION = 2;
    private static final int RC_ALARM = 3;

    private static boolean firstRun = true;
    /**
     * Shared by every instance of the activity; shouldShowAds asks it whether ads may be shown,
     * passing the fixed string "none".
     */
    private static MivorioActivity.AdPolicy consentChecker = new MivorioActivity.AdPolicy();

    //
    // Services we communicate with
    //
    private AudioService playerService;
    /**
     * Set when the cache service connects and null before that, which is why most cache actions
     * below have a second path that starts the service with an intent instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * True only between onServiceConnected and either the unbind in onStop or
     * onServiceDisconnected; playerService can stay non-null while this is false, since
     * disconnection does not clear it.
     */
    private boolean serviceBound = false;
    /**
     * True from the moment bindService is called, before the connection arrives, so onStart does
     * not bind twice and onStop still unbinds a bind that has not completed yet.
     */
    private boolean bindRequested = false;
    /**
     * Set as soon as bindService is issued in onStart rather than when the connection arrives, and
     * cleared in onStop after unbinding or when the service disconnects.
     */
    private boolean cacheBound;

    //
    // Other major objects
    //

    private Playlist playlist;
    /**
     * A fresh task is created each time the cache service connects, and it is cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private PendingTask pendingAction;

    //
    // Notifications we get from major objects
    //

    private AudioServiceReceiver stateReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers one only when the field is null, and onStop unregisters it and nulls the
     * field, so repeated starts cannot register duplicates.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    //
    // UI elements
    //
    protected RecyclerView recyclerView;
    /**
     * Kept so saveScrollPosition and restoreScrollPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The view references below are looked up lazily; onStop nulls seekBar and trackTitleView so
     * they are found again after the next start.
     */
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Non-null only while the options menu holds the refresh action; startRefreshSpinner uses it
     * to tell whether a spinner can be shown now or must wait for the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Used in this class only as the index handed to TrackLabels.getLabel when share text comes
     * out empty.
     */
    int selectedTrackIndex = -1;

    //
    // UI state
    //
    private boolean blinkVisible = false;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Last background applied by applyColors; passing -1 there leaves it unchanged.
     */
    private int backgroundColor;
    /**
     * Starting value only; applyThemeColors replaces it when given a color or when the toolbar
     * theme attribute resolves, and secondaryColor is then derived from it.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;

    //
    // Playlist expansion support
    //
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu sees it and
     * calls startRefreshSpinner again.
     */
    private boolean refreshSpinnerOn;
    /**
     * Whether the track resources describe a list the playlist manager must expand; it gates
     * saving in onStop and the status check in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    //
    // UI state preservation for dialogs, ringtone requests, etc.
    //
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog's text, captured in onSaveInstanceState and applied in
     * onPrepareDialog once the description is laid out; 0 for a newly opened dialog.
     */
    int trackInfoScrollY;
    /**
     * The text shown by the info dialog, filled by populateTrackInfo and carried through the saved
     * bundle under the TrackInfo keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info the progress dialog is fetching; if it is non-null when state is saved,
     * onCreate treats it as an unfinished lookup and onPrepareDialog starts a new one.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info lookup, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Compared with a stream's uri by isNewHtml: a live stream whose uri equals it gets an empty
     * result instead of a new lookup. Volatile, so a write made on another thread is seen by the
     * main thread.
     */
    volatile String lastBadHtml;
    /**
     * This field and the next hold the sound type code (1 to 3) and the track index across the
     * permission dialogs, the system settings screen and the permission callback; -1 in both means
     * nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The inflated body of dialog 2, kept so onPrepareDialog and onSaveInstanceState can reach its
     * text and scroll views.
     */
    private View trackInfoView;

    //
    // Optional features
    //
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Controls whether the share action stays in the options menu, shown as an icon.
     */
    private boolean showShareOption = true;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already
     * showing.
     */
    private Toast toast = null;

    //
    // Player type
    //
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A track index from the launching intent's AutoPlayTrack extra (-1 for none) and a flag to
     * play the first track; both are consumed by whichever of onServiceConnected or
     * refreshTrackList first has the playlist and the service together.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    //
    // Handlers and timers
    //
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate; stays -1 when no display was available.
     */
    private int lastRotation = -1;

    /**
     * Builds "audio_event" from its parts.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_" + "event";
    }

    /**
     * Receives the player service once bindService completes, reconciles the activity's playlist
     * with the service's, and applies any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder must be a ServiceBinder; its reference can yield null, so everything
            // below checks playerService before use.
            ServiceBinder sb = (ServiceBinder) binder;

            playerService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            // Repaint first, so the controls reflect the service as it is before any playlist
            // hand-off.
            syncPlaybackUi();
            if (playerService != null &&
                    isCurrentPlaylistPlaying() &&
                    playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // A player found paused on this list gets the same blinking time that the Paused
                // broadcast starts.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service already holds a matching playlist, adopt its copy;
            // otherwise hand ours to the service.
            //
            if (playlist != null) {
                if (playerService != null) {
                    Playlist newPlaylist = playerService.getPlaylist();
                    if (newPlaylist != null && newPlaylist.size() != 0) {
                        // Adopting the service's copy makes both sides share one object, so index
                        // and state changes made by the service show in the adapter without
                        // copying.
                        if (playlist.matches(newPlaylist)) {
                            playlist = newPlaylist;

                            // Clears the service's retry count and auto-resume flag, the same
                            // reset playTrack does before a new start.
                            playerService.retryCount = 0;
                            playerService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    } else {
                        // The service holds no list or an empty one, so it receives this
                        // activity's playlist.
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);
                    }

                    // Play the requested track, if any
                    //
                    if (autoPlayTrack >= 0) {
                        // The && binds tighter than ||: the requested track plays if the service
                        // is stopped, or if it is paused on a different list. Example: service
                        // paused on this same list and autoPlayTrack 4, nothing restarts, yet the
                        // request is still discarded; a service that is neither stopped nor paused
                        // is left alone.
                        boolean sameList = playlist.matches(playerService.getPlaylist());
                        if (playerService.isStopped() || playerService.isPaused() && !sameList) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        // With no particular track requested, a pending auto-play starts at the
                        // first track.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons follow the saved preferences, which outrank the playlist values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; playerService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;

            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;

            // The names resolve to "audio_cache.dat" and "Audio604207_cache.dat". The current file
            // is set before the merge.
            cacheService.setCurrentFile("audio_cache" + ".dat");
            cacheService.mergeAndDelete("Audio604207_" + "cache.dat");
            // Each connection starts a new sync task, so cache records are checked against the
            // files on every start.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604207.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingAction = null;
        }
    };

    //
    // Blinker functions
    //

    /**
     * Flickers the current time while playback is paused.
     */

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Runs on each BlinkTimer tick, alternately hiding and showing the current time; since
            // blinkVisible starts false, the first tick hides it.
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

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Ends the update chain when the service or the seek bar is gone; onStop nulls
            // seekBar, which stops the loop after the screen stops.
            if (playerService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // -1 means no position: the bar is handed -1, which it clamps to its minimum, and the
            // label reads 0:00.
            int position = playerService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Schedule the task to repeat one second from now
            if (playerService.isPlaying()) {
                // Re-posted only while playing, so pausing or stopping ends the one-second loop
                // until syncPlaybackUi starts it again.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Start displaying the progress indicator on the refresh action, or
     * remember to do so once the action exists.
     */

    private void startRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; without a menu yet, the flag
        // makes onCreateOptionsMenu call this again once the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinnerOn = false;
        } else {
            refreshSpinnerOn = true;
        }
    }

    /**
     * Stop displaying the progress indicator on the refresh action.
     */

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when no menu exists, so a request made earlier is not replayed later.
        refreshSpinnerOn = false;
    }

    /**
     * Modifies the entire user interface to match the state of the current
     * playlist and player.
     */
    private void syncPlaybackUi() {
        // Looks the seek bar up every time because onStop clears the cached one; a layout without
        // it leaves everything untouched.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Without a service, or with the service on another list, the controls are put in the idle
        // state and the rows are redrawn against it.
        if (playerService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        // Connect up the seek bar, show current progress, and start updating
        //
        seekBar.setEnabled(true);
        // Duration and position are read only once the player is prepared; before that only the
        // progress is reset and the labels keep their text.
        if (playerService.isPrepared()) {
            seekBar.setMax(playerService.getDuration());
            // The service's title replaces the current text only when nothing meaningful is shown:
            // no view found yet, no text, or the no_track string. A title such as an error message
            // set by a broadcast therefore survives a resync.
            if (trackTitleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(playerService.getNowPlayingText());
            }
            int position = playerService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // Duration uses the same -1 convention and then shows 0:00.
            int duration = playerService.getDuration();
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            // Starts the one-second updates; progressUpdater keeps re-posting itself while
            // playback continues.
            if (playerService.isPlaying()) {
                // Schedule the task to repeat one second from now
                //
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // Seek bar listener: if changed by user, tell audio server to seek.
        //
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Only drags by the user act. The service is asked to seek only when it is on this
                // list, but the time label follows the drag either way.
                if (fromUser && playerService != null) {
                    if (isCurrentPlaylistPlaying()) {
                        playerService.seekTo(progress);
                    }
                    // Show user feedback on the seek elapsed time.
                    //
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

        // Set the play/pause buttons correctly
        //
        updatePlayPauseButtons(playerService.isPlaying());
    }

    /**
     * Tell the PlaylistManager service to save the current playlist to disk.
     */

    private void savePlaylist() {
        // Sends SAVE to the playlist manager with the file name as an extra; the manager answers
        // through the broadcasts PlaylistManagerReceiver listens for.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.action.SAVE",
                null, this, Audio604207_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604207_" + "playlist.json");
        // The list goes through the manager's static slot, not the intent, so it is set before the
        // service starts. The file name "Audio604207_playlist.json" is the same one used by
        // loadPlaylist and expandPlaylist.
        Audio604207_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop the View flashing by stopping the blinker and making the View
     * visible.
     */

    private void stopBlinking() {
        // Leaves the time visible, so a pause that ends mid-blink does not leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text as the title, then a parenthesised list of whichever of artist, album and
     * year are non-empty, then the uri when hasUrl is true. Example: title "Song", empty artist,
     * album "Live", year "1999", no url, gives "Song (Live, 1999)". Without a title the uri alone
     * is used, and a null item gives an empty name; either way the result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String songName = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                boolean haveArtist = item.artist != null && item.artist.length() > 0;
                boolean haveAlbum = item.album != null && item.album.length() > 0;
                boolean haveYear = item.year != null && item.year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    songName = item.title + " (";
                    if (haveArtist) {
                        songName += item.artist;
                        if (haveAlbum) {
                            songName += ", " + item.album;
                        }
                        if (haveYear) {
                            songName += ", " + item.year;
                        }
                    } else if (haveAlbum) {
                        songName += item.album;
                        if (haveYear) {
                            songName += ", " + item.year;
                        }
                    } else if (haveYear) {
                        songName += item.year;
                    }
                    songName += ")";
                } else {
                    songName = item.title;
                }
                if (item.hasUrl()) {
                    if (songName.length() > 0) {
                        // A space separates the uri from the text before it.
                        songName += " ";
                    }
                    songName += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                songName = item.uri;
            }
        }
        return getString(R.string.listening_to, songName);
    }

    /**
     * Tell the PlaylistManager to load the saved playlist, at most maxAgeMillis
     * milliseconds old.
     *
     * @param maxAgeMillis The maximum age.
     */

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to LOAD the saved file, passing the age limit in milliseconds as an
        // extra; the outcome arrives at PlaylistManagerReceiver, where PLAYLIST_NOT_LOADED falls
        // back to expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.action.LOAD",
                null, this, Audio604207_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604207_" + "playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, which must tell them apart by its which argument; the
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Fills the info dialog fields from an item and an optional stream result. Without a result
     * only the item title is used and the stream text is empty, which hides its row. With one, the
     * song title follows after a blank line, and the stream text lists status (online when online
     * is non-zero), current and unique listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are cleared in both cases, and the description comes from the item.
     */
    private void populateTrackInfo(AudioItem item, LoadResult loadResult) {
        if (loadResult == null || loadResult == LoadResult.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String eol = System.getProperty("line.separator");
            trackTitle = item.title;
            if (loadResult.getSongTitle().length() > 0) {
                trackTitle += eol + eol + loadResult.getSongTitle();
            }
            trackShoutcast = getString(loadResult.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                    getString(R.string.metadata_current_listeners, loadResult.currentListeners,
                            loadResult.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, loadResult.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, loadResult.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        currentTask = null;
        pendingInfoItem = null;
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
     * Called by the lookup listeners with a finished result; the work is posted to the main
     * thread. Order matters: the progress dialog is removed, the fields filled and the scroll
     * reset, and showingTrackInfo must be true before showDialog(2) because onPrepareDialog fills
     * the dialog only when it is.
     */
    void showTrackInfoDialog(final AudioItem item,
                                     final LoadResult loadResult) {
        currentTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(item, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    //
    // Shuffle and repeat status
    //

    private void updateShuffleIcon(Playlist.ShuffleMode newMode) {
        // The default label falls through into SEQUENTIAL, so an unknown mode looks sequential;
        // SHUFFLE keeps whichever drawable is set and changes only the tint, to the accent color.
        ImageButton buttonToColor = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (buttonToColor != null) {
            int newColor;
            switch (newMode) {
                default:
                case SEQUENTIAL:
                    buttonToColor.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    newColor = secondaryColor;
                    break;

                case SHUFFLE:
                    newColor = accentColor;
                    break;
            }
            buttonToColor.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the new shuffle mode, update the local copy and the audio server
     * copy if one exists, and also save the new setting in settings.
     *
     * @param newMode       The desired new mode.
     * @param toastMessage  An optional message
     */

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // The local list comes first: the mode is stored and, when switching shuffle on, the list
        // is shuffled.
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist saved = null;
        if (playerService != null) {
            saved = playerService.getPlaylist();
        }
        // The service's copy is shuffled again only when hasSameOrder reports that its order
        // differs from the local list, so when the two already agree, as after the activity
        // adopted the service's object, it is not reshuffled a second time.
        if (saved != null) {
            saved.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!saved.hasSameOrder(playlist)) {
                        saved.shuffle();
                    }
                } else {
                    saved.shuffle();
                }
            }
        }
        updateShuffleIcon(newMode);
        // Persisted under PLAYLIST_MODE, the key getShuffleMode reads before any playlist value;
        // commit writes synchronously.
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update the repeat mode button depending on the current playlist mode.
     */

    private void updateRepeatIcon(Playlist.RepeatMode newMode) {
        // Picks drawable and tint per mode, with unknown modes falling through to OFF. ONE_TRACK
        // has its own drawable; both repeating modes end with the accent tint, while OFF gets the
        // secondary color.
        ImageView buttonToColor = (ImageView) findViewById(R.id.indicator_repeat);
        if (buttonToColor != null) {
            int newColor;
            switch (newMode) {
                default:
                case OFF:
                    buttonToColor.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    newColor = secondaryColor;
                    break;

                case ONE_TRACK:
                    buttonToColor.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    newColor = accentColor;
                    break;

                case ALL_TRACKS:
                    buttonToColor.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    buttonToColor.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    newColor = accentColor;
                    break;
            }
            buttonToColor.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the new repeat mode, and pass the value to the audio server if one
     * exists. Then write the default persistent value.
     *
     * @param newMode       The desired new mode.
     * @param toastMessage  The associated message to show the user.
     */

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // Service copy first, then the local copy, the icon and finally the REPEAT_MODE preference
        // that getRepeatMode reads first.
        if (playerService != null) {
            playerService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Update the main Play and Pause buttons, based on whether the state flag
     * says we are playing or not.
     *
     * @param isPlaying
     */

    private void updatePlayPauseButtons(boolean isPlaying) {
        // A playing service counts only when it is on this screen's list, so the pause button is
        // not shown for another list's playback. When both buttons exist, exactly one of them is
        // visible afterwards.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();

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
     * Return true if a URL is passed in and it's not the one we last saved.
     *
     * @param url
     * @return true if we have a new URL
     */

    private boolean isNewHtml(String url) {
        // True for a non-null uri that differs from lastBadHtml; a null uri is never new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Called from the cache sync task's background thread. The cache service maps a cached file
     * name to a local path and the file's existence decides; without the service or a name the
     * answer is false.
     */
    private boolean isCachedFile(String path) {
        if (cacheService != null && path != null && path.length() > 0) {
            File test = new File(cacheService.getLocalPath(path));
            return test.exists();
        } else {
            return false;
        }
    }

    //
    // ----------------------------------------------------------------------
    // Setting ringtones and other sounds
    // ----------------------------------------------------------------------
    //

    private void requestStoragePermission(int type, int index) {
        // Stores the request first so every later callback can find it. Three outcomes: permission
        // missing and a rationale wanted, a confirm dialog and then the request; permission
        // missing otherwise, the request at once with the type as request code; permission held,
        // the sound is set now. Example: RC_ALARM with permission held calls setAsRingtone(index,
        // TYPE_ALARM) and resets both pending values to -1.
        pendingPermissionType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            //
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously, then request
                // the permission if the user agrees.
                //
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case Dialog.BUTTON_POSITIVE:
                                        // The pending type is the request code, so
                                        // onRequestPermissionsResult can map it back to a sound
                                        // type.
                                        ActivityCompat.requestPermissions(Audio604207.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener canceler =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, canceler);
            } else {
                // No explanation needed, we can request the permission.
                //
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case RC_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Unlike the storage path this does no check of its own: the dialog is always shown, and only
     * the positive button leaves the pending values set.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        // Show an explanation to the user asynchronously, then open the
        // system settings screen if the user agrees.
        //
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case Dialog.BUTTON_POSITIVE:
                                // Opens the system page that grants this package write-settings
                                // access; request code 50 is matched in onActivityResult, which
                                // continues with the storage step.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener canceler =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, canceler);
    }

    private void setTotalTimeText(String position) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(position);
        }
    }

    /**
     * Set all theme colors.
     *
     * @param themeId the color to use, or -1 to take it from the toolbar theme
     */

    private void applyThemeColors(int themeId) {
        // With -1 the accent is the foreground of the toolbar theme, and it stays as it was if
        // that attribute does not resolve. The secondary color starts equal to the accent and
        // becomes the theme's inactive variant of it when the theme resolves.
        if (themeId == -1) {
            int accentId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (accentId != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveStyle(this, accentId));
            }
        } else {
            accentColor = themeId;
        }

        secondaryColor = accentColor;
        int accentId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (accentId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, accentId),
                    accentColor);
        }

        // Recolor active icons
        //
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Recolor active text
        //
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        // Recolor active toggle buttons
        //
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }


        // Shuffle and repeat start with the secondary tint; updateShuffleIcon and updateRepeatIcon
        // retint them per mode.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        // Recolor currently inactive text
        //

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in order, and each failure shows a toast and stops: storage mounted, playlist
     * present, valid index, not a live stream, and for the ringtone type a device with telephony.
     * The work itself happens in SetRingtoneService, which is given the item, the playlist folder
     * and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem desiredItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                desiredItem = playlist.getItem(trackIndex);
            } else {
                desiredItem = null;
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (desiredItem != null) {
            if (desiredItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Disallow ringtones on devices with no phone capability
            //
            if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Pass the info to the service so we can process it asynchronously
            //
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", desiredItem);
            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lazy lookup; text set before the view can be found is dropped.
     */
    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    /**
     * Returns the bar and the time label to the start without touching the total time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Prepare the service to start playback, and tell it to do so on the
     * desired track.
     *
     * @param trackIndex
     */

    private void playTrack(int trackIndex) {
        // Marks the track current locally and fetches it through the adapter; nothing more happens
        // when the adapter, the item or the service is missing. Otherwise the service gets this
        // list, a cleared retry count and auto-resume off, then a play intent for the index.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.retryCount = 0;
            playerService.setAutoResume(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this,
                    playerService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forgets the title view so the next setTrackTitle looks it up afresh.
            trackTitleView = null;

            // If the service is not bound yet, the same intent is used to bind and the UI catches
            // up in onServiceConnected; if bound, it is resynced now.
            if (!serviceBound) {
                // This binds by creating the service, if it hasn't already been
                // created, but returns without waiting for the hookup.
                //
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * compared later.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws, and the callers in
     * this class pass only the three handled types.
     */
    private String ringtoneTypeName(int rtype) {
        int result;
        switch (rtype) {
            case RingtoneManager.TYPE_RINGTONE:
                result = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                result = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(rtype));
        }
        return getString(result);
    }

    /**
     * Builds a playlist from the shared id, automatic expand mode and the current modes, parks it
     * in the manager's static slot, and asks the manager to EXPAND it from the four track resource
     * arrays and save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio604207_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Gives "Audio604207/playlist_114", the same id onCreate builds, so the two lists can be
        // matched.
        expander.id = "Audio604207/" + "playlist_" + 114;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        Playlist expandedPlaylist = expander.build();
        Audio604207_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604207_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604207_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604207_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604207_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604207_" + "playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. Pending auto-play is handled only when both the playlist and the service
     * exist; otherwise the values wait for onServiceConnected.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio604207.this, Audio604207.this, Audio604207.this,
                    playlist, R.layout.audio_list_row_audio604207));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.matches(playerService.getPlaylist());
                // Same rule as in onServiceConnected: play if the service is stopped, or paused on
                // another list.
                if (playerService.isStopped() || playerService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.matches(playerService.getPlaylist());
                if (playerService.isStopped() || playerService.isPaused() && !sameList) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so the method ends without touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the activity's
     * own file that getPreferences returns for the scroll position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Current repeat mode: persistent setting if we can, or playlist if we
     * cannot.
     *
     * @return the current repeat mode
     */

    private Playlist.RepeatMode getRepeatMode() {
        // readSavedRepeatMode returns OFF as its default whenever preferences exist, so the
        // playlist and service values are consulted only when getAppPrefs returns null.
        Playlist.RepeatMode retval = readSavedRepeatMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (playerService != null){
                retval = playerService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }
        return retval;
    }

    /**
     * Current shuffle mode: persistent setting if we can, or playlist if we
     * cannot.
     *
     * @return the current shuffle mode
     */

    private Playlist.ShuffleMode getShuffleMode() {
        // Same order as getRepeatMode: the saved value, defaulting to SEQUENTIAL, outranks the
        // playlist and the service.
        Playlist.ShuffleMode retval = readSavedShuffleMode();
        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (playerService != null){
                retval = playerService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retval;
    }

    /**
     * Read the persisted default repeat mode, or return null if we can't get
     * the preferences.
     *
     * @return the current state of the default repeat mode (or null)
     */

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode retval = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // valueOf throws if the stored text is not a constant name, so this key should only
            // hold names written by setRepeatMode.
            retval = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return retval;
    }

    /**
     * Read the persisted default shuffle mode, or return null if we can't get
     * the preferences.
     *
     * @return the current state of the default shuffle mode (or null)
     */

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode retval = null;
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            // Same rule as for repeat: only names written by setShuffleMode belong under
            // PLAYLIST_MODE.
            retval = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return retval;
    }

    /**
     * Restore the RecyclerView's scroll position.
     */

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Defaults to row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Write the RecyclerView's scroll position, along with the playlist's
     * player state and current track.
     */

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Get the current scroll position, if we can get it
            //
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current index are written as well, though this class
                        // reads back only listIndex.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a list matching this one, whatever its play state; it
     * answers whether the service is on this list, not whether it is playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (playerService != null && playlist != null &&
                playlist.matches(playerService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API level 23 there is no write-settings grant to check, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // A missing manager is treated as having telephony; otherwise only
        // PHONE_TYPE_NONE means there is none.
        //

        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Check whether external storage is mounted
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Apply the provided background and foreground colors to the user
     * interface.
     *
     * @param background (-1 to skip)
     * @param foreground (-1 to take it from the theme)
     */

    @Override
    protected final void applyColors(int background, int foreground) {
        // A background of -1 keeps the current one; the foreground goes to applyThemeColors, where
        // -1 means take it from the theme.
        if (background != -1) {
            backgroundColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foreground);
    }

    /**
     * @param menu
     * @param position
     */

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Items carry the row position as item id and the action as group id: 6 for track info, 1
        // to 3 for the sounds, 4 for share, and onContextItemSelected reads both back. Invalid
        // positions get no items at all, and the ringtone item also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RC_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(RC_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(RC_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Play the clicked track.
     *
     * @param position
     */

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getString(R.string.Audio604207_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604207");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604207_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Whether ads show depends on the shared consent checker.
        return consentChecker.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        // The controls are inflated into this layout's stub later in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the superclass refresh, the banner is loaded into this layout's ad container.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings page. If the grant now exists and a
        // request is pending, the flow continues with the storage permission; otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        // Play starts the list's current index (0 without a list) through a start intent; unlike
        // playTrack it neither resets auto-resume nor binds, and it does nothing before the
        // service is connected.
        if (view.getId() == R.id.play) {
            if (playerService != null) {
                playerService.setPlaylist(playlist);
                playerService.retryCount = 0;

                Intent intent = new Intent(playerService.getPlayAction(), null, this,
                        playerService.getClass());

                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                buildEventName();
                getString(R.string.Audio604207_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604207");
            }
        } else if (view.getId() == R.id.pause) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getPauseAction(), null, this,
                        playerService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.stop) {
            if (playerService != null) {
                Intent intent = new Intent(playerService.getStopAction(), null, this,
                        playerService.getClass());
                startService(intent);
            }
        } else if (view.getId() == R.id.prev) {
            // Previous and next go to the service when it is on this list; otherwise only the
            // local selection moves and the rows are redrawn, with no playback started.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(playerService.getPreviousAction(), null, this,
                        playerService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(playerService.getNextAction(), null, this,
                        playerService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (view.getId() == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, starting from the saved preference.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (view.getId() == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own toast.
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

    /**
     * Called for each of our popup context menu items
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position, so -1 marks an item not built by
        // onCreateItemContextMenu and goes to the superclass. Group 6 opens the info flow; the
        // other groups are dispatched below.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    // Sound items need two grants in sequence, write-settings and then storage;
                    // requestSettingsPermission returns through onActivityResult to
                    // requestStoragePermission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RC_RINGTONE, index);
                        } else {
                            requestSettingsPermission(RC_RINGTONE, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RC_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(RC_NOTIFICATION, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RC_ALARM, index);
                        } else {
                            requestSettingsPermission(RC_ALARM, index);
                        }
                    }
                    break;

                case 4:
                    Intent shareIntent = null;
                    if (shareEnabled) {
                        if (playlist != null) {
                            // Share text comes from describeTrack, with the TrackLabels label used
                            // when it is empty.
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String songName = describeTrack(selectedItem);
                                if (songName.length() == 0) {
                                    songName = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, selectedTrackIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 11:
                    // Download the track, then play it
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Fresh request codes keep this PendingIntent and the playlist-load
                            // one below from matching and replacing earlier ones, since the
                            // request code is part of a PendingIntent's identity.
                            int rc = RequestCodes.next();
                            Playlist track0Playlist = playlist;
                            String trackTitle = trackItem.title;

                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix and the title, plus a PendingIntent
                            // that loads the saved playlist file; it is then wrapped in a
                            // PendingIntent of its own for the download request.
                            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (track0Playlist != null) {
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                        track0Playlist.id);
                            }
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio604207_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
                            }

                            Intent playlistLoadIntent = Audio604207_PlaylistManager.createLoadIntent(
                                    this, "Audio604207_" + "playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(
                                    this, RequestCodes.next(), playlistLoadIntent, 0);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this, rc, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent starts the service with the uri, AUTOPLAY true
                                // and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false,
                                            true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                                buildEventName();
                                getString(R.string.Audio604207_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604207");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Downloads only cacheable, non-live tracks, directly or by starting the
                        // cache service with AUTOPLAY false.
                        if (trackItem != null && trackItem.isCacheable()) {
                            if (!trackItem.type.isLiveStream()) {
                                if (cacheService == null) {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                } else {
                                    cacheService.startDownload(trackItem.uri);
                                }
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel the download
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Items 14 and 15 both play the row and log a Play event.
                    playTrack(index);

                    buildEventName();
                    getString(R.string.Audio604207_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604207");
                    break;

                case 16:
                    // Pause the current track
                    if (playerService != null && playlist != null &&
                            playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Reached only when the row is the current track of the service's list, so
                        // another list's playback is not paused from here.
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);

                        Intent intent = new Intent(playerService.getPauseAction(), null, this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    // Stop the current track
                    if (playerService != null && playlist != null &&
                            playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        // Same guard as pause: the row must be the service's current track on this
                        // list.
                        playerService.retryCount = 0;
                        playerService.setAutoResume(false);

                        Intent intent = new Intent(playerService.getStopAction(), null, this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;

                case 18:
                    // Rewind the track to its start
                    if (playerService != null && playlist != null) {
                        boolean changedTrack = false;
                        // If the row is the service's current track, the service seeks to 0 and
                        // the cache's saved position for it is zeroed; for any other row only the
                        // saved position is zeroed, which needs the cache service. The rows are
                        // redrawn only when something changed.
                        if (playlist.matches(playerService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            playerService.retryCount = 0;
                            playerService.setAutoResume(false);

                            playerService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setSavedPosition(playlist.getUri(index), 0);
                            }
                            changedTrack = true;
                        } else if (cacheService != null) {
                            cacheService.setSavedPosition(playlist.getUri(index), 0);
                            changedTrack = true;
                        }
                        if (changedTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file
                    if (playlist != null){
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Without the bound service, a DELETE intent starts the cache service
                            // to remove the file.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent(
                                        "net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        trackItem.uri);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(trackItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // Track info: pendingInfoItem must be set before showDialog(3), because
            // onPrepareDialog reads it to pick and start the lookup.
            if (playlist != null) {
                AudioItem desiredItem = playlist.getItem(index);
                if (desiredItem != null) {
                    pendingInfoItem = desiredItem;
                    showDialog(3);
                }
            }
        }
        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * Collect major UI elements and state info, and load or build the
     * playlist.
     *
     * @param savedInstanceState The saved Bundle.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604207_activity_title);

        // The player controls are inflated into the stub; NO_ID keeps the inflated view's own id
        // instead of assigning one. The stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View playerView = stub.inflate();
            if (playerView == null) {
                stub.setVisibility(View.GONE);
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


        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Many methods call recyclerView directly, so the layout must provide this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Retrieve saved state
        //
        boolean triggeredInfo = false;
        // State comes back under the same keys onSaveInstanceState writes; a saved pendingInfoItem
        // marks a lookup that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                triggeredInfo = true;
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

            // The three menu flags are restored so the busy-manager branch below does not need to
            // compute them again.
            refreshSpinnerOn = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play request is read only on first creation, so a recreated activity does not
        // replay it.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Load the saved playlist or build it from the track resources,
        // unless the playlist manager is already busy with it.
        //

        if (Audio604207_PlaylistManager.isLoadingOrExpanding(
                this)) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio604207_track_types,
                                R.array.Audio604207_track_files);
            }
            playlist = Audio604207_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshTrackList();
            }
            if (Audio604207_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {

            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio604207_track_types,
                            R.array.Audio604207_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist of any age while track info is
                // being shown or fetched.
                //
                long maxLoadAge = 86400000;
                // 86400000 ms is one day.
                if (showingTrackInfo || triggeredInfo) {
                    maxLoadAge = 0;
                }

                loadPlaylist(maxLoadAge);
            } else {
                // A list that is not expandable is built here from the track arrays, under the
                // same id that expandPlaylist uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604207/" + "playlist_" + 114;
                Playlist.PlaylistExpander builder = expander.fromResources(this,
                        R.array.Audio604207_track_files,
                        R.array.Audio604207_track_titles,
                        R.array.Audio604207_track_descriptions,
                        R.array.Audio604207_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();

                playlist = builder.build();
                refreshTrackList();
            }
        }

        // Let the volume keys control the media stream.
        //
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded once the content is set up; refreshAds loads it again later.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: each id is built once and reused until removeDialog, while onPrepareDialog
     * runs before every show. Id 2 is the info dialog, whose OK and cancel clear showingTrackInfo;
     * id 3 is the progress dialog, whose cancel stops a running lookup and removes the dialog so
     * the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater inflater;

        switch (id) {
            case 2:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingInfoItem = null;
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an icon when sharing is on and removed otherwise. The refresh
        // item is kept only when needRefreshAction is set, and a spinner requested before the menu
        // existed is started now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerOn) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Cancels the running lookup, drops the service reference and stops the blinker before the
        // superclass tears down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingInfoItem = null;
        playerService = null;

        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat items need a playlist and return false without one. Shuffle items return false,
        // so the superclass also receives them through the final ||. Refresh saves the scroll row
        // first so refreshTrackList can restore it once the expanded list arrives.
        boolean retVal = true;

        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    retVal = true;
                } else {
                    retVal = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retVal = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retVal = false;
                break;

            case R.id.goto_current_track:
                retVal = true;
                Toast.makeText(Audio604207.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                buildEventName();
                getString(R.string.Audio604207_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604207");
                retVal = true;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text plus the current item's uri,
                // then the local current item through describeTrack, then the TrackLabels label.
                String songName = "";
                if (playerService != null && playerService.isPrepared()) {
                    String title = playerService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        songName = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = playerService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (songName.length() > 0) {
                            songName += " ";
                        }
                        songName += trackItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    songName = describeTrack(trackItem);
                }
                if (songName.length() == 0) {
                    songName = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, selectedTrackIndex));
                }

                retVal = true;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, this,
                            playerService.getClass());
                    startService(intent);
                }
                retVal = true;
                break;

            default:
                retVal = false;
                break;
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The scroll row is saved on every pause so a later restore can return to it.
        super.onPause();

        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Fill in the track info dialog, or start fetching the track info for the
     * progress dialog.
     *
     * @param id
     * @param dialog
     */

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog, each row (heading, divider line and text) is shown only when its
        // field is non-empty; the title alone falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                // Set the title
                //
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackTitle != null) && (trackTitle.length() > 0) ?
                            trackTitle :
                            getString(R.string.track_has_no_title));
                }

                // Set or hide the artist
                //
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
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

                // Set or hide the album
                //
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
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

                // Set or hide the year
                //
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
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

                // Set or hide ShoutCast description
                //
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackShoutcast);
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

                // Set the description, and scroll to the saved position.
                //
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out and the
                        // saved offset can be reached.
                        final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
        } else if (id == 3) {
            // Chooses the lookup by item kind: a live stream gets a StreamInfoTask unless its uri
            // equals lastBadHtml, in which case the info dialog opens with an empty result; an
            // asset gets an AssetInfoTask; anything else a RemoteInfoTask. Each listener is built
            // with the activity and the item.
            if (pendingInfoItem != null) {
                if (pendingInfoItem.type.isLiveStream()) {
                    if (isNewHtml(pendingInfoItem.uri)) {
                        final AudioItem item = pendingInfoItem;
                        pendingInfoItem = item;
                        StreamInfoTask.ResultListener listener = new Audio604207_ResultCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfoDialog(pendingInfoItem, LoadResult.empty());
                    }
                } else {
                    final AudioItem item = pendingInfoItem;
                    pendingInfoItem = item;

                    TrackInfoListener listener = new Audio604207_TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        currentTask = task;
                        try {
                            AssetManager assetManager = getAssets();
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are opened relative to the playlist folder when one is set;
                            // folder "music" and uri "a.mp3" give "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                path = folder + '/' + path;
                            }
                            task.execute(new AssetFileDescriptor[]{assetManager.openFd(path)});
                        } catch (IOException ioe) {
                            // An asset that cannot be opened clears the lookup, and the dialog
                            // removal and toast are posted so they run after the current
                            // showDialog call has finished.
                            ioe.printStackTrace();
                            currentTask = null;
                            pendingInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio604207.this,
                                                getString(R.string.error_could_not_open_asset_file, item.uri),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (uiHandler != null) {
                // No item to look up: the progress dialog is removed and an error shown, again
                // deferred through the handler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio604207.this,
                                getString(R.string.error_could_not_find_selected_item), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the current modes, read preferences first as
        // elsewhere.
        MenuItem shuffleSubMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleSubMenu != null) {
            SubMenu subMenu = shuffleSubMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (playlistMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatSubMenu = menu.findItem(R.id.repeat_mode);
        if (repeatSubMenu != null) {
            SubMenu subMenu = repeatSubMenu.getSubMenu();
            if (subMenu != null) {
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
                MenuItem itemToCheck = subMenu.findItem(id);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    //
    // Permission request handler
    //

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request codes here are the RC_ constants passed when asking for the permission, and
        // the track index comes from pendingTrackIndex stored before the request.
        switch (requestCode) {
            case RC_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case RC_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case RC_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every code, including those handed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable lists are rechecked. Status EXPANDED requests a fresh expansion, SAVED
        // loads the saved file with the one-day limit, and other statuses leave the list as it is.
        super.onRestart();

        // Pick up a playlist that was expanded or saved while we were stopped.
        //
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604207_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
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

    /**
     * Flag that the instance is being retained across a configuration change.
     *
     * @return the superclass's retained object
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate, including the spelling of LastBad7Html. The
        // dialog's scroll offset is read from the live view only while the dialog is showing;
        // otherwise no offset is written.
        super.onSaveInstanceState(outState);

        // Save major pieces of retained state
        //
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerOn);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binds the player with a START intent and player type 0, guarded by bindRequested so a
        // bind still in flight is not repeated. The cache service is bound and the three receivers
        // registered. If the player has not connected yet, the final resync shows the idle state
        // until onServiceConnected repaints.
        super.onStart();

        // Bind to the audio service if not already bound or binding.
        //
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent(
                        "net.mivorio.dev528355.app520497.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra(
                        "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                        0);

                // This binds by creating the service, if it hasn't already been
                // created, but returns without waiting for the hookup.
                //
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Register our receivers with the LocalBroadcastManager.
        //
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                localBroadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        syncPlaybackUi();
    }

    @Override
    public void onStop() {
        // An expandable list is saved unless the manager is already saving or expanding it. Then
        // the sync task is cancelled, both services unbound, the receivers unregistered and the
        // cached views dropped, undoing onStart.
        super.onStop();

        // Save an expandable playlist unless the playlist manager is busy
        // with it.
        //
        if (playlistExpandable && !Audio604207_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        //
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (bindRequested || serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Remove our BroadcastReceiver listeners
        //
        if (stateReceiver != null) {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // The spinner is stopped on leaving; onRestart may start a new expansion.
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Reconciles the cache records of the playlist's items with the cached
     * files and the player state.
     */

    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Checks the cache records of the playlist's items against the files on disk and against
         * what the player is doing, off the main thread; activity must be set before execute. It
         * returns whether any record changed, and onPostExecute redraws the rows only then.
         */
        Audio604207 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            // Reads the activity's fields from the background thread. Without a player only the
            // downloaded flags are reconciled; with one, queued downloads are started and playing
            // states corrected as well.
            Playlist currentPlaylist = activity.playlist;
            boolean changedPlaylist = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheMusic = CacheSettings.isEnabled();
                boolean dlMusic = CacheSettings.isAutoDownloadEnabled();

                AudioService player = activity.playerService;
                if (player == null) {
                    // Only act on the cache records that match existing files.
                    //
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // If this task had been cancelled, stop doing this work
                        // immediately.
                        //
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String from = item.uri;

                            if (activity.cacheService.hasItem(from)) {
                                CacheItem foundItem = activity.cacheService.getItem(from);
                                boolean foundFileExists;
                                // Record says downloaded: if caching is off or the file is gone,
                                // the flag is cleared. Example: cacheMusic false makes the file
                                // count as missing, so setDownloaded(from, false) runs.
                                if (foundItem.downloaded) {
                                    if (cacheMusic) {
                                        foundFileExists = activity.isCachedFile(foundItem.fileName);
                                    } else {
                                        foundFileExists = false;
                                    }
                                    if (!foundFileExists) {
                                        activity.cacheService.setDownloaded(from, false);
                                        changedPlaylist = true;
                                    }
                                } else if (foundItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheMusic) {
                                        foundFileExists = activity.isCachedFile(foundItem.fileName);
                                    } else {
                                        foundFileExists = false;
                                    }
                                    if (foundFileExists) {
                                        activity.cacheService.setDownloaded(from, true);
                                    } else {
                                        activity.cacheService.setState(from, CacheItem.CacheState.NONE);
                                    }
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    boolean playingCurrentList = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentItem;
                    if (playingCurrentList) {
                        currentItem = player.getCurrentItem();
                    } else {
                        // With the service on another list, AudioItem.empty() is used as the
                        // current item; the updates at the end of the loop are skipped then
                        // anyway, since playingCurrentList is false.
                        currentItem = AudioItem.empty();
                    }
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // If this task had been cancelled, stop doing this work
                        // immediately.
                        //
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String from = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.cacheService.hasItem(from)) {
                                CacheItem foundItem = activity.cacheService.getItem(from);
                                boolean foundFileExists;
                                if (foundItem.downloaded) {
                                    if (cacheMusic) {
                                        foundFileExists = activity.isCachedFile(foundItem.fileName);
                                    } else {
                                        foundFileExists = false;
                                    }
                                    if (!foundFileExists) {
                                        activity.cacheService.setDownloaded(from, false);
                                        changedPlaylist = true;
                                    }
                                } else if (foundItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheMusic) {
                                        foundFileExists = activity.isCachedFile(foundItem.fileName);
                                    } else {
                                        foundFileExists = false;
                                    }
                                    if (foundFileExists) {
                                        activity.cacheService.setDownloaded(from, true);
                                    } else {
                                        activity.cacheService.setState(from, CacheItem.CacheState.NONE);
                                    }
                                    changedPlaylist = true;
                                }
                                CacheItem.CacheState foundState = foundItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading; this is not counted as a change.
                                if (dlMusic && foundState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.startDownload(item.uri);
                                        }
                                    }
                                } else if (foundState == CacheItem.CacheState.PLAYING ||
                                        foundState == CacheItem.CacheState.STREAMING) {
                                    // Any record still marked PLAYING or STREAMING that is not the
                                    // current item of this list is set to STOPPED.
                                    if (!playingCurrentList || !isCurrentItem) {
                                        activity.cacheService.setState(from, CacheItem.CacheState.STOPPED);
                                        changedPlaylist = true;
                                    }
                                }
                            }
                            // The current item's record is set to STREAMING, PLAYING or PAUSED
                            // from the player; this runs outside the hasItem check.
                            if (playingCurrentList && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setState(from, CacheItem.CacheState.STREAMING);
                                        changedPlaylist = true;
                                    } else {
                                        activity.cacheService.setState(from, CacheItem.CacheState.PLAYING);
                                        changedPlaylist = true;
                                    }
                                } else if (player.isPaused()) {
                                    activity.cacheService.setState(from, CacheItem.CacheState.PAUSED);
                                    changedPlaylist = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return Boolean.valueOf(changedPlaylist);
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object changedFlag) {
            // Runs on the main thread; a cancelled task does not redraw.
            Boolean changed = (Boolean) changedFlag;
            if (!isCancelled()) {
                if (changed.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; the one Toast is created on first use and its text
        // replaced on each call.
        if (message != null && message.length() > 0) {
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
     * Install the newly loaded playlist into our service, keeping the
     * service's current track where possible.
     *
     * @param newPlaylist The desired new playlist
     */

    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A service without a list simply receives the new one. If its list differs from the
        // current one and does not match the new one either, the service is left alone. Otherwise
        // the service's current track is located in the new list and made current there, the
        // playback state copied, and the list handed over.
        if (playerService != null && newPlaylist != null) {
            Playlist serverList = playerService.getPlaylist();
            if (serverList != null) {
                if (!serverList.isEqualTo(playlist)) {
                    if (!serverList.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's index is kept while it still points at the service's
                    // current item; otherwise that item is searched in the new list, by item and
                    // then by uri. Example: index 3 holds item Y but the service is playing X,
                    // which sits at 5 in the new list, so 5 becomes current.
                    int index = serverList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serverList.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem item = playerService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = playerService.getPlaybackState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.retryCount = 0;
        }
    }

    //
    // ----------------------------------------------------------------------
    // Local BroadcastReceiver classes
    // ----------------------------------------------------------------------
    //

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Called when the audio service broadcasts a change
         *
         * @param data The passed-in intent
         */

        @Override
        public void onReceive(Context context, Intent data) {
            // Broadcasts are ignored unless the service is on this list. STATE_CHANGED repaints
            // the controls for the new state and redraws the rows; the state extra must be a
            // PlaybackState name, since valueOf throws on anything else.
            AudioService.PlaybackState state;
            String action = data.getAction();
            if (!isCurrentPlaylistPlaying()) {
                // Ignore broadcasts about a different playlist.
                //
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                        data.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                data.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the pause button and a zero time before playback begins.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // A full resync reads duration and position and starts the one-second
                        // updates.
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Stopped clears the title unless it already says no_track; "Song A" becomes
                    // empty.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = data.getIntExtra(
                            "net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Get new message
                //
                String message = data.getStringExtra(
                        "net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text is blanked when the service is
                // stopped and the title does not already read no_track.
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    if (playerService != null &&
                            playerService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }
                setTrackTitle(message);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line; a missing message changes nothing.
                String errorMessage = data.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            String action = data.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                ;
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent data) {
            // serviceOnCurrentList is computed before playlist is replaced, since it compares the
            // service's list with the old one; a service with no list also counts. The repeat and
            // shuffle modes come from preferences and are stamped on the loaded list, so values
            // stored in the file do not override the saved choice.
            String action = data.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Keep the current repeat and shuffle settings on the new
                // playlist.
                //
                boolean serviceOnCurrentList = playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio604207_PlaylistManager.getCurrentPlaylist();
                // The new list goes to the service, the adapter, the icons and back to disk, and
                // is given to the service again if the service was on the old list; a paused
                // player restarts the blinking time.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    if (serviceOnCurrentList) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                    syncPlaybackUi();
                    if (playerService != null &&
                            isCurrentPlaylistPlaying() &&
                            playerService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as for PLAYLIST_LOADED but without saving, since expandPlaylist
                // asks the manager to save after expanding; the spinner stops even when no list
                // was returned.
                boolean serviceOnCurrentList = playerService != null
                        && (playerService.getPlaylist() == null
                        || playerService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio604207_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (serviceOnCurrentList) {
                        playerService.setPlaylist(playlist);
                        playerService.retryCount = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                ;
            } else if ("net.mivorio.dev528355.app520497.Audio604207.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, stopping the spinner.
                String errorString = data.getStringExtra(
                        "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    PlaylistStatus errorInfo = PlaylistStatus.valueOf(errorString);
                    switch (errorInfo) {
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
}
