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

public class Audio604225 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The request code used for the WRITE_EXTERNAL_STORAGE permission
     * when setting a ringtone.
     */
    private static final int REQUEST_WRITE_STORAGE = 1;

    /**
     * The request code used for the WRITE_EXTERNAL_STORAGE permission
     * when setting a notification sound.
     */
    private static final int REQUEST_WRITE_NOTIFICATION_SOUND = 2;

    /**
     * The request code used for the WRITE_EXTERNAL_STORAGE permission
     * when setting an alarm sound.
     */
    private static final int REQUEST_WRITE_ALARM_SOUND = 3;

    /**
     * The request code used for the WRITE_SETTINGS permission
     * when setting ringtones, etc., using the system.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The ad gate used to determine whether an ad is shown.
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

    /**
     * Creates the name of the analytics event for this section.
     *
     * @return the analytics event name.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }


    private static boolean firstRun = true;

    /**
     * The ID to pass with permission requests, or -1 for none.
     */
    private int pendingRequestCode = -1;

    /**
     * The track index waiting for a permission result, or -1 for none.
     */
    private int pendingTrackIndex = -1;

    /**
     * The player type read from the podcast preferences.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * The background color of the music controls.
     */
    private int controlsColor;

    /**
     * The toast currently being displayed and whose text may be changed, or null
     * when it is not being displayed.
     */
    private Toast statusToast = null;

    /**
     * The color used for the play, pause, prev, next buttons and the time labels.
     */
    private int accentColor = -536870913;

    /**
     * The readability-adjusted accent color for the indicator icons.
     */
    private int iconColor = -536870913;

    /**
     * true when the app is bound to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * true when bindService() has been called for the audio service,
     * to prevent duplicate bind calls.
     */
    private boolean bindRequested = false;

    /**
     * The broadcast receiver for Audio Service events.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The broadcast receiver for set-ringtone events.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The broadcast receiver for playlist manager events.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The local broadcast manager used to register for audio service broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * true if setting a track as ringtone is enabled.
     */
    private boolean ringtoneEnabled = true;

    /**
     * true if setting a track as notification sound is enabled.
     */
    private boolean notificationEnabled = true;

    /**
     * true if setting a track as alarm sound is enabled.
     */
    private boolean alarmEnabled = true;

    /**
     * true if the share item of the track context menu is enabled.
     */
    private boolean shareEnabled = true;

    /**
     * true if the share action is shown in the options menu.
     */
    private boolean shareOptionEnabled = true;

    /**
     * true if the current-time text is currently visible when blinking,
     * or false if the current-time text is currently invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The handler for posting work to the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The track to play automatically once the service is connected, or -1
     * if no track should be played automatically.
     */
    private int autoPlayTrack = -1;

    /**
     * The display rotation when this activity was created, or -1 if unknown.
     */
    private int displayRotation = -1;

    /**
     * The index passed to the share label when no track description is available.
     */
    int currentIndex = -1;

    /**
     * The task that synchronizes the cache states with the playlist, or null.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Gets the shuffle mode from the activity preferences, then from
     * the playlist, then from the audio service. Defaults to sequential.
     *
     * @return the shuffle mode, cannot be null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Gets the repeat mode from the activity preferences, then from
     * the playlist, then from the audio service. Defaults to off.
     *
     * @return the repeat mode, cannot be null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Loads the user-selected shuffle mode from
     * the activity preferences.
     *
     * @return the shuffle mode, or null.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Whenever the preferences exist this returns a mode, defaulting to SEQUENTIAL, so
            // getShuffleMode's playlist and service fallbacks apply only when no preferences are
            // returned. The stored name must be a constant name, or valueOf throws.
            final String name = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(name);
        }
        return null;
    }

    /**
     * Loads the user-selected repeat mode from
     * the activity preferences.
     *
     * @return the repeat mode, or null.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same as the shuffle mode: defaults to OFF, and an unknown stored name makes valueOf
            // throw.
            final String name = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(name);
        }
        return null;
    }

    /**
     * Loads the activity preferences.
     *
     * @return the activity preferences, or null.
     */
    private SharedPreferences getPrefs() {
        // Modes live in this named file, while the list position uses the separate activity
        // preferences from getPreferences.
        return getSharedPreferences(
                "net.mivorio.dev528355.app520497.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Scrolls the recycler view to the previously saved position.
     */
    private void restoreScrollPosition() {
        final SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // first completely visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION occurs when no row is fully visible, including an empty list; position 0
            // is stored then.
            if (index == RecyclerView.NO_POSITION) {
                index = 0; // go to first track
            }
            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref == null) {
                return;
            }
            SharedPreferences.Editor editor = pref.edit();
            if (editor == null) {
                return;
            }
            editor.putInt("listIndex", index);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState.name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            // commit writes synchronously, so the position is on disk before onPause returns.
            editor.commit();
        }
    }

    // track info shown in the track info dialog
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The layout used when showing the track info.
     * This is created in onCreateDialog() and updated in onPrepareDialog().
     */
    private View trackInfoView;

    /**
     * The audio track we are currently retrieving metadata for.
     */
    AudioItem pendingItem;

    /**
     * The task getting track info for the pending item.
     */
    TrackInfoTask infoTask;

    /**
     * The last stream address whose metadata was rejected, or null.
     */
    volatile String lastBadHtml;

    /**
     * true if the playlist has to be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * true if the first track should be played once the playlist is ready.
     */
    private boolean autoPlayPending;

    /**
     * true if we're retaining our instance on configuration changes.
     */
    private boolean retainingConfig;

    /**
     * The playlist containing the tracks.
     */
    private Playlist playlist;

    /**
     * The recycler view that contains the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * The layout manager used to control the recycler view.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The media-style control buttons for the activity, or null when not used.
     */
    private ImageButton playButton, pauseButton;

    /**
     * The track title view in the music controls, or null when
     * not applicable to this configuration.
     */
    private TextView trackTitleView;

    /**
     * The last track title set, or null when it has not been set yet.
     */
    private String trackTitleText;

    /**
     * The seek bar for the currently playing audio, or null when not in use.
     */
    private SeekBar seekBar;

    /**
     * The refresh action item, or null when not in use.
     */
    private MenuItem refreshItem;

    /**
     * true if the progress indicator should be displayed when the refresh action item is ready,
     * or false if nothing should happen when the refresh action item is ready.
     */
    private boolean progressWhenReady;

    /**
     * true if the refresh action item is shown, or false if it should be hidden.
     */
    private boolean needRefresh;

    /**
     * true while the track info dialog is showing.
     */
    boolean showingTrackInfo;

    /** Cache information, cleared when the cache service disconnects. */
    /** true when bound to the AudioCacheService. */
    private boolean cacheBound;
    /** The bound AudioCacheService, or null. */
    private AudioCacheService cacheService;
    /** Service connection that updates cacheService. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before the older per-activity file is merged into the
            // cache.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604225_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604225.this;
            cacheSyncTask.execute();
        }
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Updates the progress of the currently playing audio.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                // Reschedules itself every 1000 ms only while playing; the chain ends on the first
                // tick after playback stops or pauses.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Starts the refresh animation of the refresh action item, or
     * remembers to start it once the action item is ready.
     */
    private void toggleRefreshAnimation() {
        // With no refresh item yet, the request is remembered in `progressWhenReady`.
        // onCreateOptionsMenu then calls this again once the item exists, which clears the flag.
        boolean showTrackRefresh = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            showTrackRefresh = false;
        }
        progressWhenReady = showTrackRefresh;
    }

    /**
     * Stops the refresh animation of the refresh action item.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Initializes and refreshes the playback UI.
     */
    private void refreshPlaybackUi() {
        // seek bar
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Controls are live only when the service plays this activity's playlist. Otherwise
        // everything is reset to the idle state below.
        if (audioService != null && isPlayingCurrent()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // max length of audio for seek bar
                seekBar.setMax(audioService.getDuration());
                // status text
                if(trackTitleView == null || trackTitleText == null || trackTitleText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getTrackTitle());
                }
                // progress for seek bar
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                // total time
                int n = audioService.getDuration();
                if (n != -1) {
                    setTotalTimeText(TimeFormatter.format(n));
                } else {
                    setTotalTimeText("0:00");
                }
                // start updating progress bar
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // event handler
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Seeks reach the service only for this playlist's playback, but the time
                    // label follows the thumb either way.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
                @Override public final void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // play and pause controls
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // no track playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Needs the adapter set in onCreate; `recyclerView` itself is not null-checked here.
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves the playlist through the playlist manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.action.SAVE", null, this, Audio604225_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604225_playlist.json");
        // The playlist to save is handed over statically before the SAVE intent is sent; only the
        // file name travels in the intent.
        Audio604225_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Blink timer used to flash the track time text when paused. */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() { @Override public final void run() {
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    } });

    /**
     * Stops the blinking state of the current time text view and
     * sets the current time text visible.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time text view.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Resets the seek bar and the current time text.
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
     * Updates the shuffle and repeat indicators to the current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Creates the share text for a track, with its album, artist and year,
     * and its address for tracks with a stream address.
     *
     * @param item the audio item being described, or null to generate a description for no track selected.
     * @return the description of the specified track.
     */
    private String buildTrackDescription(AudioItem item) {
        // Worked example: title "T", album "A", artist "R", year "Y" gives "T (A, R, Y)". Without
        // the album it gives "T (R, Y)", and with only the year "T (Y)". Tags are dropped when the
        // title is empty, and then only the uri is used.
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String tag2 = item.album;
                String tag3 = item.artist;
                String tag4 = item.year;
                boolean has2 = tag2 != null && tag2.length() > 0;
                boolean has3 = tag3 != null && tag3.length() > 0;
                boolean has4 = tag4 != null && tag4.length() > 0;
                if (has2 || has3 || has4) {
                    title += " (";
                    if (has2) {
                        title += tag2;
                        if (has3) {
                            title += ", ";
                            title += tag3;
                        }
                        if (has4) {
                            title += ", ";
                            title += tag4;
                        }
                    } else if (!has3) {
                        if (has4) {
                            title += tag4;
                        }
                    } else {
                        title += tag3;
                        if (has4) {
                            title += ", ";
                            title += tag4;
                        }
                    }
                    title += ")";
                }

                if (item.hasUrl()) {
                    // The title is non-empty on this branch, so a single space always separates it
                    // from the stream address.
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else {
                title = "";
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // A null item still yields the listening-to text with an empty track name.
        return getString(R.string.listening_to, title);
    }

    /**
     * Loads a saved playlist through the playlist manager.
     *
     * @param cutoff the maximum age in milliseconds of a saved playlist that may be used.
     */
    private void loadPlaylist(long cutoff) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.action.LOAD", null, this, Audio604225_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604225_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoff);
        startService(intent);
    }

    /**
     * Shows a confirm dialog with a message and handlers.
     *
     * @param message the text to show in the dialog.
     * @param ok the handler for both buttons.
     * @param cancel the handler for the cancel event.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener ok,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Stores the metadata of a track for the track info dialog.
     *
     * @param item the track that we now have metadata for.
     * @param result the metadata for the track, or null if unknown.
     */
    private void showTrackInfo(AudioItem item, LoadResult result) {
        String nl;
        String text, stats;
        // LoadResult.none() is compared by identity and treated like a null result.
        if (result != null && result != LoadResult.empty()) {
            nl = System.getProperty("line.separator");
            // The stats become five lines joined by the platform line separator: online or
            // offline, current and unique listeners, peak, maximum, and bitrate.
            text = result.getSongTitle().length() > 0
                    ? item.title + nl + nl + result.getSongTitle()
                    : item.title;
            stats = getString(result.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            stats = stats + nl;
            stats = stats + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
            stats = stats + nl;
            stats = stats + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
            stats = stats + nl;
            stats = stats + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
            stats = stats + nl;
            stats = stats + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            text = item.title;
            stats = "";
        }
        trackInfoTitle = text;
        trackInfoShoutcast = stats;
        // Artist, album and year are always cleared, so values from a previously shown track never
        // appear; onPrepareDialog hides the empty rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Hides the progress dialog and shows the track info dialog on the main thread.
     *
     * @param item the track that we now have metadata for.
     * @param result the metadata for the track, or null if unknown.
     */
    /** Forgets the running track info lookup and the item it was for. */
    static void clearTrackInfo(Audio604225 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /** Drops a built info dialog, so that showDialog(2) builds it with the new fields. */
    static void discardTrackInfoDialog(Audio604225 activity) {
        activity.removeDialog(2);
    }

    /** A new info dialog opens scrolled to the top. */
    static void resetTrackInfoState(Audio604225 activity) {
        activity.trackInfoScrollY = 0;
    }

    void postTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared on the calling thread before posting, so a cancel that arrives meanwhile finds
        // no task to cancel.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog discards the managed progress dialog instead of just hiding it,
                    // so the next request builds and prepares a new one.
                    removeDialog(3);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Checks if the metadata source is new and usable.
     *
     * @param html the metadata source.
     * @return true if this source was not rejected before.
     */
    private boolean hasNewHtml(String html) {
        // A null address never counts as new. Only the one most recently rejected address is
        // remembered.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Shows a toast with the specified text.
     *
     * @param text the text to show in the toast.
     */
    private void showStatusToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (statusToast == null) {
            // One toast is reused, so quick mode changes replace its text rather than queueing
            // several toasts.
            statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (statusToast != null) {
            statusToast.setText(text);
            statusToast.show();
        }
    }

    /**
     * Checks whether a cached file exists.
     *
     * @param localPath the cached file's path as known to the cache service.
     * @return true if the cache service is bound and the file exists.
     */
    private boolean isCachedFileAvailable(String localPath) {
        // A cached file counts only while the cache service is bound, since the path is resolved
        // by that service.
        return cacheService != null && localPath != null && localPath.length() > 0
                && new File(cacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Sets the specified track as a sound once the storage permission is granted,
     * asking for the permission first when needed.
     *
     * @param requestCode the request code for the sound type.
     * @param trackIndex the track index that the requestCode is for.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        // The code and track are stored first because the permission result arrives later in
        // onRequestPermissionsResult, which reads only these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // explain first, then request the permission if the user agrees
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialogInterface, int i) {
                            // `default` falls into the negative case, so any button other than
                            // positive, such as neutral, drops the pending request. The same
                            // listener serves both buttons.
                            switch (i) {
                                default:
                                case Dialog.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case Dialog.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio604225.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                            }
                        }},
                        new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                // user cancelled request
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case REQUEST_WRITE_STORAGE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    // ignore
                    break;
            }
            // Cleared after acting directly, so a stray later result cannot set a sound a second
            // time.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The audio service for accessing the currently playing track.
     */
    private AudioService audioService;

    /**
     * The total time view, or null when not in use.
     */
    private TextView totalTimeView;

    /**
     * Sets the total time view text to the specified value.
     *
     * @param text the string to set the view to.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current time view, or null when not in use.
     */
    private TextView currentTimeView;

    /**
     * Sets the current time view text to the specified value.
     *
     * @param text the string to set the view to.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Applies the customized background color to the
     * container for the music control buttons.
     *
     * @param bg the background color.
     * @param fg the foreground color.
     */
    @Override
    protected final void applyColors(int bg, int fg) {
        // -1 means "leave the background unchanged". An opaque white passed as an int equals -1,
        // so it cannot be set through this parameter.
        if (bg != -1) {
            controlsColor = bg;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(fg);
    }

    /**
     * Resolves and stores the accent color and the icon color,
     * and applies them to all controls.
     *
     * @param accent the accent color, or -1 to resolve it from the toolbar theme.
     */
    private void applyThemeColors(int accent) {
        // If the toolbar theme cannot be resolved, `accentColor` keeps its previous value.
        if (accent == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }

        // Derive readability-adjusted icon color
        iconColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        // Apply to play/pause
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply to text views
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        // Apply to prev and next
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Apply icon color to indicator icons
        ImageView indShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indShuffle != null) {
            indShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indRepeat != null) {
            indRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        // Apply to total time
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Saves the selected file as a sound for use in the Android system.
     *
     * @param trackIndex the track that was selected.
     * @param soundType what kind of sound it is, such as a ringtone or alarm.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                // An unplayable index leaves `item` null, which is reported with the toast below.
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Live streams cannot become system sounds, and ringtones are refused on devices
            // without telephony.
            if (item.type.isLiveStream()) {
                String soundTypeName = getSoundTypeName(soundType);
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
            } else {
                if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent msg = new Intent(this, SetRingtoneService.class);
                    msg.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    msg.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    msg.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(msg);
                }
            }
        } else {
            String soundTypeName = getSoundTypeName(soundType);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets a human readable sound type, e.g. "ringtone", from its RingtoneManager value.
     *
     * @param soundType the sound type to get the name for.
     * @return the sound type's name.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                // Only the three RingtoneManager types are valid; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        // play selected track
        playTrackAt(trackIndex);

        // log the event
        getAnalyticsEvent();
        getString(R.string.Audio604225_activity_title);
        Analytics.logEvent("Audio",
                "Play",
                "Audio604225");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
        if (playlist != null) {
            // The menu is built only for playable rows, and the track info entry only when the
            // item exists.
            if (playlist.isValidIndex(trackIndex)) {
                // context menu
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    // track info
                    contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is hidden on devices without telephony, matching the check in
                // setAsSound.
                if (ringtoneEnabled && isPhoneAvailable()) {
                    contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Updates the shuffle indicator icon color. Highlighted when shuffle is on.
     *
     * @param mode the current shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img == null) return;
        int color;
        switch (mode) {
            case SEQUENTIAL:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = iconColor;
                break;
            // Shuffle keeps whatever drawable is shown and only changes its color.
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Updates the repeat indicator icon and color. Highlighted when repeat is on.
     *
     * @param mode the current repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img == null) return;
        int color;
        switch (mode) {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = iconColor;
                break;
            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;
            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;
            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        img.setColorFilter(color, PorterDuff.Mode.SRC_IN);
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
        return getString(R.string.Audio604225_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // add content ad at top of display
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Callback to receive the results of a request for permission.
     * Called by the Android framework.
     *
     * @param requestCode the request code specified when asking for permissions.
     * @param permissions the permissions that were requested.
     * @param grantResults the results for each permission in the permissions parameter.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every result, including codes passed on to super, so a pending sound
        // request is answered at most once.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Returning from the system settings screen resumes the storage permission
                    // step with the remembered sound type and track. Both fields must still be
                    // set.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // setting is not granted.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                // ignore
                break;
        }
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
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // make sure current playlist is set in service
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // log the event
                    getAnalyticsEvent();
                    getString(R.string.Audio604225_activity_title);
                    Analytics.logEvent("Audio",
                            "Play",
                            "Audio604225");
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev: {
                if (isPlayingCurrent()) {
                    Intent svc = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.next: {
                if (isPlayingCurrent()) {
                    Intent svc = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(svc);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode curMode = getShuffleMode();
                Playlist.ShuffleMode newMode =
                        curMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                String msg = newMode == Playlist.ShuffleMode.SHUFFLE
                        ? getString(R.string.audio_shuffle_is_on)
                        : getString(R.string.audio_shuffle_is_off);
                setShuffleMode(newMode, msg);
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode curMode = getRepeatMode();
                switch (curMode) {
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
                break;
            }
            default:
                break;
        }
    }

    /**
     * Hook for responding to custom context menu item selections.
     *
     * @param item the selected item.
     * @return true if the menu was handled, false if it should propagate.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // get menu parameters
        final int trackIndex = item.getItemId();
        // The item id carries the track index and the group id the action. An id of -1 marks items
        // that did not come from a track row.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int itemCode = item.getGroupId();

        // do something based on which item was clicked
        Intent msg;
        switch (itemCode) {
            // Groups 1 to 4 and 6 match the ones added in updateContextMenu. Groups 11 to 19 are
            // handled here as well.
            case 1: // set as ringtone
                if (ringtoneEnabled) {
                    // On M and later the app first needs the write-settings grant; the storage
                    // permission is asked only after that.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_STORAGE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE, trackIndex);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case 4: // share
                if (shareEnabled) {
                    msg = null;
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // get the share description
                            String text = buildTrackDescription(selectedItem);
                            // Falls back to a label for `currentIndex` when the description comes
                            // out empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            }
                            // get the share intent
                            msg = new Intent(Intent.ACTION_SEND);
                            msg.setType("text/plain");
                            msg.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (msg != null) {
                        startActivity(msg);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: {
                // download and play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    // Only downloadable, non-live items are downloaded; any other selection does
                    // nothing and shows no message.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        int id = RequestCodes.next();
                        Playlist p = playlist;
                        final String name = selectedItem.title;
                        final Intent svc = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        svc.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                        svc.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (p != null) {
                            svc.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", p.id);
                        }
                        svc.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604225_PlaylistManager.getActionPrefix());
                        if (name != null && !name.isEmpty()) {
                            svc.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", name);
                        }
                        Intent loadPlaylist = Audio604225_PlaylistManager.createLoadIntent(this, "Audio604225_playlist.json");
                        // PendingIntent.getService with flags 0 returns an existing equal
                        // PendingIntent and keeps its old extras, and extras are not part of that
                        // equality. A fresh request code per call keeps a track index or title
                        // from an earlier download from being replayed.
                        PendingIntent loadPlaylistIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0);
                        svc.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", loadPlaylistIntent);
                        // `id` was taken before the load intent's code, so the two pending intents
                        // never share a request code.
                        PendingIntent pending = PendingIntent.getService(this, id, svc, 0);
                        if (pending != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download, with AUTOPLAY and the play intent, is sent as a DOWNLOAD
                            // intent that starts the service.
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, pending);
                            } else {
                                final Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }

                            // log the event
                            getAnalyticsEvent();
                            getString(R.string.Audio604225_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604225");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                // download
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            case 15:  // play
            case 14: // play standard
                playTrackAt(trackIndex);

                // log the event
                getAnalyticsEvent();
                getString(R.string.Audio604225_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604225");
                break;
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // pause track
                    msg = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(msg);
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    // stop track
                    msg = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(msg);
                }
                break;
            case 19: // delete
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            case 18: { // reset position
                if (audioService != null && playlist != null) {
                    boolean needsRefresh = false;
                    // For the current track the service is also rewound to 0. For any other row
                    // only the stored progress is reset, which needs a bound cache service,
                    // otherwise nothing changes and the list is not redrawn.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                        }
                        needsRefresh = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress2(playlist.getUri(trackIndex), 0);
                            needsRefresh = true;
                        }
                    }
                    if (needsRefresh) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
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

    /**
     * Plays the selected track.
     *
     * @param trackIndex the index of the selected track.
     */
    private void playTrackAt(int trackIndex) {
        // keep the playlist's current track in sync
        if (playlist != null) {
            // The playlist's current index moves even when no service is bound yet, so the list
            // highlights the chosen row.
            playlist.setCurrentIndex(trackIndex);
        }

        // get selected track
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter, so the index must be an adapter position.
        AudioItem item = a != null ? a.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // make sure current playlist is set in service
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes the next refreshPlaybackUi rewrite the title for the
            // new track.
            trackTitleView = null;

            // `bindRequested` is set before binding so onStart does not bind a second time.
            // Binding reuses the play intent; once bound, the UI is refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // update toolbar with section title
        setActivityTitle(R.string.Audio604225_activity_title);

        // music control buttons
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // NO_ID keeps the inflated root's own id from the controls layout. A failed inflate hides
        // the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton ind_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ind_shuffle != null) {
            ind_shuffle.setOnClickListener(this);
        }
        ImageButton ind_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ind_repeat != null) {
            ind_repeat.setOnClickListener(this);
        }

        // main controls
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Assumes the main layout always contains the recycler view; it is not null-checked.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean needsPlaylistRefresh = false;
        // restore activity state
        if (savedInstanceState != null) {
            // restoring the track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A track info request interrupted by recreation forces a fresh playlist load, using
            // cutoff 0 below.
            needsPlaylistRefresh = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restoring the status text
            trackTitleText = savedInstanceState.getString("StatusText");
            if (trackTitleText != null) {
                setTrackTitle(trackTitleText);
            }

            // restoring the refresh action item state
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for a track to play automatically
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // get saved or new playlist
        if (!Audio604225_PlaylistManager.isLoadingOrExpanding(this)) {
            // fromResources reports whether the playlist needs the manager to expand it. Otherwise
            // it is built synchronously from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604225_track_types, R.array.Audio604225_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // see if there is a saved playlist from less than a day ago
                long cutoff = (showingTrackInfo || needsPlaylistRefresh) ? 0L : 86400000L;
                loadPlaylist(cutoff);
            } else {
                // build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604225/playlist_131";
                expander = expander.fromResources(this,
                        R.array.Audio604225_track_files, R.array.Audio604225_track_titles,
                        R.array.Audio604225_track_descriptions, R.array.Audio604225_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is still loading or expanding, `playlist` is the one it holds, if
            // any, until its broadcast arrives. A restored instance already has both flags from the
            // bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604225_track_types, R.array.Audio604225_track_files);
            }
            playlist = Audio604225_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
            // The refresh animation is started only for an expansion; a plain load shows no
            // progress.
            if (Audio604225_PlaylistManager.isExpanding(this)) {
                toggleRefreshAnimation();
            }
        }

        // enable volume control keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show the standard ad at the top of the activity layout
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // get display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // resolve and apply the theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: // track info
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }})
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }})
                        .create();
                return dlg;
            case 3: // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancels only a running task; cancel(true) may interrupt it, and the dialog is
                // then removed instead of kept.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }});
                return pd;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) { // track metadata
            if (showingTrackInfo && trackInfoView != null) {
                // show track title
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading, line;
                TextView valueText;

                // show or hide artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // show or hide album name
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // show or hide release year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // show or hide shoutcast info
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }

                // show or hide description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null) {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the text is laid out, restoring the
                            // offset saved in onSaveInstanceState.
                            scroll.post(new Runnable() { @Override public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
                            }});
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (valueText != null) {
                        valueText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) { // getting track info
            // Runs each time the progress dialog is shown and starts one lookup for `pendingItem`.
            // Live streams use the stream lookup unless their address was rejected, assets read
            // the file descriptor, and everything else uses the remote lookup.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener listener = new Audio604225_TrackInfoResultListener(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        infoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                        return;
                    }
                    // A previously rejected stream address skips the lookup and shows the dialog
                    // without metadata.
                    postTrackInfo(item, LoadResult.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoListener listener = new Audio604225_TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() { @Override public final void run() {
                                removeDialog(3);
                                showTrackInfo(item, LoadResult.empty());
                                showingTrackInfo = true;
                                showDialog(2);
                            }});
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                infoTask = remoteTask;
                remoteTask.execute(new String[] {item.uri});
                return;
            }
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // again.
            if (handler != null) {
                handler.post(new Runnable() { @Override public final void run() {
                    removeDialog(3);
                }});
            }
        }
    }

    /**
     * Inflates the options menu and adjusts the share and refresh items.
     *
     * @param menu the menu to update.
     * @return true if the menu should be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // get the activity menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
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

        // `needRefresh` is true only for expandable playlists, so fixed resource playlists never
        // show the refresh action.
        if (needRefresh) {
            // set up refresh action item
            refreshItem = menu.findItem(R.id.refresh);
            // With `refreshItem` now set, this starts the animation and clears
            // `progressWhenReady`. If findItem returned null, the flag stays set.
            if (progressWhenReady) {
                toggleRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // give MivorioActivity an opportunity to change the menu
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        // The task is cancelled with interruption so no result is posted to a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat options are consumed only when a playlist exists; otherwise they fall through
            // to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
                break;
            }
            case R.id.goto_current_track: {
                // This option always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();

                // log the event
                getAnalyticsEvent();
                getString(R.string.Audio604225_activity_title);
                Analytics.logEvent("Audio",
                        "Refresh",
                        "Audio604225");

                handled = true;
                break;
            }
            case R.id.share: {
                // get the share text
                String shareText = "";
                // The service's track takes precedence, followed by the playlist's current item
                // and then a generic label. A stream address is appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getTrackTitle();
                    if(name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " "; // separate with a space
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                // get the share intent
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // save our state
        saveScrollPosition();

        // reset the retained configuration
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // (re)set the current shuffle mode
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int id = mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        // (re)set the current repeat mode
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the pause button while the current playlist is playing,
     * and the play button otherwise.
     *
     * @param playing true if the audio is playing.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while this activity's playlist is the one playing.
        boolean showPause = playing && isPlayingCurrent();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // get saved or new playlist
        if (playlistExpandable) {
            AdManager.refresh();

            // EXPANDED re-runs the expansion and SAVED reloads with the one-day cutoff. Any other
            // status leaves the current playlist in place.
            PlaylistStatus status = Audio604225_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms = 24 h, the same cutoff onCreate uses when nothing is being
                // restored.
                long cutoff = 86400000L;
                loadPlaylist(cutoff); // use 1-day cutoff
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
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // save the track info dialog
        if (pendingItem != null) {
            // Saved so onCreate can restart the lookup and force a fresh playlist load.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // Each key here must match the one read in onCreate, including "LastBad7Html".
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                // The scroll offset is captured only while the info dialog shows; otherwise the
                // last value is kept.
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

        // save the refresh action item state
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save the status text
        outState.putString("StatusText", trackTitleText);
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // initialize UI elements to match current service state
            refreshPlaybackUi();

            // A track paused before this activity connected shows the blinking time immediately.
            if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // hand the playlist to the service and auto play the selected track
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that matches is adopted, so the list shows the
                // service's current entry. A non-empty one that does not match is left playing and
                // is not replaced. An empty or missing one receives this activity's playlist.
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.matches(p)) {
                        // use the service's playlist so the current entry is up to date
                        playlist = p;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pa != null) {
                            pa.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A track from the launch intent takes precedence over a pending auto-play of
                // track 0. Both flags are cleared once used, so a later reconnect does not start
                // playback again.
                if (autoPlayTrack >= 0) {
                    // track was passed in the activity launch intent
                    boolean matches = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bind to the service so we can get its state
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // register receiver for audio service broadcasts
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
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

        // register receiver for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // register receiver for PlaylistManager broadcasts
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not connected yet at this point. The UI shows the idle state
        // until onServiceConnected refreshes it.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // save the playlist so we can load it the next time
        if (playlistExpandable) {
            // Skips saving while the manager is already saving or expanding, so two writes of the
            // same file are never queued.
            if (!Audio604225_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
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

        // `bindRequested` is reset together with `serviceBound`, and a bind that never connected is
        // unbound too, so the next onStart binds again.
        if (bindRequested || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // remove receiver for audio service broadcasts
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // remove receiver for SetRingtoneService broadcasts
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // remove receiver for Playlist Manager broadcasts
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after the activity comes back.
        trackTitleView = null;
        seekBar = null;
        // Also clears `progressWhenReady`, so a stopped activity does not restart the animation
        // when its menu is recreated.
        stopRefreshAnimation();
    }

    /**
     * Returns whether this is a Wifi-only device or a regular
     * phone.
     *
     * @return true if this is a regular phone, or false if it is a Wifi-only device.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone, so the ringtone options stay
        // available.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns whether the external storage is mounted.
     *
     * @return true if the external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // update playlist in recycler view
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604225));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter)a;
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }

        // restore the saved list position
        restoreScrollPosition();
        // Auto-play starts only when the service is stopped, or paused on a different playlist. It
        // never interrupts playback that is already running or paused on this list, yet
        // `autoPlayTrack` is consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // track was passed in the activity launch intent
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // The early return leaves `autoPlayPending` untouched, and it is already false on
                // this path.
                if (!autoPlayPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Asks the playlist manager to expand the playlist and save it afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604225_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604225/playlist_131";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = this.getClass().getName();
        // The playlist reaches the manager through the static setCurrentPlaylist rather than the
        // intent. It must be set before startService, and the manager hands its result back
        // through getCurrentPlaylist.
        Audio604225_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604225_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604225_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604225_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604225_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604225_playlist.json");
        // The manager saves after expanding, so onStop skips its own save while
        // isSavingOrExpanding is true.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // start showing that we are expanding the playlist
        toggleRefreshAnimation();
    }

    /**
     * Hands a new playlist to the audio service, keeping the service's
     * current track and state when the playlists match.
     *
     * @param newPlaylist the playlist to hand to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // When the service already holds this very playlist, its current track is left
                // alone and only the playback status is copied. Otherwise the new playlist is
                // adjusted only if it matches the service's playlist; a non-matching one returns
                // without being handed over at all.
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only while it still points
                    // at the item the service is playing. Otherwise the item is looked up in the
                    // new playlist, first by item and then by uri; -1 means it was not found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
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
                    // `isPlayable()` also rejects -1, so a track that cannot be found leaves the
                    // new playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Runs for both the same and the matching playlist, so the list always shows the
                // service's real playback state after a sync.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every hand-over to the service also resets `playlistIndex` to 0, as in the other
            // setPlaylist calls.
            audioService.retryCount = 0;
        }
    }

    /**
     * The broadcast receiver for Playlist Manager Service events.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before `playlist` is replaced below, so it compares the service against
                // the playlist shown before loading. It is true only when the service is bound and
                // either has no playlist or holds one that matches the old playlist; a null
                // service always gives false, which keeps the later `audioService` calls from
                // running unbound.
                boolean matchesService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                // Both modes are read before `playlist` is swapped. A missing preference would
                // otherwise fall back to the freshly loaded playlist's modes instead of the ones
                // the user had.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist newPlaylist = Audio604225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // repeat and shuffle modes are determined by the user
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved again right away, so the stored copy carries
                    // the user's repeat and shuffle modes set just above.
                    savePlaylist();

                    // Re-hands the playlist to the service in case syncServicePlaylist returned
                    // early. It sets the service playlist even when the service had none.
                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    // Restores the blinking time for a track that was paused before the playlist
                    // arrived.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand the playlist if no saved playlist could be loaded
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matchesService = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                final Playlist newPlaylist = Audio604225_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    // repeat and shuffle modes are determined by the user
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();

                    if (matchesService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // update display
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio604225.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
                    switch (enumStatus) {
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

    /**
     * The broadcast receiver for set-ringtone events.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * The broadcast receiver for Audio Service events.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every audio service broadcast is ignored while the service plays another section's
            // playlist, so these controls only reflect their own list.
            if (!isPlayingCurrent()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                final String status = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlaybackState constant. A missing
                // extra or an unknown name makes valueOf throw inside onReceive.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is blanked unless it already shows the no-track text.
                        // That keeps the placeholder set by refreshPlaybackUi.
                        if (trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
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
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the per-row play, pause and cache
                // indicators follow the service.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // status text
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // Now-playing text that arrives after the service stopped is blanked rather
                    // than shown, unless the placeholder is already there. Empty or missing text
                    // shows the placeholder.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && trackTitleText != null && !trackTitleText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Sets the track title text.
     *
     * @param trackTitle the text to set.
     */
    private void setTrackTitle(String trackTitle) {
        trackTitleText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Returns true only if the service plays this activity's playlist.
     *
     * @return true if the service's playlist matches this activity's playlist.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Sets the shuffle mode on the playlist and on the service's playlist,
     * stores it in the preferences and shows an optional message.
     *
     * @param newShuffleMode the new shuffle mode.
     * @param shuffleStatusText the text to display in the toast, or null for none.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String shuffleStatusText) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            // Switching to shuffle reshuffles the list. The service's playlist is reshuffled only
            // if its order differs from this one, or if there is no own playlist.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                // commit stores the mode synchronously, so the next getShuffleMode reads it back.
                editor.commit();
            }
        }
        if (shuffleStatusText != null && shuffleStatusText.length() > 0) {
            showStatusToast(shuffleStatusText);
        }
    }

    /**
     * Sets the repeat mode on the service and the playlist,
     * stores it in the preferences and shows an optional message.
     *
     * @param newRepeatMode the new repeat mode.
     * @param repeatStatusText the text to display in the toast, or null for none.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String repeatStatusText) {
        if (audioService != null) {
            // Repeat goes through the service method, and the local playlist's field is set as
            // well.
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        updateRepeatIndicator(newRepeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                // Stored the same way; getRepeatMode reads this value before any playlist or
                // service mode.
                editor.commit();
            }
        }
        if (repeatStatusText != null && repeatStatusText.length() > 0) {
            showStatusToast(repeatStatusText);
        }
    }

    /**
     * Returns true if this app can write to the system settings.
     * This only returns false on M or higher if the user has not granted us permission.
     *
     * @return true if this app can write to the system settings.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = true;
        // Before M there is no runtime grant for writing system settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        }
        return hasPermission;
    }

    /**
     * Explains the system settings access required to set sounds
     * and opens the settings screen if the user agrees.
     *
     * @param requestCode the request code for the sound type.
     * @param trackIndex the selected track that the requestCode is for.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg,
                new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        default:
                        case Dialog.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package in this URI must be this app's own, or the settings
                            // screen opens for another app.
                            intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                    }
                }},
                new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        // user cancelled request
                    }
                });
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Brings the cache states of the playlist's tracks in line with the
     * cached files and the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute. doInBackground reads the activity's playlist and services
         * from the worker thread.
         */
        Audio604225 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist list = activity.playlist;
            boolean wantRefresh = false;
            if (list != null && activity.cacheService != null) {
                boolean keepCached = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                AudioService player = activity.audioService;
                if (player != null) {
                    boolean matches = list.matches(player.getPlaylist());
                    // The empty item stands in when the service plays another playlist; the
                    // `matches` checks below keep it from marking any row.
                    AudioItem currentItem = matches ? player.getCurrentItem() : AudioItem.empty();
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.cacheService.isDownloaded(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                // Assumes getCacheItem returns an entry whenever isDownloaded is
                                // true. A downloaded flag whose file is gone, or is not kept,
                                // resets the entry to not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        // file must have been deleted; go back to not downloaded
                                        activity.cacheService.setDownloaded(itemId, false);
                                        wantRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemId, true);
                                    } else {
                                        activity.cacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                    wantRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are downloaded only with auto-download on, and
                                // never live or non-downloadable ones.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    activity.cacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                    wantRefresh = true;
                                }
                            }
                            if (matches && isCurrent) {
                                // set playing or paused state
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(itemId, newState);
                                wantRefresh = true;
                            }
                        }
                    }
                } else {
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            if (activity.cacheService.isDownloaded(itemId)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);
                                if (cacheItem.downloaded) {
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // file must have been deleted; go back to not downloaded
                                    activity.cacheService.setDownloaded(itemId, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(itemId, true);
                                    } else {
                                        activity.cacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                    }
                                }
                                wantRefresh = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return wantRefresh;
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean wantRefresh = (Boolean) result;
            // A cancelled task never touches the list; onStop cancels it.
            if (!isCancelled() && wantRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
