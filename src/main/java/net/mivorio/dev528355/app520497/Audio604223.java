/*
 * Runs an audio player: a RecyclerView of tracks above a control bar, with playback done by a
 * bound AudioService that the activity commands through start intents and follows through local
 * broadcasts. The playlist is either built from resource arrays or comes from the
 * Audio604223_PlaylistManager service, which loads, expands and saves a playlist file and reports
 * back through broadcasts. A bound AudioCacheService holds per-track download state, and
 * CacheSyncTask reconciles that state with the files and with playback each time the cache service
 * connects. Both services are bound and the receivers registered in onStart, then released in
 * onStop, so the service fields may be null.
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
 * Acts as click listener for the control buttons and as the playlist adapter's item-click and
 * context-menu callback. Button taps arrive in onClick, row taps in onItemClick and long-press
 * menus in onCreateItemContextMenu, and the chosen entry is handled in onContextItemSelected.
 */
public class Audio604223 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean playbackStatusEnabled = true;
    /**
     * Static, so every instance of this activity shares it; shouldShowAds asks it whether ads may
     * show.
     */
    private static MivorioActivity.AdPolicy appHelper = new MivorioActivity.AdPolicy();
    int currentIndex = -1;
    /**
     * Playlist shown in the RecyclerView. After onServiceConnected finds the service playing the
     * same list, this field points at the service's own Playlist object, so index and mode changes
     * made through it then act on the list the service plays.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it is null
     * before the first bind completes and keeps its value after onStop unbinds; every use checks
     * it for null first.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered with broadcastManager in onStart and unregistered
     * and nulled in onStop; a null field means not registered, which keeps onStart from
     * registering twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set when the cache service connects. While it is null, the context menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Started each time the cache service connects and cancelled in onStop; its doInBackground
     * reads this activity's fields from a worker thread.
     */
    private CacheSyncTask cacheSyncTask;
    private PendingTask pendingAdTask;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * playTrackAt and onStop set this to null. setTrackTitleText looks it up again, and
     * updateServiceState treats a null view as a reason to re-read the service's now-playing text.
     */
    private TextView trackTitleView;
    private SeekBar progressBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Content view of the info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts shown by the info dialog (id 2). setTrackInfo fills them, onPrepareDialog hides any
     * section whose text is null or empty, and they go through the instance Bundle so an open
     * dialog keeps its content when the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's ScrollView; captured in onSaveInstanceState,
     * applied in onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Lookup started by onPrepareDialog(3). It is non-null while a lookup runs, so cancelling the
     * progress dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track whose details were asked for. It must be set before showDialog(3), because
     * onPrepareDialog reads it to start the lookup; it is saved as "GettingTrackInfo" so a
     * recreated activity starts the lookup again.
     */
    AudioItem pendingInfoItem;
    /**
     * Compared by isNewErrorHtml: when a live stream's uri equals it, onPrepareDialog skips the
     * stream lookup and shows empty info. It is saved to and restored from the Bundle under
     * "LastBad7Html".
     */
    volatile String lastErrorHtml;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created during construction on the main thread, so runnables posted to it, such as the
     * dialog swap after a lookup, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Non-null only while needRefreshAction keeps the refresh item in the menu. startBlinking
     * expands its action view, or, when the menu does not exist yet, leaves startProgressWhenReady
     * set for onCreateOptionsMenu to act on.
     */
    private MenuItem refreshMenuItem;  // Stored for blinking

    // UI options that are stored in saved instance Bundles
    private boolean startProgressWhenReady;
    /**
     * True when the playlist can be expanded, which keeps the refresh item in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; onStop then
     * saves the list and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is absent. The Stopped and
     * NOW_PLAYING_TEXT branches compare it with the no_track string, and it is saved as
     * "StatusText".
     */
    private String currentTrackTitle;
    /**
     * True while the info dialog is meant to be open; its OK and cancel handlers clear it, and it
     * is saved so the dialog content is rebuilt after recreation.
     */
    boolean showingTrackInfo;

    // Runtime only, do not store
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and row index carried from a context menu
     * choice through the rationale dialog, the settings screen and the permission result. -1 means
     * nothing pending, and each path ends by resetting both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private boolean autoPlayPending;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start.
     * onServiceConnected or setupPlaylistAdapter consumes it, whichever finds both the service and
     * the playlist present, and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast = null;
    private int backgroundColor;
    /**
     * Active tint for play, pause, previous, next, the texts and an active mode indicator; it
     * starts at this fixed value until applyThemeColors replaces it.
     */
    private int shuffleColor = -536870913;
    /**
     * Inactive tint for the shuffle and repeat indicators; applyThemeColors derives it from the
     * active tint.
     */
    private int repeatColor = -536870913;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared by the next onPause.
     */
    private boolean activityRetained;
    /**
     * True once bindService has been called for the audio service, even though onServiceConnected
     * may not have run yet. onStart checks it together with serviceBound before binding, and
     * onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceReference; the null checks that follow
            // allow for get() returning null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist swap below, so the controls first reflect whether the
            // service is playing the list this activity already holds.
            updateServiceState();
            // A service left paused on this list makes the elapsed time blink.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinkTimer();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Switch to the service's playlist when it is the same one
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The retry count is cleared and auto-resume turned off, as playTrackAt
                        // also does when it hands the service a playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter is null until setupPlaylistAdapter has run, for example
                        // while the playlist is still loading.
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // No playlist, or an empty one
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // A track asked for by the launching intent plays only when the service is
                // stopped, or paused on a different playlist; because && binds tighter than ||, a
                // service that is playing, or paused on this list, keeps its state. The request is
                // consumed either way, and setupPlaylistAdapter runs the same check, so whichever
                // of service and playlist arrives last starts the track.
                if (autoPlayTrack >= 0) {
                    boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !fromThisPlaylist)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Without a specific track, a pending auto-play starts from the first row.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update status indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Set to true as soon as onStart asks for the bind and back to false when onStop unbinds; the
     * connection callbacks also set it.
     */
    private boolean cacheServiceBound;

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache file, then hands the file named after this activity to
            // mergeAndDelete, before the sync task reads any cache state.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604223_cache.dat");
            // A new task each time, since an AsyncTask can execute only once; activity must be set
            // before execute because doInBackground reaches everything through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604223.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingAdTask = null;
        }
    };
    /**
     * Switches for the context menu entries and the share action; each is checked both when the
     * menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromSeek) {
            // Only drags by the user (fromSeek) act. progressUpdater and the broadcast handlers
            // also call setProgress, which fires this callback, and without the check each poll
            // would send the player a seek to where it already is.
            if (fromSeek && audioService != null) {
                // A seek is sent only when the service plays this list; otherwise the drag just
                // moves the time label.
                if (isPlayingThisPlaylist())
                    audioService.seekTo(progress);
                setCurrentTimeText(TimeFormatter.format(progress));
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            // Intentionally blank
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            // Intentionally blank
        }
    };
    /**
     * Phase of the blink: the next tick shows the elapsed time when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the elapsed-time label. With blinkVisible starting false, the first tick
     * hides the label and sets the flag, the second shows it again, and so on until
     * hideTrackInfoMessage stops the timer and forces it visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Poll for the seek bar while playing: it re-posts itself one second later only while
     * isPlaying is true, so the loop ends by itself on pause or stop. A position of -1 is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Ends the loop once audioService is null, as after onDestroy.
            if (audioService == null)
                return;

            if (progressBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    progressBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                    progressBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * A negative index is ignored; otherwise the row plays through playTrackAt and a Play event is
     * logged.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;

        playTrackAt(index);

        getEventName();
        getString(R.string.Audio604223_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604223");
    }

    /**
     * Shows loading by expanding the refresh item's action view. When the options menu has not
     * been created yet, the request waits in startProgressWhenReady and onCreateOptionsMenu
     * carries it out.
     */
    private void startBlinking() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the waiting request, so a menu built later does not start the indicator again.
     */
    private void stopBlinking() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void startBlinkTimer() {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    /**
     * Both modes come through getShuffleMode and getRepeatMode, so stored preferences win over the
     * playlist's own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void refreshAds() {
        // Loads the banner into contentAdLayout after the base class refresh.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The intent carries only the action and the file name; the Playlist object itself is handed
     * over through the static Audio604223_PlaylistManager.setPlaylist before the service is
     * started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.action.SAVE", null,
                Audio604223.this, Audio604223_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604223_playlist.json");
        Audio604223_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * The timer may stop mid-cycle with the label hidden, so after stopping it the label is made
     * visible explicitly.
     */
    private void hideTrackInfoMessage() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts; a read-only mount or removed media returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Both buttons share onClickListener, which tells them apart by the button id it receives.
     * Back or a touch outside goes to onCancelListener instead, so both listeners given here must
     * clear any pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty; for example title
     * "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". When hasUrl is
     * true, a space and the uri follow. Without a title the uri alone is used. The result is
     * always wrapped in the listening_to string, so a null item still gives that text with an
     * empty argument.
     */
    private String buildTrackSubtitle(AudioItem item) {
        String subtitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of album, artist or year is
                // present; with just a title the text stays bare.
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (haveArtist) {
                            title += artist;
                            if (haveYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (haveYear)
                                title += year;
                        }
                    }
                    title += ")";
                }
                // The uri is appended only when hasUrl is true; otherwise the subtitle is the
                // title part alone.
                subtitle = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                if (item.uri != null && item.uri.length() > 0)
                    subtitle = item.uri;
            }
        }
        return getString(R.string.listening_to, subtitle);
    }


    /**
     * Asks the manager service to load the saved file, passing maxAgeMs through for it to judge;
     * callers here pass 86400000 ms (24 hours) or 0.
     */
    private void loadPlaylistFile(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.action.LOAD", null,
                Audio604223.this, Audio604223_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604223_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Fills the info dialog fields. info is compared by reference with LoadResult.empty(), so only
     * that shared instance, or null, means no stream data. A real result adds its song title after
     * two line breaks and builds five status lines for the shoutcast section. Artist, album and
     * year are always cleared, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, LoadResult info) {
        String shoutcastText;
        if (info != null && info != LoadResult.empty()) {
            String crlf = System.getProperty("line.separator");
            // For example, item title "Radio" and song title "Tune" give "Radio", a blank line,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + crlf + crlf + info.getSongTitle() : item.title;
            // Any non-zero online value counts as online.
            String status = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastText = status + crlf +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Forgets the running track info lookup and the item it was for. */
    void resetTrackInfoState() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /** Drops a built info dialog, so that showDialog(2) builds it with the new fields. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /** A new info dialog opens scrolled to the top. */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * Called with a lookup result. The task state is cleared at once, but the dialog swap is
     * posted to handler so it runs on the main thread whichever thread delivers the result. The
     * progress dialog (3) is removed before the info dialog (2) opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog, unlike dismiss, also drops the built instance, so the next
                    // showDialog(3) goes through onCreateDialog again and gets a fresh progress
                    // dialog.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null url that differs from lastErrorHtml. While lastErrorHtml is null every
     * non-null url counts as new, and a null url never does.
     */
    private boolean isNewErrorHtml(String url) {
        return url != null && !url.equals(lastErrorHtml);
    }

    /**
     * Touches the file system, and CacheSyncTask calls it from its worker thread. It returns false
     * for a null or empty path and while cacheService is null.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Most UI updates check this first: it needs both audioService and playlist, and the service's
     * list must be isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * repeatColor acts as the inactive tint here and shuffleColor as the active one. SEQUENTIAL
     * resets the icon and dims it, SHUFFLE keeps the current icon and tints it active, and any
     * other mode dims and returns. Nothing happens when the layout has no shuffle indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        int color;
        switch (shuffleMode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = repeatColor;
                break;
            case SHUFFLE:
                color = shuffleColor;
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to the activity's list and to the service's list. The activity's list is
     * reshuffled at once, while the service's list is reshuffled only when the activity has no
     * list or hasSameOrder reports that the two differ. The mode is then stored under
     * PLAYLIST_MODE, and a toast shows only for a non-empty message, so menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = audioService == null ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name and read back with valueOf, so renaming a
                // constant makes an already stored value throw IllegalArgumentException when
                // loaded.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Same tint scheme as the shuffle indicator: OFF dims the plain repeat icon, ONE_TRACK
     * switches to the repeat-one icon and ALL_TRACKS to the plain icon, both ending in the active
     * tint; an unknown mode dims and returns.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        int color;
        switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = repeatColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = shuffleColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = shuffleColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Unlike setShuffleMode, the service gets the mode through its setRepeatMode while the
     * activity's list gets it as a field; the mode is stored under REPEAT_MODE for loadRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Re-reads the whole player state into the controls. The seek bar is looked up on each call
     * because onStop clears the field, and without it nothing is done. When the service is absent
     * or plays another list, the controls go idle with the no_track title and the rows are
     * redrawn. Otherwise a prepared player sets max, position, times and title, and a playing one
     * restarts the once-a-second poll.
     */
    private void updateServiceState() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist()) {
            progressBar.setEnabled(false);
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            hideTrackInfoMessage();
            // Adapter may need to know to highlight next track.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        progressBar.setEnabled(true);

        if (audioService.isPrepared()) {
            progressBar.setMax(audioService.getDuration());
            // The title is taken from the service only when none is shown yet or it is the
            // no_track placeholder, so stream metadata already shown by a broadcast stays;
            // playTrackAt nulls trackTitleView to force this read after a track change.
            if (trackTitleView == null || currentTrackTitle == null || currentTrackTitle.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            String timeStr;
            if (position != -1) {
                progressBar.setProgress(position);
                timeStr = TimeFormatter.format(position);
            } else {
                progressBar.setProgress(0);
                timeStr = "0:00";
            }
            setCurrentTimeText(timeStr);

            int length = audioService.getDuration();
            // A duration of -1 shows 0:00, as for the position above.
            setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");

            if (audioService.isPlaying())
                progressBar.postDelayed(progressUpdater, 1000L);
        } else {
            // A player that is on this list but not yet prepared shows an empty bar; the listener
            // is still attached below.
            progressBar.setProgress(0);
        }

        progressBar.setOnSeekBarChangeListener(seekBarChangeListener);
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Only one of play and pause is visible. Pause shows only when isPlaying is true and the
     * service plays this list, so a service playing another list still shows play here. Each
     * button is looked up only when its field is null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the list's current index, picks the row from the adapter, hands the list to the
     * service and starts it with TRACK_INDEX. Nothing is started when the adapter has no item at
     * that index or audioService is null, though the index still moves. If the service is not
     * bound yet, binding with the same intent lets onServiceConnected refresh the controls;
     * otherwise they refresh at once.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter == null ? null : adapter.getItem(trackIndex);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio604223.this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;  // Make sure view gets updated.

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateServiceState();
            }
        }
    }

    /**
     * Remembers the request and row, then asks for WRITE_EXTERNAL_STORAGE, after a rationale
     * dialog when the system says one should show. If access is already held it sets the sound at
     * once for request codes 1 to 3. onActivityResult calls this again after the settings screen.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingPermissionRequest doubles as the
                                        // request code, so onRequestPermissionsResult can tell
                                        // ringtone, notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio604223.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;

                                    // Any button other than the positive one clears the pending
                                    // request, just like a cancel.
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale, the system permission dialog opens directly with the
                // caller's request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Note that we take this branch when calling later from onActivityResult.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                || Settings.System.canWrite(this);
    }

    /**
     * Writing system settings has no runtime dialog; the user must enable it on the system's
     * manage-write-settings screen, opened here with request code 50. onActivityResult(50) then
     * checks again and continues with the stored request.
     */
    private void requestSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package so the settings screen
                                // opens on its entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * A missing value defaults to OFF. Null comes back only when getPlayerPrefs returns null,
     * which lets getRepeatMode fall back.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Stored preference first; only when no preferences exist does it fall back to the activity's
     * list, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the activity's list, the service, and
     * finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * A fixed file name, unlike getPreferences, which is keyed to the activity's class; shuffle
     * and repeat modes are stored here.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved as listIndex in this activity's own preferences, or to the top when
     * none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition returns to it; -1, as when no row
     * is fully visible, is stored as 0. The list's player state and current track index go into
     * the same file.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Creates the adapter on first use and otherwise swaps in the current list, then restores the
     * scroll position. When audioService is set it also handles auto-play with the same rule as
     * onServiceConnected: a requested track plays only if the service is stopped or paused on
     * another list, and a pending auto-play without a track starts row 0.
     */
    private void setupPlaylistAdapter() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604223));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !fromThisPlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // With nothing pending, the method ends here and autoPlayPending is left as it is.
                if (!autoPlayPending)
                    return;
                boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !fromThisPlaylist)
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the menu, then keeps or removes the share and refresh items by their flags. A
     * refresh item kept here becomes refreshMenuItem, and a loading indicator requested earlier
     * through startProgressWhenReady starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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
            if (startProgressWhenReady) {
                startBlinking();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // createOptionsMenu is the base class's hook, and its result goes back to the framework,
        // which shows the menu only when it is true.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Checks the submenu entries that match the current modes each time the menu opens; any
     * shuffle mode other than SEQUENTIAL checks the "on" entry, and an unmatched repeat mode falls
     * back to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sends a track to SetRingtoneService as ringtone, notification or alarm sound after several
     * checks, each failure showing a long toast: external storage must be mounted, a playlist must
     * exist, the index must be valid and hold an item, the track must not be a live stream, and
     * the ringtone type needs a phone. The service receives the item, the playlist folder and the
     * type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Audio604223.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetToLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetToLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * PHONE_TYPE_NONE means the device has no phone radio; a missing TelephonyManager is treated
     * as having one.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyService = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the three RingtoneManager types used in this class have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getSetToLabel(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    // Moves the current position of a newly loaded playlist to the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only if both lists are in the same order
                    // and the item at that index is the item the service reports as current.
                    // Otherwise the item is searched in the new list, first as an object match and
                    // then by uri. If the service has no current item, the index is -1.
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, service index 4 with the same order and item 4 matching the
                    // current item keeps 4. If the new list was reordered, indexOf finds the item,
                    // say at 7, or indexOfUri matches it by uri; only an index that isValidIndex
                    // accepts is applied.
                    if (index == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Copied whenever the service has a list, including when it equals the activity's
                // list.
                newPlaylist.playerState = audioService.getState();
            }

            // The service ends up with the new list in every case except the early return above.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Looks the seek bar up again if onStop cleared it, then zeroes the bar and the elapsed time.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null)
            progressBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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
     * Handles the playlist manager's broadcasts: LOADED and EXPANDED install the new list,
     * NOT_LOADED starts an expansion, and ERROR ends the loading indicator when expansion failed.
     * SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playServiceListSync;
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: true when the service exists and either has
                // no list or a list isSameAs the old one. A service with no list gives true, one
                // playing another activity's list gives false. Computed after the swap, it would
                // compare against the new list instead.
                playServiceListSync = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                // Read before the swap, because getRepeatMode and getShuffleMode fall back to the
                // current list's fields; the stored modes then overwrite whatever the loaded file
                // held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through a static getter; null leaves the
                // screen unchanged.
                Playlist onLoadPlaylist = Audio604223_PlaylistManager.getLoadedPlaylist();
                if (onLoadPlaylist != null) {
                    playlist = onLoadPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateModeIndicators();

                    // If we retrieved the playlist this way, update the save file.
                    savePlaylistFile();

                    if (playServiceListSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateServiceState();

                    // A service left paused on the newly installed list makes the elapsed time
                    // blink.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinkTimer();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No playlist, expand it.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a loaded list, again made before playlist is replaced.
                playServiceListSync = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist onExpandPlaylist = Audio604223_PlaylistManager.getLoadedPlaylist();
                if (onExpandPlaylist != null) {
                    playlist = onExpandPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupPlaylistAdapter();
                    updateModeIndicators();

                    if (playServiceListSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs even when no list came back, so the indicator started by expandPlaylist
                // ends in every case.
                stopBlinking();
            } else if ("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Intentionally blank
            } else if ("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must be a PlaylistStatus name, since valueOf throws for
                    // anything else; only ERROR_EXPANDING gets a response.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopBlinking();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Follows the audio service's broadcasts, but only while it plays this activity's list;
     * broadcasts arriving while audioService is null or on another list are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
                // an unknown name and for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing counts as playing for the buttons, so pause shows while the track
                    // loads; the title comes from the service and the bar and time go back to
                    // zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        hideTrackInfoMessage();
                        if (progressBar != null)
                            progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        hideTrackInfoMessage();

                        // The one case where we don't clear the title is showing No Track.
                        if (currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    // updateServiceState reads duration and position and restarts the
                    // once-a-second poll.
                    case Playing:
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        hideTrackInfoMessage();
                        break;

                    // Paused leaves the position on screen and makes it blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;

                    default:
                        break;
                }

                // Adapter may need to know about the state change
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String streamMetadata = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise, while the service is stopped and a real
                // title is shown, the new text is blanked; metadata arriving after a stop gives ""
                // rather than a song name.
                if (streamMetadata == null || streamMetadata.length() == 0) {
                    streamMetadata = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && currentTrackTitle != null && !currentTrackTitle.equals(getString(R.string.no_track))) {
                    streamMetadata = "";
                }

                setTrackTitleText(streamMetadata);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Intentionally blank
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String streamMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (streamMessage != null)
                    setTrackTitleText(streamMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intentionally blank
        }
    }

    /**
     * Looks the view up on first use; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * The text is recorded even when the view is absent, because other handlers compare against
     * currentTrackTitle and it is saved as StatusText.
     */
    private void setTrackTitleText(String titleText) {
        currentTrackTitle = titleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    /**
     * Starts an expansion. A bare list with only id, name and the current modes goes to the
     * manager through the static setter, while the intent carries the resource ids of the file,
     * title, description and type arrays plus the save file name. SAVE_AFTER_EXPANDING asks the
     * manager to write the file afterwards, and the EXPANDED or ERROR broadcast ends the loading
     * indicator started at the end.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604223_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Same id and class name as the list built directly in onCreate.
        builder.id = "Audio604223/playlist_129";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio604223_PlaylistManager.setPlaylist(builder.build());

        playlistIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604223_track_files);
        playlistIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604223_track_titles);
        playlistIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604223_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604223_track_types);
        playlistIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604223_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        startBlinking();
    }

    /**
     * A color of -1 keeps the control bar's background; the foreground color goes to
     * applyThemeColors, where -1 means take it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int color, int foregroundColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Entries use the row index as item id and the action as group id, which onContextItemSelected
     * reads back: 6 info (only for a non-null item), 1 ringtone, 2 notification, 3 alarm, 4 share.
     * An invalid index gets no entries.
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
            // The ringtone entry needs a phone, matching the check in setAsRingtone.
            if (ringtoneMenuEnabled && hasCellularPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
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
    protected final String getActivityTitle() {
        return getString(R.string.Audio604223_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return appHelper.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Menu items carry the row index as item id and the action as group id. Groups 1 to 4 and 6
     * come from onCreateItemContextMenu, the others from the playlist adapter; id -1 and unknown
     * groups go to the base class, and each handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // Group ids match the ones used in buildContextMenu and by the playlist adapter
        switch (item.getGroupId()) {
            // Sound choices run through a chain: without write-settings access the settings screen
            // comes first, then the storage permission, then setAsRingtone.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String shareData = buildTrackSubtitle(track);
                            if (shareData.length() == 0)
                                shareData = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareData);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                        startActivity(intent);
                }
                break;

            // The lookup begins in onPrepareDialog(3), which reads pendingInfoItem, so the field
            // is set before the dialog is shown.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        pendingInfoItem = track;
                        showDialog(3);
                    }
                }
                break;

            // Downloads a track and plays it when done. The PLAY intent for AudioService is
            // wrapped in a PendingIntent given to the cache service; it carries the row, playlist
            // id, manager prefix, title and a nested PendingIntent that loads the saved playlist
            // file. Live streams and tracks that are not cacheable are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next,
                        // because one whose intent differs only in extras would otherwise match an
                        // existing PendingIntent and keep that one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;

                        String title = track.title;
                        Intent resultIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        resultIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                        resultIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null) {
                            resultIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        resultIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604223_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            resultIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604223_PlaylistManager.createLoadIntent(this, "Audio604223_playlist.json");
                        resultIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent resultPendingIntent = PendingIntent.getService(this, requestCode, resultIntent, 0);
                        if (resultPendingIntent != null) {
                            // With the cache service bound the call goes direct; otherwise a
                            // DOWNLOAD intent with AUTOPLAY starts the service to do the same.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, resultPendingIntent);
                            } else {
                                Intent cacheServiceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", resultPendingIntent);
                                startService(cacheServiceIntent);
                            }

                            getEventName();
                            getString(R.string.Audio604223_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604223");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only; when the service has to be started, AUTOPLAY is false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheServiceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                            cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(cacheServiceIntent);
                        } else {
                            cacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; while it is null the choice is ignored.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;

            // Both groups play the row and log a Play event.
            case 14:
            case 15:
                playTrackAt(index);

                getEventName();
                getString(R.string.Audio604223_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604223");
                break;

            // Pause here and stop below act only on the row the service is currently playing from
            // this list; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (fromThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (fromThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            // Restart: a row that is current in this list seeks to 0, and with the cache service
            // bound the row's stored progress is set to 0 whether current or not. Rows are redrawn
            // when either happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean fromThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean doReset = false;
                    if (fromThisPlaylist && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        doReset = true;
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(index), 0);
                        doReset = true;
                    }
                    if (doReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached file, directly through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (cacheService == null) {
                            Intent cacheServiceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                            startService(cacheServiceIntent);
                        } else {
                            cacheService.deleteFile(track.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If access is now granted and a
     * request is still pending, requestStoragePermission continues the chain and may set the sound
     * at once; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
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
        if (view == null)
            return;

        int viewId = view.getId();
        // Play hands the list to the service and starts at the list's current index, or 0 when
        // there is no list; nothing happens while audioService is null.
        if (viewId == R.id.play) {
            if (audioService == null) {
                return;
            }

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;

            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio604223.this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist == null ? 0 : playlist.getCurrentIndex());
            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            startService(startIntent);

            getEventName();
            getString(R.string.Audio604223_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604223");
        } else if (viewId == R.id.pause) {
            if (audioService == null)
                return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio604223.this, audioService.getClass());
            startService(pauseIntent);
        } else if (viewId == R.id.stop) {
            if (audioService == null)
                return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio604223.this, audioService.getClass());
            startService(stopIntent);
        } else if (viewId == R.id.prev) {
            // Previous and next go to the service only while it plays this list; otherwise only
            // the list's own position moves and the rows redraw, so the next play starts there.
            if (isPlayingThisPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    // Adapter may need to know.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Audio604223.this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    // Adapter may need to know.
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
            // naming the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each time.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A false result passes the item on to the base class too. The shuffle entries set the
        // mode and still pass it on, and the repeat entries pass it on only when there is no list
        // to change.
        boolean success = true;

        switch (item.getItemId()) {
            // The scroll position is saved first, so setupPlaylistAdapter can restore it once the
            // expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getString(R.string.Audio604223_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604223");
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Share text prefers what the service reports: its now-playing text in the
            // listening_to format, unless it is the no_track placeholder, followed by a space and
            // the current item's uri when it has a URL. Without a prepared service it uses the
            // list's current track through buildTrackSubtitle.
            case R.id.share: {
                String shareData = "";
                if (audioService != null && audioService.isPrepared()) {
                    String localTitle = audioService.getNowPlayingText();
                    if (localTitle != null && localTitle.length() > 0 && !localTitle.equals(getString(R.string.no_track)))
                        shareData = getString(R.string.listening_to, localTitle);
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (shareData.length() > 0)
                            shareData += " ";
                        shareData += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareData = buildTrackSubtitle(playlist.getCurrentItem());
                }
                if (shareData.length() == 0)
                    shareData = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareData);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            default:
                success = false;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    /**
     * One Toast is reused and its text replaced, so quick repeated taps change the shown message
     * instead of queuing a toast each.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the active tint: the given color, or with -1 the toolbar theme's foreground, while a
     * theme without toolbar_theme keeps the previous tint. The inactive tint is derived from it
     * and defaults to the active one. Play, pause, previous, next and the texts get the active
     * tint, the mode indicators the inactive one until updateModeIndicators recolors them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int colorStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (colorStyle != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, colorStyle));
                shuffleColor = color;
            }
        } else {
            shuffleColor = color;
        }

        repeatColor = shuffleColor;

        int colorStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (colorStyle != 0) {
            repeatColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, colorStyle), shuffleColor);
        }

        ImageView controlView = (ImageView) findViewById(R.id.play);
        if (controlView != null)
            controlView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById(R.id.pause);
        if (controlView != null)
            controlView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(shuffleColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(shuffleColor);

        controlView = (ImageView) findViewById(R.id.prev);
        if (controlView != null)
            controlView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById(R.id.next);
        if (controlView != null)
            controlView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (controlView != null)
            controlView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);

        controlView = (ImageView) findViewById(R.id.indicator_repeat);
        if (controlView != null)
            controlView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(shuffleColor);
    }

    /**
     * The control bar is inflated from its ViewStub before any button is looked up. Saved state is
     * restored next, then the playlist is obtained in one of three ways: loaded from file by the
     * manager for an expandable list, built here from the resource arrays, or taken from a manager
     * that is still busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604223_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton ibPrev = (ImageButton) findViewById(R.id.prev);
        if (ibPrev != null)
            ibPrev.setOnClickListener(this);

        ImageButton ibNext = (ImageButton) findViewById(R.id.next);
        if (ibNext != null)
            ibNext.setOnClickListener(this);

        ImageButton ibShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibShuffle != null)
            ibShuffle.setOnClickListener(this);

        ImageButton ibRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ibRepeat != null)
            ibRepeat.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not change with its adapter's content, so item changes
        // need no full relayout.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restore button states and other UI variables
        boolean trackInfoPending;
        // Restores what onSaveInstanceState wrote; a lookup that was still running counts as
        // pending track info.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            currentTrackTitle = savedInstanceState.getString("StatusText");
            if (currentTrackTitle != null) {
                setTrackTitleText(currentTrackTitle);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // See if we have a track index to play
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so recreating the activity, as on rotation,
        // does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, an expandable list is loaded from file, while a fixed list is
        // built right here from the resource arrays and shown at once.
        if (!Audio604223_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604223_track_types, R.array.Audio604223_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Accept a cached playlist up to a day old unless track info is being restored
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio604223/playlist_129";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio604223_track_files,
                        R.array.Audio604223_track_titles, R.array.Audio604223_track_descriptions,
                        R.array.Audio604223_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.name = getClass().getName();
                playlist = trackBuilder.build();
                setupPlaylistAdapter();
            }
        } else {
            // With the manager busy, the flags come from the Bundle on recreation and are computed
            // only on a fresh start. The list may still be null; a later LOADED or EXPANDED
            // broadcast then installs it.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604223_track_types,
                        R.array.Audio604223_track_files);
            }
            playlist = Audio604223_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                setupPlaylistAdapter();
            }
            if (Audio604223_PlaylistManager.isExpanding(this)) {
                startBlinking();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes the tints come from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info; both OK and cancel clear showingTrackInfo, and onPrepareDialog
     * fills its fields on each show. Dialog 3 is an indeterminate progress dialog whose cancel
     * stops the running lookup. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running lookup is cancelled and the dialog removed; without a
                        // task the dialog just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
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
     * Cancels a running lookup and drops the service reference, so callbacks arriving later find
     * it null; the blink timer is stopped before the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;

        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        activityRetained = false;
    }

    /**
     * For dialog 2, each optional section hides its heading, divider line and text when its text
     * is empty. For dialog 3 it starts the lookup for pendingInfoItem: live streams use
     * StreamInfoTask unless the uri equals lastErrorHtml, assets use AssetInfoTask, and other
     * tracks RemoteInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headerView;
                View lineView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or null title shows track_has_no_title instead.
                if (textView != null)
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                headerView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) headerView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The post runs after layout, when the text has its height; ScrollView
                        // clamps scrollTo to its content, so scrolling earlier could stop short.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view has been laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) headerView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // A live stream whose uri equals lastErrorHtml gets the empty result at once
                // instead of a new request.
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        pendingInfoItem = item;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new Audio604223_TrackInfoResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        // The stream task receives only the uri.
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                // pendingInfoItem is set before the task starts, so onSaveInstanceState can save
                // it while the lookup runs.
                pendingInfoItem = item;
                TrackInfoListener tagListener = new Audio604223_TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String dir = playlist != null ? playlist.folder : null;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                        // or empty folder uses the uri alone.
                        String path = dir != null && !"".equals(dir) ? dir + "/" + fileName : fileName;
                        // openFd throws an IOException for an asset it cannot open as a file
                        // descriptor, such as a compressed one; the catch then shows the info
                        // dialog with the item's own title and description.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any track that is neither a live stream nor an asset is read from its uri.
                RemoteInfoTask urlTask = new RemoteInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without a pending item no lookup starts, and the progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * The result carries no row index, so the one stored by requestStoragePermission is used.
     * Empty grantResults, as when the request is cancelled, sets nothing; pending state is cleared
     * for every request code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable list, coming back re-expands it when the manager's status is EXPANDED and
     * reloads a file up to a day old when it is SAVED; other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604223_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is taken from the live view
     * here, since only the view holds where the user scrolled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", currentTrackTitle);
    }

    /**
     * Binds the audio service with a START intent unless a bind is already requested or done,
     * binds the cache service, and registers the three receivers for service, ringtone and
     * playlist broadcasts. updateServiceState then shows the controls idle until
     * onServiceConnected runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Track user's preferred playback stream type
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if needed; onStop ends the binding.
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Marked bound as soon as the bind is requested, so onStop unbinds even if the
            // connection has not arrived yet.
            cacheServiceBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604223.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateServiceState();
    }

    /**
     * Mirrors onStart: saves an expandable list unless the manager is still saving or expanding,
     * cancels the cache sync, unbinds both services, unregisters the receivers and drops view
     * references.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio604223_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unbinds when a bind was only requested, since bindService was still called.
        if (serviceBindRequested || serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling these makes the next use look the views up again.
        trackTitleView = null;
        progressBar = null;

        // Collapses the refresh indicator and clears any waiting request.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the playlist and both services through it on a
         * worker thread.
         */
        Audio604223 activity;

        /**
         * For each track with a cache entry: a downloaded flag with caching off or no file on disk
         * is cleared; a DOWNLOADED state without the flag becomes downloaded or NONE; a QUEUED
         * item starts downloading when auto-download is on; PLAYING or STREAMING on a track that
         * is not the one playing becomes STOPPED. The current track then gets STREAMING, PLAYING
         * or PAUSED from the player. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean playingThis = currentPlaylist.isSameAs(player.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item for the matches test below.
                    AudioItem currentItem = playingThis ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    changed = false;
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // loop between tracks.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (playingThis && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A player neither playing nor paused leaves the track's state
                                    // untouched.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags and DOWNLOADED states are
                    // reconciled; playback states stay as they are.
                    int count = currentPlaylist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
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
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; rows redraw only when the task was not cancelled and reported a
         * change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
