/*
 * An Android activity that lists a fixed set of audio tracks and drives playback through a bound
 * AudioService, with download state kept by a bound AudioCacheService. The playlist is either
 * built directly from resource arrays or loaded and expanded by the Audio602980_PlaylistManager
 * service. The manager reports back through local broadcasts, whose handlers replace
 * currentPlaylist, push it to the player and redraw the list. onStart binds both services and
 * registers three receivers, and onStop undoes each of these, so the two methods must stay paired.
 * Shuffle and repeat modes persist in shared preferences. Track info is shown as progress dialog 3
 * while a lookup task runs, then as dialog 2. Setting a ringtone chains write-settings and storage
 * permission prompts, and pendingType and pendingIndex carry the choice between the prompts.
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
 * The activity is its own click listener for the control buttons, and it serves as the adapter's
 * item-click and context-menu listener, so list taps and long presses come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Audio602980 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. A key renamed on only
     * one side silently restores null, false or 0.
     */
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    /**
     * PREF_PLAYER_STATE, PREF_LIST_INDEX and PREF_CURRENT_TRACK go to this activity's own
     * getPreferences file in saveListState.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    /**
     * The shuffle and repeat keys below live in the shared file from getPrefs and hold enum names,
     * because getSaved*Mode parses them with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * On connect, the cache service is pointed at this file, and the entries of the per-activity
     * cache file are merged into it.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    /**
     * The file name handed to the playlist manager for load, save and expand requests, so all
     * three work on the same stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio602980_playlist.json";
    /**
     * The id stamped on every playlist this activity builds, whether from resources in onCreate or
     * as an expansion shell in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio602980/playlist_53";
    private static boolean sEnabled = true;
    /**
     * A single policy object shared by all instances, consulted by shouldShowAds.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private View trackInfoView;
    /**
     * These fields hold the text for track info dialog 2. setTrackInfo fills them, onPrepareDialog
     * reads them, and they survive recreation through the bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is pending. It is saved to the bundle, and its presence
     * in onCreate forces a playlist load with a zero maximum age.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * The running lookup task. It is cancelled when progress dialog 3 is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI for which isNewBadHtml answers false, so its lookup is skipped. It is volatile,
     * so a write from any thread is seen by the UI-thread check.
     */
    volatile String lastBadHtml;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * onStart sets this true right after bindService, before the connection arrives, so it means
     * "bind requested or connected", and onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Passed to TrackLabels.getLabel to build a share text when no other description is available.
     */
    int currentTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource track list is expandable. It decides whether the playlist goes
     * through the manager, whether onStop saves, and whether onRestart reloads.
     */
    private boolean expandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available. onCreate
     * resets it, and whichever path consumes it clears it.
     */
    private boolean playFirstOnLoad;
    /**
     * Null until onCreateOptionsMenu runs, and stays null when the refresh action is removed. The
     * progress helpers check it before touching the menu.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed. It is saved across recreation so
     * that the rebuilt menu starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set with expandable in onCreate and
     * restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list. The player may hold this same instance or a different one,
     * and isSameAs, not reference equality, decides which case applies everywhere.
     */
    private Playlist currentPlaylist;
    private CacheSyncTask cacheSyncTask;
    /**
     * These two fields carry a ringtone request across permission dialogs. Type 1 is ringtone, 2
     * is notification and 3 is alarm, and -1 in either field means nothing is pending. The type
     * doubles as the request code for requestPermissions.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True while dialog 2 should display content. onPrepareDialog fills the dialog only when this
     * is set, and both dialog buttons clear it.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    private int backgroundColor;
    /**
     * Starting colors, used until applyColors in onCreate replaces them from the theme.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * bindRequested is set when bindService is called, and serviceBound is set when the connection
     * arrives. Checking both keeps onStart from binding twice, and onStop unbinds if either is
     * set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags choose which context menu entries and whether the toolbar share action appear,
     * and onContextItemSelected checks them again before acting.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;
    /**
     * Looked up lazily and cached. Nulling it in playTrack makes refreshControls take the new
     * track's title, and onStop nulls it as well.
     */
    private TextView trackTitleView;
    /**
     * The blink state of the current-time label, not of the title. Each timer tick shows the label
     * when this is true, hides it when false, then flips it.
     */
    private boolean titleVisible = false;
    /**
     * The last text put in the title view. It is kept even when the view is missing so that it can
     * be saved, and comparing it with the no_track string decides whether later updates may
     * overwrite it.
     */
    private String statusText;
    /**
     * Bound to the thread that constructs the activity, the main thread, so posted dialog work
     * runs there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    // Track index passed in by the starting intent
    private int autoPlayTrack = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private AudioService audioService;
    /**
     * When the player connects, this reconciles the player's playlist with the activity's, then
     * applies any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Later steps test audioService for null before using it, so a binder that yields no
            // service only skips the reconciliation.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync, so if the player still holds another list the
            // controls show the idle no-track state.
            refreshControls();
            // A paused player on this list gets the blinking time label, just as the Paused
            // broadcast would give it.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Check if service playlist is different from current playlist or not set yet.
            if (currentPlaylist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing player playlist adopts ours without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // For the same list, the player's instance is adopted so that the activity,
                    // adapter and player share one current index and player state.
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // The requested track plays only if the player is stopped, or paused on a
                // different list. For example, with autoPlayTrack 3 and the player paused on this
                // same list, nothing starts and autoPlayTrack still becomes -1.
                if (autoPlayTrack >= 0) {
                    final boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
            // Mode icons are updated last, because the mode getters can fall back to the playlist
            // and player state set just above.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The cache service must be bound before the sync task starts, because the task reads
            // audioCacheService on its worker thread.
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            // The current file is set before the merge, so the old per-activity cache entries land
            // in CACHE_FILE_NAME.
            audioCacheService.setCurrentFile(CACHE_FILE_NAME);
            audioCacheService.mergeAndDelete("Audio602980_cache.dat");
            // A fresh task on every connect. onStop cancels it, and it stores its activity
            // reference before execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602980.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingTask = null;
        }
    };
    private PendingTask pendingTask;
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick toggles only the time label. stopBlinking forces it back to visible so that it
        // never stays hidden after a stop.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Expanding the refresh action view shows the spinner. Without a menu yet, the request is
     * parked in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The refresh item does not exist yet; start once the menu is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu, so a parked request cannot start a spinner after
     * the work has ended.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A one-second ticker. It copies the player position to the seek bar and time label, then
     * reposts itself only while the player is playing, so pausing or stopping ends the chain.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the position is unknown. The seek bar clamps -1 to 0, and the label
                    // shows 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(formatTime(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on each call, because onStop nulls it. The first branch
     * resets everything to idle when the player is absent or busy with another list. The second
     * branch loads duration, position and title and attaches the seek listener.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Force refresh of visible list items
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());
            // The service title replaces the label only if the label was never looked up, has no
            // text, or shows no_track. An error or now-playing text set by a broadcast is kept.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                setTrackTitle(audioService.getTrackTitle());
            int position = audioService.getPosition();
            // Example: a position of 65000 ms shows the formatter's text for 65000. A position of
            // -1 shows 0:00 with the bar at 0.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(formatTime(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int duration = audioService.getDuration();
            if (duration != -1) {
                setTotalTime(formatTime(duration));
            } else {
                setTotalTime("0:00");
            }
            // The ticker is restarted here after an activity restart, since progressRunnable stops
            // reposting itself once playback pauses.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Reattached on each call. A user drag seeks only when the player holds this list, but the
        // time label always follows. Dragging to 90000, for example, calls seekTo(90000) and shows
        // formatTime(90000).
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(formatTime(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Called last, after the listener is set, so the buttons reflect the player's final state.
        setPlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setter. The setter must run before startService.
     */
    private void requestSavePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.action.SAVE", null,
                Audio602980.this, Audio602980_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        Audio602980_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void stopBlinking() {
        // Requires a looked-up time label, which is restored to visible so that it does not stay
        // hidden mid-blink.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Builds "title (artist, album, year)", listing only the non-empty parts, and appends the uri
     * when the item has a URL. An item without a title falls back to its uri. The result is always
     * wrapped in the listening_to string. Example: title Song, artist A, no album, year 1999 gives
     * "Song (A, 1999)".
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // With no artist, album or year, the bare title is used, with no parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    desc = title + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasAlbum) {
                        desc += album;
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else if (hasYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }
                if (item.hasUrl()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, desc);
    }

    /**
     * Request codes 1 to 3 are the pendingType values passed by setRingtoneWithPermission, each
     * mapped back to its RingtoneManager type. A grant replays setAsSound for the parked position.
     * The pending state is cleared on every path, including denial and unknown codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * The maximum age goes to the manager as a millisecond extra. onCreate passes 0 or 24 * 60 *
     * 60 * 1000 = 86,400,000, and onRestart passes the latter.
     */
    private void requestLoadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.action.LOAD", null,
                Audio602980.this, Audio602980_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * One listener serves both buttons, so callers switch on whichButton. Back or outside-touch
     * dismissal goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * LoadResult.empty() is compared by identity, so only that exact instance counts as having no
     * metadata. With metadata, the title gets a blank line and the song title appended, and the
     * shoutcast block lists status, listeners, peak, maximum and bitrate, one per line. Artist,
     * album and year are always blanked, so dialog 2 hides those rows.
     */
    private void setTrackInfo(final AudioItem item, final LoadResult metadataStreamInfo) {
        String shoutcastInfo;
        if (metadataStreamInfo != null && metadataStreamInfo != LoadResult.empty()) {
            final String linesep = System.getProperty("line.separator");
            final String description = metadataStreamInfo.getSongTitle();
            // An empty song title leaves just the item title, with no trailing separators.
            trackInfoTitle = (description.length() > 0 ? (item.title + linesep + linesep + metadataStreamInfo.getSongTitle()) : item.title);
            shoutcastInfo = (
                    getString(metadataStreamInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + linesep +
                    getString(R.string.metadata_current_listeners, metadataStreamInfo.currentListeners, metadataStreamInfo.uniqueListeners) + linesep +
                    getString(R.string.metadata_peak_listeners, metadataStreamInfo.peakListeners) + linesep +
                    getString(R.string.metadata_max_listeners, metadataStreamInfo.maxListeners) + linesep +
                    getString(R.string.metadata_bitrate, metadataStreamInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the playlist item, not from the metadata.
        trackInfoDescription = item.description;
    }

    /** Forgets the finished track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so that showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * The lookup state is cleared at once, but the dialog work is posted to the handler so that a
     * lookup listener may call this from any thread. The posted work swaps progress dialog 3 for
     * dialog 2, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult metadataStreamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadataStreamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon in the icon color. SHUFFLE keeps the current drawable
     * and only tints it with the accent color. Any other value falls through to the plain look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other's text instead of queuing. Null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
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
     * The mode is written to both the activity's and the player's playlist. When they are one
     * instance, the first shuffle already gives them the same order, so hasSameOrder skips a
     * second reshuffle. The mode persists through commit, which writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist currentServicePlaylist = null;
        if (audioService != null) {
            currentServicePlaylist = audioService.getPlaylist();
        }
        if (currentServicePlaylist != null) {
            currentServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // A player list in a different order is reshuffled on its own, so the player and
                // the list view can disagree on order after this.
                if (currentPlaylist == null || !currentServicePlaylist.hasSameOrder(currentPlaylist)) {
                    currentServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the player and the playlist when present, then updates the icon and
     * persists the mode name through commit. A toast is shown only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * The pause button shows only if the player is playing and holds this list. Exactly one of
     * play or pause is visible, and both views are looked up lazily.
     */
    private void setPlayPauseButtons(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());
        // Hide play button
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
        // Show pause button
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
     * False when the cache service is unbound or the name is empty. Otherwise it checks that the
     * file exists at the cache's local path.
     */
    private boolean isCachedFileThere(final String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Hands playlist to the player while keeping the player's position. When the player holds a
     * different list, the method returns without touching it, unless that list matches
     * currentPlaylist. When it holds the same list, the new list takes over the current item and
     * player state. A player with no list simply receives it.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (audioService != null && playlist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(currentPlaylist) || servicePlaylist.isSameAs(playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's own index is trusted only if both lists are in the
                    // same order and it still points at the service's current item; otherwise the
                    // item is searched in the new playlist by identity, then by URI.
                    if (index == -1 || !servicePlaylist.matches(playlist) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                // An identity miss falls back to a URI search, and -1 from both
                                // leaves the new list's index unchanged.
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Copying the player's state keeps the rows' play and pause marks right after the
                // swap.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Seeks nothing. It only zeroes the bar and the label after a stop.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Mirrors player broadcasts in the controls and list rows. Every broadcast is dropped while
     * the player holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // ignore broadcasts from other instances
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                int type = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button is shown as if playing, and the time
                    // resets to 0:00 until positions arrive.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        setPlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        setPlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is blanked, unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshControls re-reads the duration and restarts the one-second ticker
                        // for the new playback.
                        refreshControls();
                        setPlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        setPlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Force refresh of visible list items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text that arrives while the player
                // is stopped and the title is not no_track is blanked, so a stopped player shows
                // no stale now-playing line.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // The error text is shown in the title slot, and statusText keeps it, so
                // refreshControls will not overwrite it.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's result broadcasts between onStart and onStop. Neither action
     * changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED replace currentPlaylist with the manager's static playlist, reapply the
     * saved modes, sync the player and redraw. NOT_LOADED starts an expansion instead. EXPANDED
     * and ERROR_EXPANDING end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced. The value is true when the player
                // has no list or holds the old one, and that list then moves to the new instance.
                final boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio602980_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The saved modes override whatever the loaded playlist carried.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateModeIcons();
                    // Only a loaded playlist is saved again here. The expand request asks the
                    // manager to save through its own extra.
                    requestSavePlaylist();
                    if (playing) {
                        // This runs after syncServicePlaylist, so a player on the old list gets
                        // the new instance even when the sync returned early.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    refreshControls();
                    // Matches onServiceConnected: a paused player on the new list gets the
                    // blinking label.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so the list is rebuilt from resources through the
                // manager, which also shows the spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(currentPlaylist)));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlist = Audio602980_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshAdapter();
                    updateModeIcons();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                stopProgress();
            } else if ("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusExtra = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // valueOf throws on a status name outside PlaylistStatus. Only ERROR_EXPANDING
                    // has a visible effect.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache record on a worker thread. Stale downloaded flags are
     * cleared, lost files are reset to NONE, queued items are started, and old playing marks are
     * stopped. The current item gets the player's state. The result tells onPostExecute whether to
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields directly
         * from the worker thread.
         */
        Audio602980 activity;

        // Runs on a worker thread
        @Override
        protected final Object doInBackground(final Object[] args) {
            Playlist playlist = activity.currentPlaylist;
            AudioService player = activity.audioService;
            boolean changed = false;
            // Nothing happens without a playlist or a bound cache service, and the result is then
            // false.
            if (playlist != null && activity.audioCacheService != null) {
                final boolean keepCached = CacheSettings.isEnabled();
                final boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a player, the playing markers are reconciled as well. Without one, the else
                // branch fixes only the download flags.
                if (player != null) {
                    final boolean playingSamePlaylist = playlist.isSameAs(player.getPlaylist());
                    // For a different list a placeholder item is used, and every current-item test
                    // below is also guarded by playingSamePlaylist.
                    final AudioItem currentItem = (playingSamePlaylist ? player.getCurrentItem() : AudioItem.empty());
                    final int n = playlist.size();
                    // isCancelled is checked per item, so the cancel(true) in onStop ends the loop
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        final boolean isCurrentItem = item.matches(currentItem);
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A downloaded flag survives only if caching is enabled and the file
                            // still exists. For example, with caching turned off, the flag is
                            // cleared and changed becomes true.
                            if (cacheItem.downloaded) {
                                if (!(keepCached && activity.isCachedFileThere(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isCachedFileThere(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // The state was read from the record fetched before any setStatus
                            // above, so this test sees the state as it was at the start of this
                            // item.
                            CacheItem.CacheState cacheItemState = cacheItem.state;
                            // Auto-download starts only QUEUED items that are cacheable and not
                            // live streams.
                            if (autoDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else {
                                // PLAYING or STREAMING marks on anything other than the player's
                                // current item are stale and become STOPPED.
                                if (cacheItemState == CacheItem.CacheState.PLAYING || cacheItemState == CacheItem.CacheState.STREAMING) {
                                    if (!(playingSamePlaylist && isCurrentItem)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // The current item's mark comes from the player: STREAMING or PLAYING
                        // while it plays, PAUSED while paused, and unchanged otherwise.
                        if (playingSamePlaylist && isCurrentItem) {
                            if (player.isPlaying()) {
                                activity.audioCacheService.setStatus(uri,
                                        player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (player.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    final int n = playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        final AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.audioCacheService.isDownloaded(uri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                if (!(keepCached && activity.isCachedFileThere(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached && activity.isCachedFileThere(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        // Runs on the UI thread
        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground returns a Boolean on every path, so the cast and unboxing hold. A
            // cancelled task never redraws.
            final Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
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
     * statusText is updated even when the view is missing, so a later save or comparison still
     * sees the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * A color of -1 takes the accent from the toolbar theme's text color. The icon color starts as
     * the accent and is replaced by the theme's secondary text color when the theme resolves.
     * Buttons, the title and the time labels get the accent, while the shuffle and repeat
     * indicators get the icon color.
     */
    private void applyColors(int color) {
        if (color == -1) {
            // Find accent color
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme that does not resolve leaves the accent at its previous value.
            if (themeRes != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.accentColor = color;
        }
        this.iconColor = accentColor;
        // Find icon color
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRes), accentColor);
        }
        // Set play/pause button images
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // Set text views
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(accentColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(accentColor);
        // Set buttons
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null)
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null)
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        // Set indicators
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null)
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null)
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Needs mounted external storage. Live streams are refused, and so are ringtones on devices
     * without telephony. Otherwise SetRingtoneService receives the item, the playlist folder and
     * the RingtoneManager type, and reports back through the broadcasts that SetRingtoneReceiver
     * hears.
     */
    private void setAsSound(final int index, final int soundType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (currentPlaylist != null) {
            // An invalid index leaves item null, which shows the could-not-get-item toast.
            if (currentPlaylist.isValidIndex(index)) {
                item = currentPlaylist.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(Audio602980.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. All callers here pass one of the three.
     */
    private String getSoundTypeName(int soundType) {
        final int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(resId);
    }

    /**
     * PHONE_TYPE_NONE means no telephony radio. A missing TelephonyManager is treated as having a
     * phone, so the ringtone entry stays available.
     */
    private boolean hasPhone() {
        boolean hasPhone;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        } else {
            hasPhone = true;
        }
        return hasPhone;
    }

    /**
     * Parks the request, then makes sure storage write permission exists. When the permission is
     * missing, the method returns early and onRequestPermissionsResult finishes the job, either
     * after a rationale dialog or directly. When it is present, the type is mapped to its
     * RingtoneManager constant at once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request the permission. The result will be received in onRequestPermissionsResult().
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need this permission before asking again.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType still equals the type, so the request code
                                        // maps back to 1, 2 or 3 in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Audio602980.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending request, so a later grant
                                        // from elsewhere cannot set a sound.
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }
        switch (type) {
            case 1:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Android 6.0 and later require the user's write-settings grant. Earlier versions grant it at
     * install, so the result is true there.
     */
    private boolean canWriteSettings() {
        final boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Parks the request and asks for confirmation, then opens the system write-settings screen
     * with request code 50. onActivityResult resumes with the parked type and position.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this application's package, so the settings
                                // screen opens on its own toggle.
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Code 50 returns from the write-settings screen. If the grant now exists, the parked request
     * goes through setRingtoneWithPermission, which may still prompt for storage permission.
     * Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds an empty playlist shell with the id, modes and class name, and hands it to the
     * manager statically before starting the service. The intent names the four resource arrays
     * and asks for a save after expanding. The outcome comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602980_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio602980_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602980_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602980_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602980_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602980_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts last. If the menu is not built yet, the request is parked for
        // onCreateOptionsMenu.
        startRefreshProgress();
    }

    /**
     * The adapter is created on the first call and given the new playlist on later calls. The
     * saved scroll position is then restored. If both the playlist and the player are present, a
     * pending autoplay or first-track play is applied, using the same stopped-or-paused-elsewhere
     * rule as onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    Audio602980.this,
                    Audio602980.this,
                    Audio602980.this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio602980));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListIndex();
        if (currentPlaylist != null && audioService != null) {
            boolean doPlay = true;
            if (autoPlayTrack >= 0) {
                final boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                // Example: autoPlayTrack 2 with the player stopped plays track 2. If the player is
                // playing anything, nothing starts, but the request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                doPlay = false;
            }
            if (doPlay && playFirstOnLoad) {
                final boolean sameList = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            // Cleared whenever the playlist and player are both present, even if nothing played,
            // so the first-track request fires at most once.
            playFirstOnLoad = false;
        }
    }

    /**
     * The index always moves, but playback needs an adapter item and a connected player. A tap
     * before the connection only changes the highlighted index. The playlist is pushed to the
     * player with autoplay off, then the play action is started with the position.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(position) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio602980.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
            startService(intent);
            // Forces refreshControls to take the new track's title from the player.
            trackTitleView = null;
            // Binding with the play intent covers the case where onStop unbound the player. Once
            // bound, only the controls are refreshed.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * A fixed shared file name, unlike the getPreferences file used by saveListState and
     * restoreListIndex.
     */
    private SharedPreferences getPrefs() {
        return Audio602980.this.getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. getSavedRepeatMode already defaults to OFF when nothing is stored, so
     * the fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws if the stored text is not a RepeatMode name. The same holds for the shuffle
     * variant below.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * NO_POSITION (-1), meaning no row is fully visible, is stored as 0. The playlist's player
     * state and current index are saved alongside the row, and commit writes synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (currentPlaylist != null) {
                        editor.putString(PREF_PLAYER_STATE, currentPlaylist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both exist and the player's list is the same list as ours by isSameAs. Most
     * UI paths use this to decide between talking to the player and changing the playlist locally.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist()));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Keeps the share item pinned to the toolbar, or removes it. Keeps the refresh item only when
     * a refresh is possible, and replays a spinner request parked before the menu existed. Returns
     * the base class's createOptionsMenu result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // Get the MenuItem for the share action.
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
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio602980.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, so the rebuilt list reopens at the same row
                // through restoreListIndex.
                saveListState();
                expandPlaylist();
                final String eventName = getEventName();
                final String activityLabel = getString(R.string.Audio602980_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602980");
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share: {
                String description = "";
                // Without a loaded track, the share text describes the playlist's current item.
                // With one, it uses the player's title, unless that is no_track, plus the item's
                // URL.
                if (audioService == null || !audioService.hasTrack()) {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        description = describeItem(currentPlaylist.getCurrentItem());
                    }
                } else {
                    String track = audioService.getTrackTitle();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, track);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                }
                // An empty description falls back to a generic label for currentTrack.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens. Any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the list position, and
     * onContextItemSelected decodes both. Track info appears only for a non-null item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            final AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone) {
                if (hasPhone()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotification) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Positions come from item ids, and -1 goes to the superclass. Groups 1 to 4 and 6 are the
     * entries added above. Groups 11 to 19 handle download-and-play, download, cancel download,
     * play, pause, stop, restart and delete. Unknown groups fall to the superclass, and every
     * handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Track info
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        // The item is parked before showDialog(3), because onPrepareDialog for
                        // dialog 3 starts the lookup from trackInfoItem.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1: {
                if (showRingtone) {
                    // Write-settings access is checked before storage permission. Without it, the
                    // request is parked until the settings screen returns.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (showNotification) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarm) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                if (showShare) {
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        final AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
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
            }
            // Builds a PLAY intent for AudioService that carries the track, the playlist id and a
            // nested PendingIntent that reloads this playlist. The PLAY intent is wrapped in a
            // PendingIntent handed to the download, to fire when the file is ready. The bound
            // cache service is used directly, otherwise a DOWNLOAD intent starts it.
            case 11: {
                // Download and play when done
                if (currentPlaylist != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Two separate request codes keep the two PendingIntents distinct. With
                        // flag 0, an equal intent under a reused code would return the existing
                        // PendingIntent with its old extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist playlist = currentPlaylist;
                        final String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, Audio602980.this, AudioService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602980_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        final Intent loadIntent =
                                Audio602980_PlaylistManager.createLoadIntent(Audio602980.this, PLAYLIST_FILE_NAME);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        final PendingIntent pendingIntent = PendingIntent.getService(Audio602980.this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            final String eventName = getEventName();
                            final String activityLabel = getString(R.string.Audio602980_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602980");
                        } else {
                            Toast.makeText(Audio602980.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // Download
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    // Only cacheable, non-live items are downloaded. Without a bound cache, the
                    // request goes through a DOWNLOAD intent with autoplay off.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if (currentPlaylist != null && audioCacheService != null) {
                    final AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrack(position);
                final String eventName = getEventName();
                final String activityLabel = getString(R.string.Audio602980_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602980");
                break;
            }
            case 16: {
                // Pause
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, Audio602980.this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                // Stop
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, Audio602980.this, audioService.getClass()));
                }
                break;
            }
            case 18: {
                // Restart from the beginning
                if (audioService != null && currentPlaylist != null) {
                    boolean itemChanged = false;
                    // The current item seeks to 0 and its cached progress is reset. Any other item
                    // only has its cached progress reset, which requires a bound cache. Either
                    // change redraws the list.
                    if (currentPlaylist.isSameAs(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(position)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        }
                        itemChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(position), 0);
                        itemChanged = true;
                    }
                    if (itemChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete downloaded file
                if (currentPlaylist != null) {
                    AudioItem audioItem = currentPlaylist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes straight to the bound cache service or, when unbound,
                        // through a DELETE intent.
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
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as a row being removed, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        final String eventName = getEventName();
        final String activityLabel = getString(R.string.Audio602980_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602980");
    }

    @Override
    protected final void applyColors(final int barColor, final int textColor) {
        // A bar color of -1 leaves the controls background unchanged, while the text color always
        // goes through applyColors.
        if (barColor != -1) {
            backgroundColor = barColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio602980.this, contentAdLayout);
    }

    /**
     * Sets up the controls and list, restores saved state, reads any autoplay track, then either
     * requests the playlist from the manager or builds it directly. It finishes with the volume
     * stream, the banner, the rotation and the theme colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602980_activity_title);
        // Inflate the music controls
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of an
            // override.
            stub.setInflatedId(View.NO_ID);
            View stubInflated = stub.inflate();
            if (stubInflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // set up bindings for audio controls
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that item changes do not resize it, so
        // notifyDataSetChanged avoids a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restore state
        boolean needPlaylistRestore = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            // A lookup pending at save time means the playlist must be reloaded fresh, which is
            // why the maximum age below drops to 0.
            needPlaylistRestore = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            // The saved title is shown right away, before the player reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);
            expandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        }
        // Check for auto-play track index.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnLoad = false;
        // If the manager is idle, an expandable list is loaded through it with a maximum age of 0
        // when a dialog or lookup is being restored, or 86,400,000 ms otherwise. A non-expandable
        // list is built from the four resource arrays and shown at once.
        if (!Audio602980_PlaylistManager.isLoading(this)) {
            final boolean hasLiveItems =
                    Playlist.isExpandable(this, R.array.Audio602980_track_types, R.array.Audio602980_track_files);
            expandable = hasLiveItems;
            if (expandable) {
                needRefreshAction = hasLiveItems;
                final long maxAgeMillis = (showingTrackInfo || needPlaylistRestore ? 0L : 24 * 60 * 60 * 1000L);
                requestLoadPlaylist(maxAgeMillis);
            } else {
                final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = PLAYLIST_ID;
                final Playlist.PlaylistExpander filled = builder.fromResources(this,
                        R.array.Audio602980_track_files,
                        R.array.Audio602980_track_titles,
                        R.array.Audio602980_track_descriptions,
                        R.array.Audio602980_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.name = getClass().getName();
                currentPlaylist = filled.build();
                refreshAdapter();
            }
        } else {
            // The manager is already loading, for example after a recreation mid-load. Its current
            // playlist is reused, and the expandable flags are recomputed only on a fresh start,
            // because the bundle restored them otherwise.
            if (savedInstanceState == null) {
                expandable = needRefreshAction = Playlist.isExpandable(
                        this, R.array.Audio602980_track_types, R.array.Audio602980_track_files);
            }
            currentPlaylist = Audio602980_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                refreshAdapter();
            }
            // A running expansion resumes the spinner, since the new menu would otherwise show no
            // progress.
            if (Audio602980_PlaylistManager.isExpanding(this)) {
                // The PlaylistManager is still expanding, restart the progress icon.
                startRefreshProgress();
            }
        }
        // Volume keys should control Media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ad
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(Audio602980.this, contentAdLayout);
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyColors(-1);
    }

    /**
     * Dialog 2 inflates trackInfoView and keeps it for onPrepareDialog and onSaveInstanceState,
     * and both of its dismiss paths clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog, and cancelling it cancels the lookup and removes the dialog so that it is rebuilt
     * next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields every time it is shown. Dialog 3 starts a new
     * lookup every time it is shown.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            titleText.setText(
                                    trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                            trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each row follows one rule: non-empty text shows the heading, divider and
                        // text, and null or empty text hides all three.
                        if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so that it runs after the dialog lays
                                    // out and the text has a height to scroll within.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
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
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams query stream info, unless the URI matches lastBadHtml, in which
                    // case empty info is shown at once. Other items read tags from a bundled asset
                    // descriptor or from the remote uri.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Audio602980_TrackInfoResultListener listener = new Audio602980_TrackInfoResultListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoListener listener = new Audio602980_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                // Example: folder audio and uri a.mp3 give audio/a.mp3. A null or
                                // empty folder uses a.mp3 alone.
                                String path = (folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName);
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Dialog 3 with no parked item, as after a restore without one, falls back to
                    // showing an empty item.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(AudioItem.empty(), LoadResult.empty());
                            }
                        });
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled so that its listener no longer reports to this finished
        // activity, and the blink timer is stopped so that it stops touching the views.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * False for a null uri or for the last URI recorded in lastBadHtml, and true otherwise.
     */
    private boolean isNewBadHtml(final String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListIndex reopens at the same row.
        saveListState();
        retainingInstance = false;
    }

    @Override
    public void onClick(final View v) {
        if (v == null) {
            return;
        }
        final int id = v.getId();
        if (id == R.id.play) {
            // Play pushes this playlist to the player and starts its current index, or index 0
            // without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio602980.this, audioService.getClass());
                final int trackIndex = (currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);
                final String eventName = getEventName();
                final String activityLabel = getString(R.string.Audio602980_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602980");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Audio602980.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio602980.this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the player holds another list, previous and next only move this playlist's
            // index and redraw, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                // Using AudioService
                Intent intent = new Intent(audioService.getPrevAction(), null, Audio602980.this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                // Using AudioService
                Intent intent = new Intent(audioService.getNextAction(), null, Audio602980.this, audioService.getClass());
                startService(intent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, and the toast names the new mode.
            Playlist.ShuffleMode current = getShuffleMode();
            if (current == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode current = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (current) {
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
     * Binds the player and the cache service and registers the three local receivers. Each step is
     * guarded, so a repeated onStart does not double-bind or double-register. The controls are
     * refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Connect music service.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, Audio602980.this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set before the connection arrives, so a second onStart cannot bind again while the
            // first bind is pending.
            cacheBound = true;
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602980.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        refreshControls();
    }

    /**
     * Undoes onStart in the same order: it saves an expandable playlist unless a save is running,
     * cancels the cache sync, unbinds both services and unregisters the receivers. It also drops
     * the cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (expandable && !Audio602980_PlaylistManager.isSaving(this)) {
            requestSavePlaylist();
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
            // Unbinding also covers a bind that was requested but not yet connected.
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        // Cached views are dropped here and looked up again after the restart.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * For expandable lists, the manager's last status decides the refresh. EXPANDED rebuilds the
     * list, and SAVED reloads it with a one-day (86,400,000 ms) maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602980_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long maxAgeMillis = 24 * 60 * 60 * 1000L;
                requestLoadPlaylist(maxAgeMillis);
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        // The class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602980_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // The shared ad policy decides, with none as the key passed to it.
        return adPolicy.isAllowed(Audio602980.this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * trackInfoItem is saved only while a lookup is pending. The dialog scroll is read from the
     * live view only while dialog 2 is showing, so a closed dialog does not overwrite the last
     * saved offset.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, trackInfoItem);
        }
        outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, expandable);
        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets retainingInstance before the base class returns its retained object, and onPause
        // clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
}
