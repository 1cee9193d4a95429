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
import android.text.format.DateUtils;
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
 * The activity listens to clicks on its own playback controls and receives row clicks and context
 * menu requests from PlaylistAdapter, which is handed this instance for both roles in
 * setupAdapter.
 */
public class Audio602965 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean sFlag = true;
    /**
     * Static, so every instance of the activity shares one policy object; shouldShowAds is the
     * only reader in this class.
     */
    private static MivorioActivity.AdPolicy sAdPolicy = new MivorioActivity.AdPolicy();
    /**
     * Set only by applyColors, and only when it receives a colour other than -1, which it then
     * paints behind the music controls.
     */
    private int backgroundColor;
    /**
     * Mirrors whatever setTrackTitle last showed, even when the title view could not be found.
     * refreshPlaybackUi and the broadcast handlers compare it with the no_track string to decide
     * whether a title may be replaced, and it is saved and restored across recreation.
     */
    String statusText;
    /**
     * Taken from the binder's weak reference, so it can be null even after a connection. It is
     * cleared in onDestroy, and nearly every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * A non-null receiver field means the receiver is registered with broadcastManager; onStart
     * registers only null fields and onStop unregisters and nulls them again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when the cache connection arrives. The context menu handlers fall back to starting
     * AudioCacheService with an Intent whenever this is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a reconciliation
     * never outlives the visible activity.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is saved only while the dialog is showing and
     * applied after layout in onPrepareDialog; showTrackInfo resets it to 0 for new contents.
     */
    int trackInfoScrollY;
    /**
     * This field and the five after it hold the text of the track info dialog. showTrackInfo fills
     * them, onPrepareDialog hides any section whose text is null or empty, and they survive
     * recreation through the instance state Bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track info lookup is wanted or running. It is set before showDialog(3)
     * because onPrepareDialog reads it to pick the lookup, and it is parcelled in
     * onSaveInstanceState so a recreated activity restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * showTrackInfo and the IO failure path null it once it is finished.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a stream URI by isNewBadHtml to decide whether a stream lookup is attempted;
     * it is kept across recreation under the key LastBad7Html. Marked volatile because it is
     * shared between threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand. onStop
     * saves the list and onRestart re-syncs with the manager only in that case.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first service-aware setup plays track 0. onCreate clears it, and it is reset
     * to false once a playback decision has been made with the service present.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainedInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, captured in onCreateOptionsMenu only when refreshNeeded is true, so
     * null means either no menu yet or no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation request made before the options menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action is kept or removed from the menu.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment dialog 2 is shown until the user dismisses it. It is restored in
     * onCreate so the track info dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity displays. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and may become the same object the service plays when onServiceConnected adopts
     * the running list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask loadingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Passed to TrackLabels.getLabel only when no share text could be built from a track.
     */
    int currentIndex = -1;
    /**
     * Pair of fields that carry a ringtone request across the asynchronous permission and settings
     * screens. The code is 1, 2 or 3 for ringtone, notification or alarm, and -1 in both fields
     * means no request is outstanding.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial value is replaced by applyThemeColors during onCreate. Accent colour is used for the
     * main controls and for active shuffle or repeat indicators.
     */
    private int accentColor = -536870913;
    /**
     * Colour for the shuffle and repeat indicators when their mode is off; applyThemeColors
     * derives it from the accent colour.
     */
    private int secondaryColor = -536870913;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that onStart does
     * not bind twice and onStop unbinds even if the connection never came.
     */
    private boolean bindRequested = false;
    /**
     * This flag and the next three gate both the creation of the matching context menu items and
     * the handling of a selected item; nothing shown here changes them from true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the action bar or
     * removed from the menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Toggled on every blink tick; the current time view is shown when it is true and hidden when
     * it is false, so successive ticks alternate.
     */
    private boolean titleVisible = false;
    /**
     * Built on the thread that constructs the activity, the main thread, so runnables posted here
     * may touch views even when posted from a lookup task's callback.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation time, or -1 if no display was returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, with -1 meaning none. It is
     * consumed once, by whichever of setupAdapter and onServiceConnected first sees both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    // Manages the state of the player service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Stores the service, redraws the controls, settles which playlist object the service and
        // the list share, then consumes any pending auto-play request. It runs again on every
        // rebind, so each step must tolerate already being in place.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Services outlive activities, so the binder only holds a weak reference.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Write the current state on the UI (may have missed a broadcast).
            refreshPlaybackUi();
            // A Paused broadcast sent before binding was missed, so the blinking of the current
            // time is started here when the service is already paused on this list.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // Both the playlist and the service are needed for what follows; without either, only
            // the shuffle and repeat indicators are refreshed.
            if (playlist != null && audioService != null) {
                Playlist running = audioService.getPlaylist();
                if (running != null && running.size() != 0) {
                    // If the running playlist is the one in this list, show the running one.
                    if (playlist.isSameAs(running)) {
                        // Adopting the running object means the adapter, this activity and the
                        // service all see the same current index as playback advances.
                        playlist = running;
                        // The retry counter is reset and auto-start turned off on every hand-over
                        // to the service; the same pair recurs wherever a list or command is given
                        // to the service.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(running);
                        }
                    }
                } else {
                    // If the service has not had a list, give it this one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // The requested track starts only if the service is stopped, or paused on another
                // list. For example, with autoPlayTrack 3 and the service paused on this same
                // list, nothing is played and the request is dropped.
                if (autoPlayTrack >= 0) {
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Always update the buttons on the controller.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    // Manages the state of the cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at its current data file and passes the activity-specific file
        // name to mergeAndDelete, then starts a fresh CacheSyncTask. The activity field of the
        // task is set before execute because doInBackground reads it immediately.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602965_cache.dat");
            syncTask = new CacheSyncTask();
            syncTask.activity = Audio602965.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache binding is gone, so any pending loading reference is dropped along with
            // it.
            loadingTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Visibility is applied from the flag before the flag flips, so a tick with
            // titleVisible false hides the current time and the next tick shows it again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it is playing and stops by itself as soon as the
     * service is no longer playing. A position of -1 is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosn = audioService.getPosition();
                    if (seekPosn != -1) {
                        seekBar.setProgress(seekPosn);
                        setCurrentTimeText(TimeFormatter.format(seekPosn));
                    } else {
                        seekBar.setProgress(seekPosn);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable reposts itself on the seek bar; when playback stops it is
                        // simply not reposted, which ends the loop.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Opens the refresh action view as a busy indicator. Before onCreateOptionsMenu has captured
     * the item, the request is only recorded in progressWhenReady and replayed when the menu is
     * built.
     */
    private void toggleRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Menu item is not yet defined - save the need to show it.
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the item exists and always drops any deferred request, so a
     * finished expansion cannot start the animation later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service. The seek bar is looked up again on each call
     * because onStop nulls the cached reference. When the service plays this activity's list, the
     * controls show its track, time and play state; otherwise everything is reset to the idle
     * no_track view.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // If the correct playlist is playing and we have a reference
            // to the service, update the display.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // A list can be playing without a loaded track, in which case only the progress is
                // zeroed.
                final boolean isCurrentTrack = audioService.hasTrack();
                if (isCurrentTrack) {
                    seekBar.setMax(audioService.getDuration());
                    // Refresh the title if it is not already set.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update the time display
                    int seekPosn = audioService.getPosition();
                    if (seekPosn != -1) {
                        seekBar.setProgress(seekPosn);
                        setCurrentTimeText(TimeFormatter.format(seekPosn));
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
                    // If playing, start the progress updates
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second poller; it keeps itself going only while the
                        // service reports playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every refresh; it seeks the service only while
                // this activity's list is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Programmatic setProgress calls from the poller and
                        // from broadcasts also reach this method, and seeking on them would feed
                        // positions back to the service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // The broadcast update may lag behind user actions.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Not playing this list - reset UI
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
        }
    }

    /**
     * Hands the list to the playlist manager through its static setter before starting the service
     * with the SAVE action, so the playlist must be set first. The target file name matches the
     * one used by loadPlaylist and expandPlaylist.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.action.SAVE", null,
                this, Audio602965_PlaylistManager.class);
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602965_playlist.json");
        Audio602965_PlaylistManager.setCurrentPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * Blinking can stop while the time is hidden, so the view is forced back to visible.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text as the title with any artist, album and year in parentheses, followed by
     * the URI when the item has one. For example, title A, no artist, album B and year 1999 give
     * "A (B, 1999)", and with a URI u, "A (B, 1999) u". An item without a title gives just its
     * URI, and a null item gives an empty string; either way the result is wrapped in the
     * listening_to string.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        // Build the message describing the track.
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only if at least one detail is non-empty, so a bare
                // title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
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
                    title = details + ")";
                }
                if (item.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // No title to start the description
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    // Load the playlist, specifying the maximum saved age.
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent pmIntent = new Intent("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.action.LOAD", null,
                this, Audio602965_PlaylistManager.class);
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602965_playlist.json");
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(pmIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Takes a finished lookup's result and shows it in dialog 2. The task and pending item are
     * cleared first, so a later save or cancel does not treat the lookup as running. The dialog
     * work is posted to the main-thread handler because the caller may run elsewhere.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        // The task has completed - free the reference to it.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes the progress dialog before the info dialog opens; removeDialog also
                    // discards it, so the next lookup gets a fresh one.
                    removeDialog(3);
                    String info;
                    // A null result or the shared empty instance, which is compared by identity,
                    // both mean no stream statistics, and only the item's title and description
                    // are shown.
                    if (loadResult != null && loadResult != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes under the item title after a
                        // blank line.
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds five lines: online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, joined with
                        // the platform line separator.
                        info = getString(loadResult.online != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(loadResult.currentListeners),
                                        Integer.valueOf(loadResult.uniqueListeners))
                                + newline
                                + getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(loadResult.peakListeners))
                                + newline
                                + getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(loadResult.maxListeners))
                                + newline
                                + getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Artist, album and year are blanked for every result handled here, so those
                    // sections stay hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New contents start scrolled to the top, whatever offset the last dialog had.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) leads to onPrepareDialog, which reads the fields assigned
                    // above, so they must be set before this call.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode the current drawable is kept and tinted with the accent colour. In every
     * other mode the plain shuffle icon is restored and tinted with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's list and to the service's list, then updates the
     * indicator, persists the mode and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            // The service's list is reshuffled only if its order differs from this activity's
            // list. When both are the same object, which was just shuffled above, it is not
            // shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                // Stored under PLAYLIST_MODE by constant name, so readSavedShuffleMode can turn it
                // back with valueOf; commit writes synchronously before returning.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and the default use the plain icon with the secondary colour, ONE_TRACK uses the
     * repeat-one icon, and ALL_TRACKS the plain icon, both with the accent colour. The default
     * case returns early after setting its own filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    // repeat is off
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    // only repeating current track
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    // repeating all tracks
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service first, then on the list, then updates the indicator and
     * persists the name under REPEAT_MODE for readSavedRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * running and the service's list is this activity's list, so playback of another list still
     * shows play. Buttons are looked up lazily and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the recorded one; a null URI gives false, which
     * makes a stream lookup fall back to an empty result.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Empties the track info dialog contents, so a new track keeps no values of the last one.
    void clearTrackInfoViews() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // The track info dialog shows newly assigned contents from the top.
    void refreshTrackInfoText() {
        trackInfoScrollY = 0;
    }

    // The lookup is over: no task or pending item is left to restart after a recreation.
    void clearPendingTrackState() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /**
     * False without a bound cache service or with a null or empty path; otherwise checks the file
     * at the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * The request code and track index are stored before anything else, because the answer may
     * arrive later in a dialog listener or in onRequestPermissionsResult, and both read these
     * fields. When the storage permission is already held, the ringtone is set at once and the
     * pending state is cleared.
     */
    private void requestStoragePermission(int activityRequestCode, int trackIndex) {
        pendingRequestCode = activityRequestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if they agree.
                String permissionMessage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener permissionListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The stored code is reused as the permission request code, so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio602965.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                // Declining ends the request, so a later result cannot act on a
                                // stale index.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(permissionMessage, permissionListener, cancelListener);
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    activityRequestCode);
            return;
        }
        // Codes 1, 2 and 3 match the context menu group ids for ringtone, notification sound and
        // alarm sound.
        switch (pendingRequestCode) {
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
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One Toast is reused, so a new message replaces the current text instead of queueing behind
     * it.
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

    // Passes the loaded playlist to the service, keeping the playing track selected.
    private void updateServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist running = audioService.getPlaylist();
            if (running != null) {
                Playlist.prepare();
                // When the running list does not match this activity's list and is not the same as
                // the loaded one, the method returns and the service keeps its list. When it
                // matches this activity's list but is not the same as the loaded one, the index
                // step is skipped and the loaded list is still installed.
                if (!running.matches(playlist) || running.isSameAs(loaded)) {
                    if (!running.isSameAs(loaded)) {
                        return;
                    }
                    // Update the current index, as it may have been advanced
                    // if playing before the list was refreshed.
                    int playingIndex = running.getCurrentIndex();
                    // The running list's index is kept only if it is valid, the running list
                    // matches the loaded one, and the item there is the service's current item.
                    // Otherwise the current item is searched for in the loaded list, first as an
                    // item and then by URI. For example, if the search finds it at 2, the loaded
                    // list's current index becomes 2.
                    if (playingIndex == -1 || !running.matches(loaded)
                            || !AudioItem.areSame(running.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            playingIndex = loaded.indexOf(current);
                            if (playingIndex == -1) {
                                playingIndex = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the loaded list's own current
                    // index untouched.
                    if (loaded.isValidIndex(playingIndex)) {
                        loaded.setCurrentIndex(playingIndex);
                    }
                }
                // Also update the play state.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Explains the need first, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult recognises that code and continues with the storage
     * permission step.
     */
    private void requestWriteSettings(int activityRequestCode, int trackIndex) {
        pendingRequestCode = activityRequestCode;
        pendingTrackIndex = trackIndex;
        // Explain to the user why the settings screen is about to open.
        String permissionMessage = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        // Requires permission to write settings so we can set the ringtone.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:net.mivorio.dev528355.app520497");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        return;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(permissionMessage, permissionListener, cancelListener);
    }

    /**
     * The view is looked up on first use and cached; onStop does not clear this one.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A colorPrimary of -1 means the accent comes from the text colour of the toolbar theme; any
     * other value is used directly. The secondary colour is derived from the accent through the
     * same theme. The local views declared below shadow the cached fields, which this method
     * leaves untouched.
     */
    private void applyThemeColors(int colorPrimary) {
        if (colorPrimary == -1) {
            // Take the colour from the toolbar theme.
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme and -1 passed, the accent keeps its previous value, which is
            // the field's initial value on the first call.
            if (id != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, id);
                accentColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            accentColor = colorPrimary;
        }
        secondaryColor = accentColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, id);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themedContext, accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators start with the secondary colour here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the accent when a mode is on.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a list exists, the index is valid, the
     * track is not a live stream, and, for a ringtone, the device has telephony. Each failure
     * shows its own long Toast. On success SetRingtoneService receives the item, the list's folder
     * and the type, and reports back through broadcasts.
     */
    private void setAsRingtone(int trackIndex, int audioType) {
        AudioItem track;
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                } else {
                    track = null;
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(audioType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && audioType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Invoke the set ringtone service
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE",
                                audioType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(audioType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Marks the track as current in the list, then tells the service to play it by index. The
     * service is given this activity's list first, so a tap always switches playback to this list.
     * Nothing is sent without an adapter item or a service, although the list's current index has
     * already changed by then.
     */
    private void playTrack(int posn) {
        // Tell the playlist we are playing this item.
        if (playlist != null)
            playlist.setCurrentIndex(posn);
        // Assumes onCreate has set recyclerView; the track is read through the adapter, which
        // holds the same list.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(posn) : null;
        if (track != null && audioService != null) {
            // Make sure the service has the current playlist.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", posn);
            // startService keeps the service running on its own, apart from the binding, so
            // playback continues after the activity unbinds.
            startService(intent);
            // Update controller
            trackTitleView = null;
            // When not yet bound, the binding is made with the same Intent, and onServiceConnected
            // later calls refreshPlaybackUi.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * The text is stored even when no view is found, so onSaveInstanceState still keeps it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Only the three RingtoneManager types used in this class have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int audioType) {
        String type;
        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE:
                type = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                type = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                type = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
        return type;
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays. A seed playlist built by
     * Playlist.PlaylistExpander carries the id, the persisted modes and this class name through
     * the manager's static holder. The manager saves after expanding and replies with
     * PLAYLIST_EXPANDED, and the refresh animation runs until then. The application context is
     * used for the Intent.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602965_PlaylistManager.class);
        // Create a simple Playlist object we can use to preserve the repeat and shuffle mode.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602965/playlist_48";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Get the shuffle and repeat mode from the persisted preferences.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // Make a note of the class we need to notify when we are done.
        expander.name = getClass().getName();
        Audio602965_PlaylistManager.setCurrentPlaylist(expander.build());
        // Tell the playlist manager where to get the arrays of media details.
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602965_track_files);
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602965_track_titles);
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602965_track_descriptions);
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602965_track_types);
        // Tell the playlist manager where to save the expanded playlist when it is done.
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602965_playlist.json");
        // Tell the playlist manager to save as soon as it is expanded.
        pmIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        // Let the user know something is going on.
        toggleRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position. If the service is already known, it settles any pending auto-play here;
     * otherwise onServiceConnected applies the same rules when the binding arrives.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity is passed as both the context menu listener and the item click
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio602965));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restore the list position, but don't start playing until the service arrives.
        restoreScrollPosition();
        // Check whether we need to autoplay
        if (playlist != null && audioService != null) {
            // An explicit track request wins over the generic auto-play flag, and is played only
            // if the service is stopped or paused on another list.
            if (autoPlayTrack >= 0) {
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending and no track requested, so there is nothing left to decide.
                if (!autoPlayPending) {
                    return;
                }
                boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaying)) {
                    // Play the first track.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Resets the seek bar and time label when playback stops; the seek bar is looked up again if
     * onStop cleared it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Named preferences file that holds the shuffle and repeat modes. It is separate from
     * getPreferences, which uses a file private to this activity class and holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode returns OFF when no value is saved,
     * the playlist, service and OFF fallbacks are reached only if getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = readSavedRepeatMode();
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
     * Same order as getRepeatMode: the saved preference, with SEQUENTIAL as its default, then the
     * list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = readSavedShuffleMode();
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

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode saved = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant; it never returns null.
            saved = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return saved;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode saved = null;
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            // valueOf throws IllegalArgumentException for a stored name that is not a ShuffleMode
            // constant.
            saved = Playlist.ShuffleMode.valueOf(sp.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return saved;
    }

    /**
     * Scrolls to the row saved by saveScrollState, or to row 0 when nothing is saved or before the
     * layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, together with the list's play state and current track, in
     * the activity's own preferences.
     */
    private void saveScrollState() {
        // save the state of the list
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is completely visible, for example an empty list, and
            // is stored as 0.
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor ed = sp.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Central test for whether the service's list is this activity's list. It gates the control
     * updates, the broadcast handlers and the prev and next buttons.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M the permission is granted at install, so only newer releases ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        // On Android Marshmallow and above, the user must approve this permission.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE, as on a device
     * without a phone radio, hides the ringtone item and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A color of -1 leaves the controls' background as it is; colorPrimary is passed on, where -1
     * means the toolbar theme decides the accent.
     */
    @Override
    protected final void applyColors(int color, int colorPrimary) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(colorPrimary);
    }

    /**
     * Builds the context menu for an item of the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Group ids name the action and the item id carries the row index, which
        // onContextItemSelected decodes. For example, a long press on row 5 adds items with id 5
        // in groups 6, 1, 2, 3 and 4. Track info is offered only when the row has an item.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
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

    /**
     * Get the activity classes for the navigation drawer.
     *
     * @return the array of activity classes.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Respond to the user selecting an item from the Playlist.
     */
    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before any
        // playback or logging.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventCategory();
        getString(R.string.Audio602965_activity_title);
        // Every play request from this screen is logged with the same category, action and label.
        Analytics.logEvent("Audio", "Play", "Audio602965");
    }

    /**
     * Get the title for display on this activity.
     */
    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602965_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        // Delegates to the shared static policy with a placement argument of "none".
        return sAdPolicy.isAllowed(this, "none");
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

    // Called when returning from the write-settings screen.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettings. The result code is not consulted; the
        // permission is read back from the system instead.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continue to request the storage permission if necessary.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The superclass always receives the result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the service this activity's list, then starts playback at the list's current
        // index, or 0 without a list, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                // Ensure the service contains the current list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventCategory();
                getString(R.string.Audio602965_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602965");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Send an Intent with the pause action
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                // Send an Intent with the stop action
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // If the current list is playing, jump to the previous track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                // Otherwise only move the selection in the list.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            // If the current list is playing, jump to the next track
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                // Otherwise only move the selection in the list.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes, reading the persisted mode rather than the
            // list's.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, and back to OFF, with a Toast
            // naming each new mode.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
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
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        Intent serviceIntent;
        AudioItem track;
        // The menu item id is the row index set in onCreateItemContextMenu; -1 means the item was
        // not one of these row actions and goes to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            // The pending item must be set before showDialog(3), because onPrepareDialog for that
            // dialog reads it to start the lookup.
            if (groupId == 6) {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        pendingTrackInfoItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            switch (groupId) {
                case 1:
                    // Write-settings comes first when missing; its settings screen returns through
                    // onActivityResult to requestStoragePermission, so both permissions are in
                    // place before the ringtone is set.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if (track != null) {
                                String shareText = describeItem(track);
                                // Fallback text built from currentIndex when the description comes
                                // out empty.
                                if (shareText.length() == 0) {
                                    // This may not be the desired track, but we have nothing better.
                                    shareText = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, currentIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only cacheable tracks that are not live streams can be downloaded. The
                        // service play request is wrapped in a PendingIntent, so the track can be
                        // played after the download completes even if this activity is gone.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Download the track and play it when the download completes.
                            int requestCode = RequestCodes.next();
                            Playlist forPlaying = playlist;
                            String title = trackItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (forPlaying != null) {
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                        forPlaying.id);
                            }
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio602965_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                            }
                            // A second PendingIntent lets the service reload this list from the
                            // saved file, for the case where no list is held in memory when
                            // playback starts.
                            Intent loadIntent = Audio602965_PlaylistManager.createLoadIntent(this,
                                    "Audio602965_playlist.json");
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingPlaybackIntent = PendingIntent.getService(this,
                                    requestCode, playIntent, 0);
                            if (pendingPlaybackIntent != null) {
                                // A bound cache service is told directly; otherwise the service is
                                // started with a DOWNLOAD Intent that carries the same autoplay
                                // PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, pendingPlaybackIntent);
                                } else {
                                    // Start the cache service if it is not running.
                                    intent = new Intent(
                                            "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                            trackItem.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                            pendingPlaybackIntent);
                                    startService(intent);
                                }
                                getEventCategory();
                                getString(R.string.Audio602965_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio602965");
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            // Download without playing: a bound service downloads directly, an
                            // unbound one is started with AUTOPLAY false.
                            if (cacheService == null) {
                                // Start the cache service if it is not running.
                                serviceIntent = new Intent(
                                        "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                cacheService.downloadFile(track.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(index);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventCategory();
                    getString(R.string.Audio602965_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602965");
                    break;
                case 16:
                    // Pause the track if it is the one playing from this list.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 17:
                    // Stop the track if it is the one playing from this list.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case 18:
                    // Rewind: a currently playing track also seeks the service to 0. In both cases
                    // the cache's stored position is reset and the rows are redrawn so any shown
                    // progress updates.
                    if (audioService != null && playlist != null) {
                        boolean notifyChanges = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                            notifyChanges = true;
                        } else if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            notifyChanges = true;
                        }
                        if (notifyChanges) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // A bound cache service deletes the file itself; otherwise the service
                            // is started with a DELETE Intent for the track's URI.
                            if (cacheService == null) {
                                // Start the cache service and tell it to delete this file.
                                serviceIntent = new Intent(
                                        "net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        trackItem.uri);
                                startService(serviceIntent);
                            } else {
                                cacheService.deleteFile(trackItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every recognised group reports handled, even when its guards skipped the action.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls are inflated before any lookup of their views, the state is
        // restored before the playlist decision reads showingTrackInfo, and colours are applied
        // last, once every control exists.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602965_activity_title);

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Initialise the music controls.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row additions do not change the RecyclerView's own size, letting it skip relayout of
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore the activity characteristics if we are re-creating the activity.
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A parcelled pending item means a lookup was running, so it counts like an open
            // dialog when choosing the playlist's maximum age below.
            if (pendingTrackInfoItem != null) {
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
            // Puts the last title back on screen before the service connects and refreshPlaybackUi
            // decides whether to replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Get the track to play from the caller
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Ask the Playlist Manager to load the list,
        // automatically expanding it if necessary.
        boolean managerBusy = Audio602965_PlaylistManager.isLoading(this);
        if (!managerBusy) {
            // If the Playlist Manager is not busy, check that the data set is expandable.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio602965_track_types, R.array.Audio602965_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Load the saved playlist if it is less than a day old,
                // or always reload it while track info is being shown.
                long maxAge = !showingTrackInfo && !gettingTrackInfo ?
                        DateUtils.DAY_IN_MILLIS
                        : 0;
                loadPlaylist(maxAge);
                // The rest is done when we get a broadcast.
            } else {
                // If it is not expandable, create a playlist of constants
                // and set up the display.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio602965/playlist_48";
                Playlist.PlaylistExpander tracks = builder.fromResources(this,
                        R.array.Audio602965_track_files,
                        R.array.Audio602965_track_titles,
                        R.array.Audio602965_track_descriptions,
                        R.array.Audio602965_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Set the shuffle and repeat mode from the persisted preferences.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                // Make a note of the class we need to notify when we are done.
                tracks.name = getClass().getName();
                playlist = tracks.build();
                // Update the UI.
                setupAdapter();
            }
        } else {
            // On a fresh start with a busy manager the expandable flag is computed here; after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602965_track_types, R.array.Audio602965_track_files);
                refreshNeeded = playlistExpandable;
            }
            playlist = Audio602965_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                setupAdapter();
            }
            // An expansion already running shows the refresh animation, deferred through
            // progressWhenReady if the menu does not exist yet.
            if (Audio602965_PlaylistManager.isExpanding(this)) {
                toggleRefreshAnimation();
            }
        }

        // Set volume controls to always apply to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Create and show the ad
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Store the initial rotation.
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // Passing -1 takes the accent colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is created once and reused; onPrepareDialog fills it before each showing.
        // Dialog 3 is an indeterminate progress dialog that is removed, not only dismissed, after
        // each lookup.
        switch (id) {
            case 2:
                // Pass null as the parent view because it's going in the dialog layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dismissing either way clears the flag, so a recreation does not
                                // bring the info dialog back.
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
            case 3:
                // A progress dialog so that we can abort the track info download.
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts a running lookup and forgets its
                        // item, so no result dialog follows.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is kept and pinned to the action bar, or removed entirely.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for lists that need expanding; it is captured so the
        // refresh animation can expand it.
        if (refreshNeeded) {
            // Store the refresh button.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Start progress if it was requested before the menu existed.
            if (progressWhenReady) {
                toggleRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Returns whatever the base class's createOptionsMenu gives for the inflated menu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled, so its callbacks find no task or pending item once
        // the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shows only a Toast; no scrolling is done.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the list position first, so the position can be restored after the
                // expanded list arrives.
                saveScrollState();
                expandPlaylist();
                getEventCategory();
                getString(R.string.Audio602965_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602965");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String msg = "";
                // Built from the service's now-playing text plus the current item's URI. For
                // example, text X and URI u give listening_to applied to X, then a space and u.
                // Without a service track, the list's current item is described instead, and an
                // empty result falls back to the label for currentIndex.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }
                if (msg.length() == 0) {
                    // This may not be the desired track, but we have nothing better.
                    msg = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, currentIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(share);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle entries return false, so the superclass also sees the selection.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop the service if it is running
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // The superclass is consulted only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving in onPause keeps the list position even if the process is later killed.
        saveScrollState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Set up the track information where the user can read it.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View lineView;
                View view;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                // Initialise the artist section.
                view = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Initialise the album section.
                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Initialise the recording year section.
                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Initialise the Shoutcast section.
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                // Initialise the track description section.
                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    // Restoring the scroll is posted because the text has just been set and the
                    // view is not laid out yet; it happens only when the description section is
                    // shown.
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for the pending item. A live stream with a URI unlike the
            // recorded one gets a StreamInfoTask, and otherwise an empty result; an asset gets an
            // AssetInfoTask on its file descriptor; anything else a RemoteInfoTask on its URI.
            // Each task's listener is given this activity and the item.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        // Retrieve the Shoutcast data of the stream.
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Audio602965ResultListener(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(new Audio602965TrackInfoListener(this, item));
                    trackInfoTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path prefixes the list's folder when one is set. For example,
                        // folder audio and URI t.mp3 give audio/t.mp3, while an empty or null
                        // folder gives just t.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio602965TrackInfoListener(this, item));
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // No pending item, as after the lookup finished before recreation, so the progress
            // dialog is removed; this is posted to run after the current prepare call.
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
     * Checks the entries that match the persisted shuffle and repeat modes each time the menu
     * opens, so changes made with the indicator buttons show up.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ensure the shuffle and repeat options have the correct state.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Called when the user responds to a permission request dialog.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes 1 to 3 are the ones requestStoragePermission uses. A grant sets the sound
        // type for the stored track index, and a denial does nothing more.
        switch (requestCode) {
            case 1: { // RINGTONE
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case 2: { // NOTIFICATION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case 3: { // ALARM
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only lists that the manager expands are re-synchronised. EXPANDED forces a fresh
        // expansion, SAVED reloads a saved list up to a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus expanderStatus = Audio602965_PlaylistManager.getStatus(this);
            if (expanderStatus == PlaylistStatus.EXPANDED) {
                // Force a re-expansion rather than loading the saved list.
                expandPlaylist();
                return;
            }
            if (expanderStatus == PlaylistStatus.SAVED) {
                // Reload the saved playlist, provided it is less than a day old.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Records that a configuration change is retaining state; onPause resets it.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys written here are the ones onCreate reads back, including the LastBad7Html
        // spelling.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the stored
        // value is left out and onCreate falls back to 0.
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on each start.
        playerMode = PodcastPreferences.getPlayerType(this);
        // bindRequested stops a second bind during the gap before onServiceConnected runs.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound is set right after bindService, so a repeated onStart does not bind again
            // before the connection arrives.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them.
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
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the current playback state even before the service connection arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is saved only if the manager is not already saving it.
        if (playlistExpandable && !Audio602965_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The running reconciliation is cancelled; its loops check isCancelled and onPostExecute
        // skips the redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The player connection is unbound whenever bindService was called, even if the connection
        // never arrived, and both flags are reset so the next onStart binds again.
        if (bindRequested || serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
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
        // Cached views are dropped so the next refresh looks them up again, and any refresh
        // animation is stopped.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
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
     * Handles the manager's replies. LOADED and EXPANDED install the new list; NOT_LOADED triggers
     * an expansion; ERROR with ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Notes whether the service has our playlist.
                boolean serviceHasOurPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceHasOurPlaylist = false;
                }
                // Notes the current repeat and shuffle mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio602965_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Always set the saved shuffle and repeat mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right after loading writes the reimposed modes back to the file.
                    savePlaylist();
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // A service already paused on this list gets the blinking current time,
                    // because the paused broadcast came before the list was in place.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
                return;
            }
            if ("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If the playlist has not loaded, force the playlist manager to expand it.
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceHasOurPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceHasOurPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio602965_PlaylistManager.getCurrentPlaylist();
                // Update the list if the manager found one.
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    // Update the display
                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
                return;
            }
            if (!"net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio602965.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for any other text.
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus expanderStatus = PlaylistStatus.valueOf(status);
                    switch (expanderStatus) {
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
     * Applies the service's broadcasts to the controls, but only while the service plays this
     * activity's list; broadcasts about any other list are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore updates unless this activity's playlist is playing.
            if (!isPlayingCurrentPlaylist()) return;

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(playerStateName)) {
                    // Preparing already shows the pause button and zeroes the progress, because a
                    // new track is about to start.
                    case Preparing:
                        // The track may have changed.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title to an empty string unless it already reads
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each shows its current play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the progress display
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. After a stop, new text is replaced by an empty
                // string unless the title already reads no_track, matching what the Stopped case
                // shows.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // Once stopped, keep the cleared title.
                    if (audioService != null && audioService.getState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the activity's fields from a
         * background thread.
         */
        Audio602965 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean playingThisList = list.isSameAs(player.getPlaylist());
                    // When the player holds another list, the empty item stands in for the current
                    // one.
                    AudioItem current = playingThisList ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(current);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    // For example, an entry flagged downloaded while caching is
                                    // disabled is marked not downloaded, even if its file still
                                    // exists.
                                    if (!(cachingEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while playing, or
                            // PAUSED while paused; in any other player state its entry is left as
                            // it is.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags and DOWNLOADED states are
                    // reconciled; playback states are left untouched.
                    int count = list.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = list.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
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

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only for an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
