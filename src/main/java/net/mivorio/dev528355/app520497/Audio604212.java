/*
 * An Android activity that lists the tracks of one playlist, drives the bound AudioService with
 * start intents and keeps its seek bar, time labels, title line and buttons in step with the
 * service's local broadcasts. In onCreate the playlist is either built straight from resource
 * arrays or requested from Audio604212_PlaylistManager, whose load and expand results reach
 * PlaylistManagerReceiver, which hands the playlist on through syncServicePlaylist and
 * refreshAdapter. Services are bound and receivers registered in onStart and released in onStop,
 * so audioService and audioCacheService can be null at any time and every use checks them. Shuffle
 * and repeat modes are stored in shared preferences and copied to both the activity's and the
 * service's playlist. The context menu chains permission requests into SetRingtoneService, shares
 * text, runs track info lookups behind dialogs 3 and 2, and sends download, preload and delete
 * requests to AudioCacheService.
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

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * receive those events directly.
 */
public class Audio604212 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of the activity shares one policy object; shouldShowAds asks it
     * whether ads may show.
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();
    /**
     * Read from the launching intent's AutoPlayTrack extra only on a fresh start, so a rotation
     * does not replay it; refreshAdapter or onServiceConnected consumes it and puts it back to -1.
     */
    private int autoPlayTrack = -1; // if >= 0 start playing this track in the expanded playlist
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeText;
    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no text comes from a
     * track or the service.
     */
    int trackIndex = -1;
    /**
     * Values 1, 2 and 3 pick ringtone, notification or alarm in requestStoragePermissionAndSet and
     * onRequestPermissionsResult; every end of the permission flow, whether granted, refused or
     * cancelled, puts this and pendingTrackPosition back to -1.
     */
    private int permissionRequestCode = -1; // Request code for current external storage permission request (if any)
    private int pendingTrackPosition = -1; // Position of the track in the playlist for a pending ringtone/sound assignment
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;  // The currently selected player type
    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * already showing instead of stacking toasts.
     */
    private Toast statusToast = null;
    /**
     * Set only by applyColors, and only when it is passed a background other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * activeColor and inactiveColor start with the same value; applyThemeColors recomputes both,
     * deriving inactiveColor from activeColor.
     */
    private int activeColor = -536870913;    // Color of the active controls
    private int inactiveColor = -536870913;  // Color of the inactive controls
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView totalTimeText;
    private TextView trackTitleText;
    /**
     * Null until audioServiceConnection connects, and set to null again in onDestroy; every use in
     * this class checks it first.
     */
    private AudioService audioService;
    /**
     * Set when cacheServiceConnection connects and cleared when it disconnects; while it is null,
     * cache actions fall back to start intents.
     */
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set to true as soon as bindService is called in onStart, not on connection, so onStop
     * unbinds even when the connection has not arrived yet.
     */
    private boolean cacheServiceBound;
    /**
     * Set when bindService has been called but the connection may not have arrived, so onStart
     * does not bind twice and onStop still unbinds.
     */
    private boolean bindRequested = false;
    /**
     * The four show flags below gate context menu entries and showShareMenu gates the share
     * action; all start true and nothing in this class clears them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Fetched in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered, from onStart to
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped on each tick of titleBlinker to alternate the elapsed time label between visible and
     * invisible.
     */
    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs on
     * the UI thread; showTrackInfo and the info lookup errors post dialog changes through it.
     */
    private final Handler handler = new Handler();
    /**
     * The running cache state check, started by cacheServiceConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Rotation of the default display as seen in onCreate.
     */
    private int displayRotation = -1;

    // Track information dialog
    String trackTitle;
    /**
     * These strings hold what dialog 2 shows; onSaveInstanceState stores each under its own key
     * and onCreate reads them back, so the dialog can be refilled after the activity is recreated.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is being looked up; non-null while dialog 3 is working, and saved as
     * GettingTrackInfo so a recreated activity can show it again.
     */
    AudioItem trackInfoItem;
    private View trackInfoView;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled; onPrepareDialog
     * leaves the dialog's fields alone while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied after the
     * views are laid out in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml: a uri equal to it counts as already known, so no new stream lookup runs.
     * Declared volatile so a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    // Manages the scrolling playlist pane
    protected RecyclerView recyclerView;
    /**
     * The list's layout manager, used to scroll to and read back the saved position.
     */
    protected LinearLayoutManager layoutManager;
    private String statusText;  // Status line text
    private boolean playlistExpandable; // Can the playlist be expanded from XML?
    private boolean needRefreshAction;   // Will we add a "refresh" action button?
    private boolean startProgressWhenReady; // Start showing refresh progress when action button is created?
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;    // Automatically start playing first track of playlist when loaded
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and stays null when needRefreshAction
     * is false; the expand and collapse helpers rely on that null check.
     */
    private MenuItem refreshMenuItem;

    /*
     * Show a circular "in progress" indicator in the action bar indicating that the refresh
     * action is working.
     */
    private void expandRefreshAction() {
        // When the options menu has not been created yet, the request is only remembered;
        // onCreateOptionsMenu calls this method again once refreshMenuItem exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /*
     * Show the normal refresh button in the action bar, not the circular "in progress" indicator.
     */
    private void collapseRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared on both branches so that a menu created after the collapse does not start the
        // spinner again.
        startProgressWhenReady = false;
    }

    /*
     * Update the seek bar, the time fields, the track title and the play/pause buttons
     * from the state of the audio service.
     */
    private void updatePlayerUi() {
        // Holds a position or duration in milliseconds; -1 from the service means unknown.
        int sp;

        // Looked up again on every call because onStop drops the reference; a layout without a
        // seek bar makes the whole method a no-op.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // Service progress is shown only while the service plays this activity's playlist;
        // otherwise every control is reset to zero and the title line reads no_track.
        if (audioService != null && isServicePlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The status line is replaced only when there is no title view yet, no status, or
                // the no_track placeholder, so a status such as an error message set by a
                // broadcast survives this refresh.
                if (trackTitleText == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setStatusText(audioService.getNowPlayingText());
                }
                sp = audioService.getCurrentPosition();
                // A position of -1 leaves the bar at 0 and the label at 0:00 rather than
                // formatting -1.
                if (sp != -1) {
                    seekBar.setProgress(sp);
                    setCurrentTimeText(TimeFormatter.format(sp));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                sp = audioService.getDuration();
                setTotalTimeText(sp != -1? TimeFormatter.format(sp) : "0:00");
                if (audioService.isPlaying()) {
                    // Starts the once-a-second polling loop only while playing; progressUpdater
                    // reposts itself and stops when playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A new listener replaces the old one on each refresh. Only user drags are acted on,
            // and the service seeks only while it plays this playlist, though the label follows
            // the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // No need to do anything
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // No need to do anything
                }
            });
            // Buttons follow the service's own playing flag; updatePlayPauseButtons adds the
            // playlist check again.
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(R.string.no_track));
            stopTitleBlink();
            // The list is redrawn so its rows reflect that nothing of this playlist is playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Polls the service every 1000 ms while it plays. Each run reposts itself only while isPlaying
     * is true, and does nothing once onStop clears seekBar or onDestroy clears audioService, which
     * ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int sp;
            // A position of -1 shows 0:00 in the label.
            if (audioService != null && seekBar != null) {
                sp = audioService.getCurrentPosition();
                if (sp != -1) {
                    seekBar.setProgress(sp);
                    setCurrentTimeText(TimeFormatter.format(sp));
                } else {
                    seekBar.setProgress(sp);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /*****************************************************************
     *
     * Persistence
     *
     ****************************************************************/
    /*
     * Save the playlist to persistent storage
     */
    private void savePlaylist() {
        // The playlist itself travels through the static Audio604212_PlaylistManager.setPlaylist
        // rather than the intent; only the action and the file name go in the extras, so
        // setPlaylist must run before startService.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.action.SAVE", null, this, Audio604212_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604212_playlist.json");
        Audio604212_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /*
     * Stop blinking the elapsed time display and show it.
     */
    private void stopTitleBlink() {
        // The blinker may have left the label invisible halfway through a blink, so it is made
        // visible explicitly after stopping.
        if (titleBlinker != null && currentTimeText != null) {
            titleBlinker.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /*
     * Build the "Listening to ..." message for sharing now playing information with other apps
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title Song, artist A, empty album, year 1999 gives Song (A, 1999); with a
        // cacheable item the uri follows after a space. With no title the uri alone is used, and
        // with neither the listening_to text is formatted around an empty string.
        String albumInfo = "";
        String artistInfo = "";
        String yearInfo = "";
        String trackText = "";

        if (item != null &&
                item.title != null && item.title.length() > 0) {
            trackText = item.title;
            artistInfo = item.artist;
            albumInfo = item.album;
            yearInfo = item.year;
            // The parenthesis is added only when at least one of artist, album or year has text.
            if (artistInfo != null && artistInfo.length() > 0 ||
                    albumInfo != null && albumInfo.length() > 0 ||
                    yearInfo != null && yearInfo.length() > 0) {
                trackText += " (";
                // No artist: album then year, or the year alone.
                if (artistInfo == null || artistInfo.length() == 0) {
                    if (albumInfo != null && albumInfo.length() > 0) {
                        trackText += albumInfo;
                        if (yearInfo != null && yearInfo.length() > 0) {
                            trackText += ", " + yearInfo;
                        }
                    } else if (yearInfo != null && yearInfo.length() > 0) {
                        trackText += yearInfo;
                    }
                } else if (albumInfo == null || albumInfo.length() == 0) {
                    trackText += artistInfo;
                    if (yearInfo != null && yearInfo.length() > 0) {
                        trackText += ", " + yearInfo;
                    }
                } else {
                    trackText += artistInfo;
                    if (albumInfo != null && albumInfo.length() > 0) {
                        trackText += ", " + albumInfo;
                    }
                    if (yearInfo != null && yearInfo.length() > 0) {
                        trackText += ", " + yearInfo;
                    }
                }
                trackText += ")";
            }
            // Cacheable items get their uri appended so the receiving app gets a way to reach the
            // track.
            if (item.isCacheable()) {
                if (trackText.length() > 0) {
                    trackText += " ";
                }
                trackText += item.uri;
            }
        } else if (item != null &&
                item.uri != null && item.uri.length() > 0) {
            trackText = item.uri;
        }
        return getString(R.string.listening_to, trackText);
    }

    /*
     * Load the persisted playlist manager state
     */
    private void loadPlaylist(long maxAge) {
        // maxAge goes to the manager in milliseconds; callers pass 86400000, which is 24 × 60 × 60
        // × 1000, one day, or 0.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.action.LOAD", null, this, Audio604212_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604212_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument; back or a
        // touch outside goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** Drops a built info dialog, so that showDialog(2) builds it with the new labels. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Lookup state is cleared at once, before the posted work runs, so a cancel of dialog 3 in
        // between finds no task to cancel.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Posted to the main-thread handler because lookup callbacks may arrive while dialogs
            // are being prepared; the progress dialog 3 is removed and the info dialog 2 shown in
            // one step.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast = "";
                    // Compared by reference with LoadResult.empty(), the value passed when no
                    // stream lookup runs.
                    if (result != null && result != LoadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title Station with stream song Live Set gives Station, a
                        // blank line, then Live Set; an empty song title leaves just the item
                        // title.
                        trackTitle = result.getSongTitle().length() > 0 ? (item.title + lineSeparator + lineSeparator + result.getSongTitle()) : item.title;
                        // A non-zero online field picks the online string; the listener counts and
                        // bitrate follow, each on its own line.
                        shoutcast = getString(result.online !=0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackTitle = item.title;
                    }
                    trackShoutcast = shoutcast;
                    // Artist, album and year are blanked for these results, so onPrepareDialog
                    // hides those three sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // New content always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) reuses a dialog already built; onPrepareDialog fills its
                    // fields on every show.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /*
     * Show the on/off state of the shuffle mode by changing the color of the shuffle button
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int c;
        // SEQUENTIAL resets the icon and uses the inactive color, SHUFFLE keeps the current icon
        // and uses the active color, and any other value resets the icon, uses the inactive color
        // and returns early.
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                c = inactiveColor;
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            case SHUFFLE:
                c = activeColor;
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        iv.setColorFilter(c, PorterDuff.Mode.SRC_IN);
    }

    /*
     * Set the playlist and service shuffle modes
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist servicePlaylist = null;

        // Set the playlist modes
        if (playlist != null) {
            // The same mode is written to the activity's playlist and to the service's playlist,
            // since the two may be different objects.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the service playlist modes
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when the activity has no playlist or
                // hasSameOrder reports the two orders differ.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        // Stored by enum name under PLAYLIST_MODE; getSavedShuffleMode reads it back with valueOf,
        // which throws IllegalArgumentException for an unknown name, so renaming a constant breaks
        // restoring it.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /*
     * Show the repeat mode by changing the image and color of the repeat button
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the repeat icon and differ
        // only by color.
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv == null) {
            return;
        }
        switch (mode) {
            case ONE_TRACK:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /*
     * Set the repeat mode for the playlist and service
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            // The service takes the mode through its own setter while the playlist field is
            // written directly; both are needed because the two lists may be separate objects.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under REPEAT_MODE and read back with valueOf in
                // getSavedRepeatMode.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /*
     * Switch between the Play and Pause buttons, one of which is always enabled while
     * the other is disabled.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing and the service plays this activity's playlist; in every
        // other case Play shows, so exactly one of the two is visible.
        boolean inPlaylist = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            // Looked up lazily, so a call before onCreate has wired the buttons still finds them.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (inPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (inPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /*
     * Check if the HTML associated with an AudioItem is valid or not.
     */
    private boolean isNewHtml(String html) {
        // Null counts as not new; otherwise any uri other than lastBadHtml is new, including when
        // lastBadHtml is null.
        return html != null && !html.equals(lastBadHtml);
    }

    /*
     * Hand a playlist to the service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. With no service playlist, or one equal
        // to the activity's, the new list goes straight to the service; a service playing some
        // unrelated playlist keeps it and the method returns without handing over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while both lists are in the same order
                    // and it still points at the item the service is playing. Otherwise that item
                    // is looked up in newPlaylist, first with indexOf and then by uri. Example: the
                    // service holds index 4, but its current item is at index 2 of newPlaylist, so
                    // newPlaylist's current index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
                    // index is recomputed when it is -1, when the two lists differ in order, or
                    // when the service's item at that index is not the one it is playing.
                    if (index == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                // Falls back to matching by uri when indexOf finds no equal item.
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            // With no current item, -1 fails isValidIndex below and the new list
                            // keeps its own index.
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new list reflects whether it is
                // playing or paused.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            // Fresh list, so the service's retry counter starts again from zero.
            audioService.retryCount = 0;
        }
    }

    /*****************************************************************
     *
     * Events and other inheritable lifecycle stuff
     *
     ****************************************************************/
    /*
     * Save the item to which a ringtone/sound was to be assigned and start requesting all
     * required runtime permissions.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position) {
        // Stored before any dialog or request, since the answer arrives later in a listener,
        // onRequestPermissionsResult or onActivityResult. Example: code 2 and position 5 with the
        // permission already held calls setTrackAsSound(5, TYPE_NOTIFICATION) right away.
        permissionRequestCode = requestCode;
        pendingTrackPosition = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the explanation dialog comes first and its
            // OK button issues the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the argument, which the field still
                                // holds when the button is pressed.
                                ActivityCompat.requestPermissions(Audio604212.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clearing on refusal stops a later grant from acting on a stale
                                // position.
                                permissionRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(msg, okListener, cancelListener);
                return;
            } else {
                // The answer arrives in onRequestPermissionsResult under this same request code.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                return;
            }
        }

        // Reached only when the permission is already held; the sound is set at once.
        switch(permissionRequestCode) {
            case 1:
                setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Reset so no later callback acts on this request again.
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /*
     * Display a toast for user feedback
     */
    private void showToast(String msg) {
        // Empty or null messages are ignored.
        if (msg != null && msg.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(msg);
                statusToast.show();
            }
        }
    }

    /*
     * Set the total time field
     */
    private void setTotalTimeText(String display) {
        // Lazy lookup; onStop does not drop this reference, so it is found once.
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(display);
        }
    }

    /*
     * Save the item to which a ringtone/sound was to be assigned and request the
     * WRITE_SETTINGS permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Used when Settings.System.canWrite is false; WRITE_SETTINGS is granted on a system
        // settings screen rather than by a runtime dialog, and onActivityResult carries on when it
        // returns.
        permissionRequestCode = requestCode;
        pendingTrackPosition = position;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri picks which app's toggle the settings screen shows.
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        // Request code 50 is what onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(msg, okListener, cancelListener);
    }

    /*
     * Set the current time field
     */
    private void setCurrentTimeText(String display) {
        // Lazy lookup, done again after the reference is lost.
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(display);
        }
    }

    /*
     * Set the track title / status line
     */
    private void setStatusText(String text) {
        // The text is kept even when the view is missing, because updatePlayerUi and the receivers
        // compare statusText with the no_track placeholder.
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /*
     * Apply the color theme
     */
    private void applyThemeColors(int primaryColor) {
        int themeId;

        // -1 means use the toolbar theme's foreground color; if that theme cannot be resolved
        // activeColor keeps its previous value.
        if (primaryColor == -1) {
            themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = primaryColor;
            }
        } else {
            activeColor = primaryColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme provides a secondary text
        // color derived from it.
        inactiveColor = activeColor;
        themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color; the
        // shuffle and repeat indicators start inactive until updateModeIndicators colors them by
        // mode.
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

        iv = (ImageView)findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView)findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /*
     * Assign the track at the given position as ringtone, notification or alarm sound
     */
    private void setTrackAsSound(int position, int type) {
        // Checks run in order and each failure shows a long toast and returns: storage mounted,
        // playlist present, valid item, not a live stream, and for ringtones a phone radio.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        } else {
            item = null;
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds are allowed without telephony; only ringtones need a
        // phone.
        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The item, the playlist's folder and the sound type go to SetRingtoneService, which
        // reports back through the broadcasts SetRingtoneReceiver listens for.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /*
     * Name of the sound type for user messages
     */
    private String getSoundTypeName(int type) {
        int resId;
        // Callers pass only the three RingtoneManager types; anything else throws
        // IllegalArgumentException.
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /*
     * Start playing the track at the given position
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current index moves even when playback cannot start below, so the list's
            // selection still follows the tap.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing starts without an adapter item at that position or a service object.
        if (adapter != null && adapter.getItem(position) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Auto-play is switched off so the service plays only this explicit request.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropped so the next setStatusText looks the view up again.
            trackTitleText = null;
            // After onServiceDisconnected audioService can still be set while serviceBound is
            // false; binding again with the same intent lets onServiceConnected refresh the UI, so
            // the refresh here is skipped.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private static String getEventName() {
        // Returns audio_event: the literal lowercased plus a suffix.
        return "Audio".toLowerCase() + "_event";
    }

    /*
     * Expand the playlist in the playlist manager service
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604212_PlaylistManager.class);
        // The expander carries only id, modes and name; the manager fills the tracks from the four
        // parallel resource arrays named in the extras.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio604212/playlist_119";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        // As in savePlaylist, the playlist goes through the static setter before startService.
        Audio604212_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604212_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604212_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604212_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604212_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604212_playlist.json");
        // The manager saves the result itself, so PLAYLIST_EXPANDED handling does not call
        // savePlaylist.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        expandRefreshAction();
    }

    /*
     * Show the current playlist in the list and start a pending automatic playback
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604212));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the scroll position saved by saveListPosition.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds before ||, so auto-play starts when the service is stopped, or paused
                // on another playlist. Example: paused on this same playlist gives false, so a
                // paused track is not restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is consumed even when playback did not start.
                autoPlayTrack = -1;
            } else {
                // Without a pending request nothing more happens and autoPlayPending is left as
                // is.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise the request waits for a
            // later call such as onServiceConnected.
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // A named file separate from getPreferences, which holds the list position.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // getSavedRepeatMode supplies OFF when nothing is stored, so the playlist, service and OFF
        // fallbacks apply only when no preferences object is returned.
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // As with repeat mode, the stored value, or SEQUENTIAL when none is stored, wins whenever
        // preferences exist.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAudioPreferences();
        // Throws IllegalArgumentException if the stored string is not a RepeatMode constant name.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /*
     * Scroll the list to the saved position
     */
    private void restoreListPosition() {
        // Activity-private preferences; position 0 when nothing was saved yet.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /*
     * Save the list position and the player state
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 when no row is fully visible, such as an empty list, and is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // The player state is stored by enum name next to the current index.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updateModeIndicators() {
        // Both indicators follow the stored modes, which is also what the options menu checks.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private boolean isServicePlayingPlaylist() {
        // Compares by isSameAs, not by reference, so a service copy of the same playlist counts;
        // most UI branches depend on this answer.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M the permission is granted at install, so true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; only an explicit PHONE_TYPE_NONE
        // counts as none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED passes; read-only or removed storage fails.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected final void applyColors(int backgroundColor, int primaryColor) {

        // -1 leaves the controls' background unchanged; the primary color always goes to
        // applyThemeColors, where -1 means the theme's color.
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id passed to menu.add encodes the action and the item id encodes the playlist
        // position; onContextItemSelected reads both back.
        if (playlist == null ||
                !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the position holds an item.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Hidden without a phone radio, matching the check in setTrackAsSound.
        if (showRingtoneOption && hasPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (showNotificationOption) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (showAlarmOption) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (showShareOption) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio604212_activity_title);
        // Each play request is logged under the Audio category.
        Analytics.logEvent("Audio", "Play", "Audio604212");
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604212_activity_title);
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
    protected final boolean shouldShowAds() {
        // Asks the shared static policy with the key none.
        boolean showAds = adGate.isAllowed(this, "none");
        return showAds;
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Reloads the banner into the same container used in onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 matches the request code used when opening the write settings screen; the result code
        // is not consulted, the permission is checked directly.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackPosition != -1) {
                    // Permission now held: continue the chain into the storage permission for the
                    // stored request.
                    requestStoragePermissionAndSet(permissionRequestCode, pendingTrackPosition);
                }
            } else {
                // Still not allowed: drop the pending request.
                permissionRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        // Super runs for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        // A null view is ignored.
        if (v == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The play button always hands this activity's playlist to the service, so it
                    // replaces whatever the service held.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the playlist's current index, or 0 without a playlist.
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio604212_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604212");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // Toggles between the two shuffle modes and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the playlist position; -1 means the item was not added by
        // onCreateItemContextMenu and goes to super.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            // Only sets the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the lookup.
            case 6: {// Show track information
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(position);
                    if (pli != null) {
                        trackInfoItem = pli;
                        showDialog(3);
                    }
                }
                break;
            }
            // Write settings permission comes first, then the storage permission; each step stores
            // the code and position so the chain can resume.
            case 1: {// Set as ringtone
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {// Set as notification sound
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {// Set as alarm sound
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {// Share the selected track
                if (showShareOption) {
                    Intent shareIntent = null;
                    int errorMessage = 0;
                    if (playlist != null) {
                        AudioItem pli;

                        // getItem's result is checked against null before building text.
                        pli = playlist.getItem(position);
                        if (pli != null) {
                            String trackText = buildNowPlayingText(pli);
                            // Falls back to a generic label when no text was built.
                            if (trackText.length() == 0) {
                                trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                        } else {
                            errorMessage = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorMessage = R.string.error_no_playlist;
                    }
                    // Either the share chooser opens or a long toast explains what was missing.
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    } else {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download first, then play. The cache service receives a PendingIntent that starts
            // AudioService's play action for this position, carrying playlist id, manager prefix,
            // title and a nested PendingIntent that reloads the saved playlist.
            case 11: {// Download the track and play it when it is ready
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(position);
                    if (pli != null && pli.isCacheable() && !pli.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes, since
                        // PendingIntents differing only in extras would otherwise match and
                        // overwrite one another.
                        int intentCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = pli.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604212_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604212_PlaylistManager.createLoadIntent(this, "Audio604212_playlist.json");
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, intentCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // A bound service is called directly; otherwise the same request goes
                            // out as a start intent with the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(pli.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", pli.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getString(R.string.Audio604212_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604212");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            case 12: {// Cache/preload track to local storage
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(position);
                    // Only cacheable, non-live items are preloaded, as with downloads.
                    if (pli != null && pli.isCacheable() && !pli.type.isLiveStream()) {
                        Intent intent;

                        if (audioCacheService != null) {
                            audioCacheService.preload(pli.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", pli.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound service; there is no start-intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem pli = playlist.getItem(position);
                    if (pli != null) {
                        audioCacheService.cancelDownload(pli.uri);
                    }
                }
                break;
            }
            case 14:
            // Both groups play the track, exactly as a tap on the row does.
            case 15: {// Play the track
                playTrack(position);
                getEventName();
                getString(R.string.Audio604212_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604212");
                break;
            }
            case 16: {// Pause the track
                // Pause and stop apply only to the track the service is currently playing from
                // this playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {// Stop the track
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {// Rewind the track to its start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the service's current track, playback seeks to 0 and the cached position
                    // is reset; for any other track only the stored position is reset, which needs
                    // the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPlayPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPlayPosition(playlist.getUri(position), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something was reset.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {// Delete a cached track from local storage
                if (playlist != null) {
                    AudioItem pli = playlist.getItem(position);
                    if (pli != null) {
                        Intent intent;
                        // Direct call when bound, otherwise a DELETE start intent for the same
                        // uri.
                        if (audioCacheService != null) {
                            audioCacheService.delete(pli.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", pli.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // True tells the framework the selection was handled; unhandled groups already returned
        // super's answer.
        return true;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Needed before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604212_activity_title);

        // If media controls are hidden by declaring them to be in a ViewStub, then
        // inflate and show them here.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // When the layout declares the controls as a ViewStub, they are inflated here so the
        // lookups below find them.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout's root keeps its id instead of having it replaced.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // Hide the empty viewStub
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control that exists gets this activity as its listener; missing ones are skipped.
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
        ImageButton ib = (ImageButton) findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // Set up the recycler view for the playlist
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's size, so the RecyclerView can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state
        boolean showingInfo = false;
        // Keys here must match those written in onSaveInstanceState.
        if (savedState != null) {
            showingInfo = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Same key as in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            // A lookup that was running counts as showing info, which changes the max age passed
            // to loadPlaylist below.
            if (trackInfoItem != null) {
                showingInfo = true;
            }
            trackTitle = savedState.getString("TrackInfoTitle");
            trackAlbum = savedState.getString("TrackInfoAlbum");
            trackArtist = savedState.getString("TrackInfoArtist");
            trackYear = savedState.getString("TrackInfoYear");
            trackShoutcast = savedState.getString("TrackInfoShoutcast");
            trackDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // setStatusText also finds and fills the title view.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        // Get initial information from intent
        Intent initialIntent = getIntent();
        // Only a fresh start reads the intent, so recreation does not replay the auto-play
        // request.
        if (initialIntent != null && savedState == null) {
            autoPlayTrack = initialIntent.getIntExtra("AutoPlayTrack", -1);
            initialIntent.getBooleanExtra("fromNotification", false);
        }

        // Initialize the playlist adapter
        autoPlayPending = false;
        // When the playlist manager is already running, the playlist arrives later through
        // PlaylistManagerReceiver; here only the flags are set and the playlist it holds is shown.
        if (!Audio604212_PlaylistManager.isRunning(this)) {
            // Decides whether the playlist must be expanded through the manager or can be built
            // straight from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604212_track_types, R.array.Audio604212_track_files);
            if (playlistExpandable) {
                // Check if the expanded playlist has been persisted (maximum age of one day)
                needRefreshAction = true;
                // Passes 0 instead of one day when an info dialog was showing or being fetched;
                // the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist(!showingTrackInfo && !showingInfo ? 86400000L : 0L);
            } else {
                // Build the playlist from XML PLAYLIST declaration
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio604212/playlist_119";
                // Fills the expander from the same four resource arrays that expandPlaylist names.
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio604212_track_files,
                        R.array.Audio604212_track_titles, R.array.Audio604212_track_descriptions,
                        R.array.Audio604212_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.name = getClass().getName();
                playlist = tracksBuilder.build();
                // No broadcast will follow for this path, so the list is filled at once.
                refreshAdapter();
            }
        } else {
            // After recreation these flags come from the bundle instead.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604212_track_types, R.array.Audio604212_track_files);
                needRefreshAction = playlistExpandable;
            }
            // May be null while the manager is still working; the receiver fills the list later.
            playlist = Audio604212_PlaylistManager.getPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
            // Starts the spinner again after recreation when an expand is in progress.
            if (Audio604212_PlaylistManager.isExpanding(this)) {
                // Expanding now; show progress indicator in action bar
                expandRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start the first background ad load
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // Kept as a rotation constant from Display.getRotation.
        if (d != null) {
            displayRotation = d.getRotation();
        }
        // -1 takes the color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the info dialog and id 3 the progress dialog; other ids go to super.
        Dialog dialog = null;

        switch (id) {
            case 2:
                // Kept so onPrepareDialog and onSaveInstanceState can reach the inflated fields.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both end the showing state, so recreation does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next showDialog(3)
                // builds it again; without a task nothing happens.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with its own icon, or removed when
        // showShareMenu is false.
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

        // The refresh item exists only for expandable playlists; its reference lets the spinner
        // start and stop later.
        if (needRefreshAction) {
            // Save reference to refresh menu item since it may be animated later
            refreshMenuItem = menu.findItem(R.id.refresh);
            // An expand that started before the menu existed now shows its spinner.
            if (startProgressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflater and menu to MivorioActivity's createOptionsMenu for the rest of the
        // menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // Any running lookup is cancelled so its callback does not post work for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        // Cleared so pending progressUpdater runs and late callbacks find no service and stop.
        audioService = null;

        // The blink timer is stopped so it no longer toggles a dead view.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }


    //
    // Activity lifecycle/event handling
    //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Shuffle options, and repeat options without a playlist, return false so super sees them
        // too.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share: {
                // The service's now-playing text is preferred when it is prepared, with the uri
                // appended for a cacheable item; otherwise the playlist's current item is
                // described, and a generic label is the last resort.
                String trackText = "";
                Intent shareIntent;

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isCacheable()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackText.length() == 0) {
                    trackText = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }

                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
                startActivity(shareIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshAdapter scrolls back to it when the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604212_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604212");
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Still returns false after changing the mode.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
                // Repeat options need a playlist; without one they go to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves position and player state every time the activity leaves the foreground.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showDialog, so each show reflects the current fields.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info is meant to be shown and the view was inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title text.
                titleText.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
            }
            View counterPartLabel;  // The heading of the field, which may need to be hidden
            View counterPartLine; // The line above the heading/text views that separates data elements visually, which may need to be hidden
            TextView textView;
            // Each of the five sections, artist, album, year, shoutcast and description, shows its
            // heading, separator and text only when its value is non-empty, and hides all three
            // otherwise.
            counterPartLabel = trackInfoView.findViewById(R.id.artist_heading);
            counterPartLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackArtist != null && trackArtist.length() > 0) {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.VISIBLE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.GONE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            counterPartLabel = trackInfoView.findViewById(R.id.album_heading);
            counterPartLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackAlbum != null && trackAlbum.length() > 0) {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.VISIBLE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.GONE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            counterPartLabel = trackInfoView.findViewById(R.id.year_heading);
            counterPartLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackYear != null && trackYear.length() > 0) {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.VISIBLE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.GONE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            counterPartLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            counterPartLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackShoutcast != null && trackShoutcast.length() > 0) {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.VISIBLE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.GONE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            counterPartLabel = trackInfoView.findViewById(R.id.description_heading);
            counterPartLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackDescription != null && trackDescription.length() > 0) {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.VISIBLE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackDescription);
                    textView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView;
                    scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog's views are laid out; it is
                        // only restored when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (counterPartLabel != null) {
                    counterPartLabel.setVisibility(View.GONE);
                }
                if (counterPartLine != null) {
                    counterPartLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Starts the lookup for the stored item: StreamInfoTask for live streams,
            // AssetInfoTask for assets and RemoteInfoTask otherwise; the callbacks get the
            // activity and the item.
            final AudioItem pli = trackInfoItem;
            if (pli != null) {
                if (pli.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the network lookup and shows the dialog
                    // with an empty result.
                    if (isNewHtml(pli.uri)) {
                        trackInfoItem = pli;
                        StreamInfoTask.ResultListener callback = new Audio604212_TrackInfoResultListener(this, pli);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{pli.uri});
                    } else {
                        showTrackInfo(pli, LoadResult.empty());
                    }
                } else {
                    trackInfoItem = pli;
                    TrackInfoListener assetCallback = new Audio604212_TrackInfoReadyListener(this, pli);
                    if (pli.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(assetCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetFileName = pli.uri;
                            String playlistDir = playlist != null ? playlist.folder : null;
                            // Asset paths are prefixed with the playlist's folder when it has one.
                            // Example: folder tracks and uri a.mp3 open tracks/a.mp3.
                            if (playlistDir != null && !"".equals(playlistDir)) {
                                assetFileName = playlistDir + "/" +  assetFileName;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(assetFileName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            this.trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Posted so the dialog is removed after preparation returns rather
                                // than during it.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Audio604212.this, getString(R.string.no_information_for_selected_track_message, pli.title), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(assetCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{pli.uri});
                    }
                }
            } else {
                // Without an item there is nothing to look up; the dialog is removed and a toast
                // shown.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio604212.this, R.string.problem_getting_info_selected_track_message, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int id;

        // Checks the submenu entry matching the stored shuffle mode; anything other than
        // SEQUENTIAL checks shuffle_mode_on.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffle = getShuffleMode();
                int subMenuItemId;

                subMenuItemId = (shuffle == Playlist.ShuffleMode.SEQUENTIAL)? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();

                // Repeat defaults to the off entry and switches to all or single for those modes.
                id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestStoragePermissionAndSet; other codes go to super.
        switch(requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write external storage permission granted
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // Only a granted first result sets the sound; refusal simply ends the request.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write external storage permission granted
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Write external storage permission granted
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including those passed to super.
        permissionRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists depend on the manager's status.
        if (playlistExpandable) {
            AdManager.refresh();
            // See if expand has completed (if it was started) while the activity was stopped
            PlaylistStatus ps = Audio604212_PlaylistManager.getStatus(this);
            // EXPANDED starts expandPlaylist again and SAVED reloads the saved list with the
            // one-day limit.
            if (ps == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ps == PlaylistStatus.SAVED) {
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

    //
    // State preservation
    //
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    //
    // Save track info dialog state
    //
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Keys must match those read in onCreate.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            // Saved only while a lookup runs, so onCreate can treat the info as showing.
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view, so it is current at save time.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        // Binding here and unbinding in onStop keeps the service connection tied to the visible
        // lifetime.
        super.onStart();

        // Player type is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if it isn't already
        if (!serviceBound && !bindRequested) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START",
                    null, this, AudioService.class);

            // Binding uses the START action with player type 0.
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // Connecting to the cache service starts a CacheSyncTask in cacheServiceConnection.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Register internal receivers
        if (audioServiceReceiver == null) {
            // Player state, position, now-playing text, track change and error broadcasts from the
            // service all go to AudioServiceReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            // Ringtone success and error broadcasts go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Load, not-loaded, save, expand and error broadcasts from the manager go to
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the service connects this shows the no-track state; onServiceConnected refreshes
        // it.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved on stop unless the manager is still working.
        if (playlistExpandable && !Audio604212_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        // The cache check is cancelled because the cache service is unbound next.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            // Unbinding follows the flag set at bind time, not the connection.
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unbind from the audio service if it was bound
        if (bindRequested || serviceBound) {
            // Unbinds even when only a bind was requested, since bindService already registered
            // the connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unregister receivers
        if (audioServiceReceiver != null) {
            // Each receiver is unregistered and its field cleared, so onStart registers a fresh
            // one.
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

        // Give up references to views
        trackTitleText = null;
        // View references are dropped; updatePlayerUi and the setters look them up again.
        seekBar = null;

        // Stops the spinner and clears any pending start.
        collapseRefreshAction();
    }

    //
    // Nested classes
    //

    /*
     * Brings the cache states of the playlist's tracks in line with the stored files
     * and the state of the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Set by cacheServiceConnection before execute; every step reads the activity's playlist
         * and services through it.
         */
        Audio604212 activity;

        @Override
        protected final Object doInBackground(Object[] o) {
            // Checks each playlist item against the cache service on a background thread and
            // returns whether any cache state changed, so onPostExecute knows whether to redraw.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            boolean cachingEnabled;
            boolean preloadingEnabled;

            if (currentPlaylist == null || activity.audioCacheService == null) {
                // Returns a boxed Boolean; onPostExecute casts the result back to Boolean.
                return changed;
            }

            // Both settings are read once per run.
            cachingEnabled = CacheSettings.isEnabled();
            preloadingEnabled = CacheSettings.isAutoDownloadEnabled();
            AudioService player = activity.audioService;
            if (player != null) {
                boolean servicePlaylist = currentPlaylist.isSameAs(player.getPlaylist());
                // When the service plays another playlist, an empty item is used so no track
                // matches as current.
                AudioItem currentItem = servicePlaylist ? player.getCurrentItem() : AudioItem.empty();
                int numItems = currentPlaylist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem pli = currentPlaylist.getItem(i);
                    if (pli == null) {
                        continue;
                    }

                    String fileName = pli.uri;
                    boolean isCurrentItem = pli.matches(currentItem);
                    // Items the cache service does not know still get the playing-state update
                    // below.
                    if (activity.audioCacheService.contains(fileName)) {
                        CacheItem item = activity.audioCacheService.getItem(fileName);
                        // A stored item whose file is gone, or any stored item while caching is
                        // off, loses its stored flag.
                        if (item.downloaded) {
                            // Clear the stored flag if the cached file is gone or caching is off

                            if (cachingEnabled) {
                                boolean isServerfileExists = activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(item.fileName)).exists();

                                if (!isServerfileExists) {
                                    activity.audioCacheService.setStored(fileName, false);
                                    changed = true;
                                }
                            } else {
                                activity.audioCacheService.setStored(fileName, false);
                                changed = true;
                            }
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            // Mark a downloaded item as stored if its file exists, otherwise reset its state

                            if (cachingEnabled) {
                                boolean isServerfileExists = activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(item.fileName)).exists();
                                if (isServerfileExists) {
                                    activity.audioCacheService.setStored(fileName, true);
                                } else {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }
                            } else {
                                activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }

                        // Uses the state on the item object read above.
                        CacheItem.CacheState cacheItemState = item.state;
                        // Queued items start preloading only when automatic downloading is on and
                        // they are cacheable and not live.
                        if (preloadingEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
                            // Start preloading a queued item

                            if (pli.isCacheable() && !pli.type.isLiveStream()) {
                                activity.audioCacheService.preload(pli.uri);
                            }
                        } else if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {

                            // If this is not the currently-playing track, reset a state of PLAYING
                            // or STREAMING.

                            if (!servicePlaylist || !isCurrentItem) {
                                activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The service's current track gets STREAMING, PLAYING or PAUSED from the
                    // player; in any other state the item is skipped without marking a change.
                    if (servicePlaylist &&
                            isCurrentItem) {
                        if (player.isPlaying()) {
                            if (player.isStreaming()) {
                                activity.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                            } else {
                                activity.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                            }
                        } else if (player.isPaused()) {
                            activity.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                        } else {
                            continue;
                        }
                        changed = true;
                    }
                }
            } else {
                // Without a player only the stored-file checks run; no playing states are touched.
                int numItems = currentPlaylist.size();
                for (int i = 0; i < numItems; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem pli = currentPlaylist.getItem(i);
                    if (pli == null) {
                        continue;
                    }

                    String fileName = pli.uri;
                    if (activity.audioCacheService.contains(fileName)) {
                        CacheItem item = activity.audioCacheService.getItem(fileName);
                        if (item.downloaded) {
                            // Clear the stored flag if the cached file is gone or caching is off

                            if (cachingEnabled) {
                                boolean isServerfileExists = activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(item.fileName)).exists();

                                if (isServerfileExists) {
                                    // An existing file leaves the item untouched and skips marking
                                    // a change.
                                    continue;
                                } else {
                                    activity.audioCacheService.setStored(fileName, false);
                                }
                            } else {
                                activity.audioCacheService.setStored(fileName, false);
                            }
                            changed = true;
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            // Mark a downloaded item as stored if its file exists, otherwise reset its state

                            if (cachingEnabled) {
                                boolean isServerfileExists = activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getCachePath(item.fileName)).exists();
                                if (isServerfileExists) {
                                    activity.audioCacheService.setStored(fileName, true);
                                } else {
                                    activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                }
                            } else {
                                activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the list is redrawn only when the run was not cancelled and
            // something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                // Update the UI to reflect the new cache states
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /*
     * Responds to broadcasts from the service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored while the service plays a different playlist, or no
            // service is connected.
            String action = intent.getAction();
            String stringExtra;
            AudioService.PlaybackState playbackState;
            int sp;

            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                stringExtra = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws on null
                // or any other string.
                playbackState = AudioService.PlaybackState.valueOf(stringExtra);
                switch (playbackState) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // The pause button shows already while preparing, and the position resets to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // A paused player makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A stopped player clears the status line unless it already shows the
                        // no_track placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    default:
                        break;
                }

                // Update the display of the expanded playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the seek bar and the label; 0 when the extra is
                    // missing.
                    sp = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(sp);
                    setCurrentTimeText(TimeFormatter.format(sp));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                stringExtra = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; while the service is stopped and the
                // status is not the placeholder, the line is blanked instead.
                if (stringExtra == null || stringExtra.length() == 0) {
                    stringExtra = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))))
                {
                    stringExtra = "";
                }
                setStatusText(stringExtra);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                stringExtra = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // Error text replaces the status line when present.
                if (stringExtra != null) {
                    setStatusText(stringExtra);
                }
            }
        }
    }

    /*
     * Responds to ringtone/sound assignment broadcasts from the SetRingtoneService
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

    /*
     * Responds to persistent storage playlist information broadcasts from the PlaylistManagerService
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            PlaylistStatus ps;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            Playlist savedPlaylist;
            boolean servicePlaying;

            // servicePlaying is computed before playlist is replaced, so it compares against the
            // previous playlist; it is true when the service has no playlist or already has that
            // one.
            if ("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already has this one
                servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes override whatever modes the loaded playlist carried.
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                savedPlaylist = Audio604212_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist, now with current modes, is saved again.
                    savePlaylist();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // A paused service on this playlist makes the elapsed time blink right away.
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was saved, so the playlist is expanded from resources.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service only if it has none or already has this one
                servicePlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                savedPlaylist = Audio604212_PlaylistManager.getPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (servicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                collapseRefreshAction();
            } else if ("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev528355.app520497.Audio604212.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    ps = PlaylistStatus.valueOf(statusName);
                    switch (ps) {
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

    /*
     * Responds to broadcasts from the AudioCacheService
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /*
     * Keep track of when this activity binds/unbinds from the service
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder must be a ServiceBinder; the checks below allow audioService to be null.
            ServiceBinder b = (ServiceBinder) binder;

            audioService = (AudioService) b.serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled below.
            updatePlayerUi();
            if (audioService != null &&
                    isServicePlayingPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Take over the service's playlist if it matches ours, otherwise hand ours to the service

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist; a service holding the same
                // playlist lends its instance to the activity and the adapter, so both share one
                // object.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // As in refreshAdapter, auto-play here does not interrupt a service that is
                // already playing.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are colored from the stored modes even when there is no playlist.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and playTrack binds
            // again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /*
     * Keep track of when this activity binds/unbinds from the cache service
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;

            // The binder's service reference becomes the cache service used by the context menu
            // and CacheSyncTask.
            audioCacheService = (AudioCacheService) b.serviceReference.get();
            cacheServiceBound = true;
            // The cache service is pointed at the shared audio_cache.dat file and merges in this
            // activity's own cache file, then a new CacheSyncTask checks the playlist against it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604212_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604212.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing the reference makes cache actions fall back to start intents.
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /*
     * Blinks the elapsed time to remind the user that the player
     * is paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the elapsed time label between visible and invisible; stopTitleBlink
            // stops the timer and makes the label visible again.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
}
