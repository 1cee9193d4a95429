/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView, plays them through a bound
 * AudioService and keeps per-track cache records in step through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded, expanded and saved by
 * Audio604209_PlaylistManager, whose local broadcasts PlaylistManagerReceiver turns into a new
 * list that is handed to the service. onStart binds both services and registers the receivers, and
 * onStop undoes this, so the service fields can be null outside that window and each use checks
 * them. Playback state comes back through AudioServiceReceiver and a one-second progress task, and
 * a pending request code carries a ringtone request across permission dialogs.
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
import android.content.res.Resources;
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

public class Audio604209 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean firstRun = true;

    /**
     * Shared by every instance of this activity; shouldShowAds asks it whether ads are allowed,
     * passing "none" as the second argument.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Starts at -1. Both share actions pass it to TrackLabels.getLabel to build fallback text when
     * no now-playing text could be built.
     */
    int currentIndex = -1;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * A request code of 1, 2 or 3 selects ringtone, notification or alarm, and -1 means nothing is
     * pending. pendingRingtoneType holds the list position of the chosen track, not a
     * RingtoneManager type. Both values survive the rationale dialog, the system write-settings
     * screen and the permission prompt, and every path that ends or abandons the request sets both
     * back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PendingTask pendingTask;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * playlistExpandable, needRefreshAction and startProgressWhenReady are written to the saved
     * state and read back in onCreate. needRefreshAction decides whether the refresh menu item is
     * kept at all.
     */
    private boolean playlistExpandable;
    private boolean shareMenuEnabled = true;
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to be played once both the playlist and the service exist;
     * refreshPlaylistView and onServiceConnected each clear it after acting on it.
     */
    private boolean autoPlayPending;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Set when a refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * starts the spinner once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * shuffleColor is the active tint and repeatColor the dimmed tint for the indicators. Both
     * start as white with alpha 0xDF (223 of 255) until applyThemeColors replaces them.
     */
    private int shuffleColor = 0xDFFFFFFF;
    private int repeatColor = 0xDFFFFFFF;
    private MenuItem refreshMenuItem;
    private int layoutColor;

    /**
     * serviceBinding is true from bindService until onStop, and serviceBound from
     * onServiceConnected. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind that has not yet connected is still released.
     */
    private boolean serviceBound = false;
    private AudioService audioService;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set to true straight after bindService rather than in the callback, so a repeated onStart
     * does not bind twice and onStop unbinds even before the connection arrives.
     */
    private boolean cacheServiceBound;
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private String statusText;
    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Created with no looper argument while the activity is constructed, so it is bound to the
     * main thread and its posted runnables can safely touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private boolean configurationChanging;
    /**
     * Read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is played by
     * whichever of onServiceConnected or refreshPlaylistView first finds both a playlist and a
     * service, and is then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService connection. On connect it refreshes the controls, then either
     * gives the service this activity's playlist or adopts the service's matching playlist, and
     * finally handles any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            // The binder hands the service over through serviceRef, which can yield null; the null
            // checks below cover that case.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Runs before the playlist is reconciled below, so the controls first reflect whatever
            // the service was already playing.
            updateMediaControls(); // updates seek bar, track title, etc

            // A service that is already paused on this activity's list restarts the blinking time
            // label, which would otherwise only start on a Paused broadcast.
            if ((audioService != null) && isServicePlaylistCurrent()) {
                if ((audioService.getPlaybackState() == AudioService.PlaybackState.Paused) && (blinkTimer != null)) {
                    blinkTimer.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                boolean updateList = false;

                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this activity's list without
                // starting playback; auto-play is switched off and the retry count reset so the
                // service does not resume on its own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the service already plays a matching list, the activity adopts the
                    // service's object, so the track index and state shown in the list come from
                    // the service rather than from a separate copy.
                    if (playlist.matches(servicePlaylist)) {
                        updateList = true;
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }
                }

                // The adapter is updated only in the adopt case; in the hand-over case it already
                // shows the activity's list.
                if (updateList) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    // The requested track is played only if the service is stopped, or paused on a
                    // different list, so opening the screen does not interrupt a list that is
                    // already playing. autoPlayTrack is cleared either way.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are drawn from the stored or current modes after any playlist swap,
            // so they match the list now in use.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService connection, points the service at the shared cache file,
     * folds this activity's older cache file into it, then starts a CacheSyncTask to check the
     * playlist against the cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            // mergeAndDelete runs after setCurrentFile, so the old records are merged into the
            // file just selected.
            audioCacheService.mergeAndDelete("Audio604209_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The activity reference is set before execute because doInBackground reads the
            // playlist and both services through it.
            cacheSyncTask.activity = Audio604209.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingTask is cleared together with the bound flag when the cache service goes
            // away.
            pendingTask = null;
        }
    };

    /**
     * Each tick toggles the current-time label, so a paused track shows a blinking position.
     * stopBlinking stops the timer and forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and copies it to the seek bar and time label, then reposts itself
     * on the seek bar every 1000 ms for as long as the service reports it is playing. Once
     * playback stops the chain ends; updateMediaControls starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means none is known; passing it to setProgress is clamped by
                // ProgressBar to 0, and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Expands the refresh item's action view as a progress spinner. Before the menu exists
     * refreshMenuItem is null, so only startProgressWhenReady is set and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshProgress() {
        boolean defer = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            defer = false;
        }
        startProgressWhenReady = defer;
    }

    /**
     * Collapses the spinner and clears the deferred request, so a menu created afterwards does not
     * start it again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the whole control strip from the service. When the service holds this activity's
     * list, it sets the seek range, position, times, title and play/pause state and starts
     * progress polling. Otherwise it resets every control to a "no track" state.
     */
    private void updateMediaControls() {
        // Looked up again on each call because onStop sets seekBar to null and the view may have
        // been recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService != null) && isServicePlaylistCurrent()) {
            seekBar.setEnabled(true);
            // Range, times and polling need a prepared player; an unprepared one only has its seek
            // bar reset to 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The service title replaces the label only when no title has been shown yet or
                // the label reads "no track". playTrack sets trackTitleView to null before calling
                // here, which forces the new track's title in.
                if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                String timeText;
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                setCurrentTimeText(timeText);

                int duration = audioService.getDuration();
                // A duration of -1 shows "0:00"; otherwise TimeFormatter formats the milliseconds,
                // as for the position above.
                setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // A new listener is attached on each call. It reacts only to user drags (fromUser),
            // seeks the service only while it still holds this activity's list, and always updates
            // the time label to the dragged position.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (isServicePlaylistCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // nop
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // nop
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // No service, or the service is playing another list: the bar is disabled, times
            // reset, the title set to "no track", blinking stopped and the list redrawn so no row
            // stays marked as playing.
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
     * Asks Audio604209_PlaylistManager to write the playlist to "Audio604209_playlist.json". The
     * playlist is not put in the intent; it is placed in the manager's static current-playlist
     * slot first, so that call must come before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.action.SAVE",
                null,
                this,
                Audio604209_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604209_playlist.json");
        Audio604209_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Restores visibility after stopping, because the timer may have left the label hidden on an
     * off tick.
     */
    private void stopBlinking() {
        if ((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Builds the "listening to" text shared for the given item
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "T", artist "Ar", empty album and year "Yr" give "T (Ar, Yr)"; with only
        // an album "Al" it is "T (Al)". If the item has a URL, a space and its uri are appended.
        // With no title the text is the uri alone, or empty. The result is always wrapped in
        // R.string.listening_to, even for a null item.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            int titleLength = title != null ? title.length() : 0;
            if (titleLength > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean includeArtist = (artist != null) && (artist.length() > 0);
                boolean includeAlbum = (album != null) && (album.length() > 0);
                boolean includeYear = (year != null) && (year.length() > 0);
                if (includeArtist || includeAlbum || includeYear) {
                    String metaData = title + " (";
                    if (includeArtist) {
                        metaData += artist;
                        if (includeAlbum) {
                            metaData += ", " + album;
                        }
                        if (includeYear) {
                            metaData += ", " + year;
                        }
                    } else {
                        if (includeAlbum) {
                            metaData += album;
                            if (includeYear) {
                                metaData +=  ", " + year;
                            }
                        } else {
                            if (includeYear) {
                                metaData += year;
                            }
                        }
                    }
                    metaData += ")";
                    title = metaData;
                }

                if (item.hasUrl()) {
                    // titleLength is always above 0 inside this branch, so the space before the
                    // uri is always added here.
                    if (titleLength > 0) {
                        title += " ";
                    }
                    String trackTime = item.uri;
                    title += trackTime;
                }
                nowPlayingText = title;
            } else {
                nowPlayingText = (item.uri != null) && (item.uri.length() > 0) ? item.uri : "";
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Asks Audio604209_PlaylistManager to load "Audio604209_playlist.json", passing the largest
     * acceptable age in milliseconds. Callers pass 0 or 24 * 60 * 60 * 1000 = 86,400,000, one day.
     * The answer arrives as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.action.LOAD",
                null,
                this,
                Audio604209_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604209_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The same click listener serves OK and Cancel, so listeners switch on the button id; a back
     * press or outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String question, DialogInterface.OnClickListener dialogListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.ok, dialogListener)
                .setNegativeButton(android.R.string.cancel, dialogListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Setting a track as a sound requires external storage in the MEDIA_MOUNTED state; any other
     * state is refused by setTrackAsSound.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Text shown by the track info dialog. showTrackInfo fills it, onSaveInstanceState saves it
     * and onCreate restores it, so the dialog can be rebuilt after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Scroll offset of the dialog's ScrollView; saved with the state and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while the progress dialog is up. onPrepareDialog reads
     * it to pick a lookup task, and it is saved so a recreated activity knows a lookup was in
     * progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * A uri compared by isDifferentFromLastBad; live streams whose uri equals it skip the network
     * lookup. volatile makes a write on one thread visible to readers on others.
     */
    volatile String lastBadHtml;

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Called when a lookup finishes, with LoadResult.empty() or null when there is nothing to
     * show. It clears the pending lookup at once, then on the handler thread closes the progress
     * dialog, fills the track info fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Cleared before posting, so a state save in between no longer records a lookup in
        // progress.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The platform line separator joins the title and status lines, so the dialog
                    // shows them on separate lines.
                    String delim = System.getProperty("line.separator");

                    if ((result == null) || (result == LoadResult.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        // Example: item title "Station" and stream title "Song" give "Station",
                        // two blank line breaks, then "Song". An empty stream title leaves the
                        // item title alone.
                        String streamTitle = result.getSongTitle();
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + delim + delim + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        String info = "";
                        // Five lines: online or offline status, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from a formatted string
                        // resource.
                        info += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        info += delim + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        info += delim + getString(R.string.metadata_peak_listeners, result.peakListeners);
                        info += delim + getString(R.string.metadata_max_listeners, result.maxListeners);
                        info += delim + getString(R.string.metadata_bitrate, result.bitrate);

                        trackInfoShoutcast = info;
                    }

                    // Artist, album and year are set to empty, so onPrepareDialog hides those
                    // three sections for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // showingTrackInfo must be true before showDialog, because onPrepareDialog
                    // fills the view only while it is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity's list and the service's list, shuffling each when turning
     * shuffle on, then redraws the indicator, stores the mode under "PLAYLIST_MODE" and shows the
     * toast when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only if its order differs from the activity list. When
            // both fields hold the same object, the object was just shuffled above and already has
            // the same order, so it is not shuffled a second time.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode on this thread reads the
                // new value.
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmed repeatColor; SHUFFLE keeps the current
     * drawable and tints it with the active shuffleColor; any other mode falls back to the dimmed
     * icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = repeatColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = shuffleColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the activity's list, redraws the indicator, stores the
     * mode under "REPEAT_MODE" and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon in the active color, and
     * ALL_TRACKS the repeat icon in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = shuffleColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = shuffleColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = repeatColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only while playing and only if the service holds this
        // activity's list; otherwise the play button is shown, even if the service plays something
        // else.
        boolean showPause = playing && isServicePlaylistCurrent();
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

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml; a null uri returns
     * false.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean different = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                different = true;
            }
        }
        return different;
    }

    /**
     * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted. With the permission
     * already granted it sets the sound at once and clears the pending values. Otherwise it shows
     * a rationale dialog or the system prompt, and onRequestPermissionsResult finishes the
     * request.
     */
    private void ensureWriteStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, the system prompt appears only after OK; Cancel or dismiss
            // clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio604209.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
                return;
            }
            // The same request code comes back in onRequestPermissionsResult, which maps 1, 2 and
            // 3 to the sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Request code 1 becomes TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM; other codes
        // do nothing.
        switch (requestCode) {
            case 1:
                setTrackAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * package with request code 50. onActivityResult resumes the request from the pending values
     * when access has been granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the visible text instead of queueing several
     * toasts.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String timeText)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Chooses the active color and derives the dimmed one, then tints the controls. A layout value
     * of 0xFFFFFFFF (opaque white) means none was given: the foreground color of the toolbar theme
     * is used if that attribute resolves, and otherwise the previous shuffleColor stays.
     * repeatColor is the theme's inactive variant of that color, or equals it when there is no
     * toolbar theme.
     */
    private void applyThemeColors(int layout) {
        if (layout == 0xFFFFFFFF) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                layout = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
                shuffleColor = layout;
            }
        }
        else {
            shuffleColor = layout;
        }

        repeatColor = shuffleColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            repeatColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), shuffleColor);
        }

        // Buttons and time labels get the active color and both indicators the dimmed one;
        // updateShuffleIndicator and updateRepeatIndicator later tint an indicator active when its
        // mode is on.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(shuffleColor);
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid item and a non-live item, showing a
     * long toast at the first failure. It then starts SetRingtoneService with the item, the
     * playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int position, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        // Ringtones are refused when isNonGsmPhone returns false, that is, when
                        // the phone type is PHONE_TYPE_NONE; notification and alarm sounds are not
                        // restricted by this check.
                        if (isNonGsmPhone() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null){
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the playlist cursor, hands the list to the service with auto-play off and sends the
     * play action with the track index. It binds the service if needed; otherwise it refreshes the
     * controls at once. An index the adapter cannot resolve does nothing beyond moving the cursor.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent playIntent;
            playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                    .putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next updateMediaControls replace the title
            // with the new track's text.
            trackTitleView = null;

            // When not yet bound, onServiceConnected performs the refresh once the bind completes.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateMediaControls(); // updates seek bar, track title, etc
            }
        }
    }

    /**
     * statusText is stored even when the view is missing; it is saved with the instance state and
     * decides in several places whether a real title is showing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);

        }
        return soundTypeName;
    }

    /**
     * "Audio".toLowerCase() + "_event" gives "audio_event".
     */
    private static String getEventName() {
        String upperCaseName = "Audio";
        return upperCaseName.toLowerCase() + "_event";
    }

    /**
     * Handles the control strip. Play, pause and stop are sent to the service as actions; prev and
     * next go to the service when it holds this activity's list, and otherwise only move the local
     * cursor.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        // Resumes from the playlist's current index, or track 0 without a
                        // playlist, with PLAYER_TYPE 0.
                        int position = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass())
                                .putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position)
                                .putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        String currentInfo = getString(R.string.Audio604209_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604209");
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
                    // Without the service on this list, the local cursor moves and the list is
                    // redrawn, but no playback starts.
                    if (isServicePlaylistCurrent()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        Playlist servicePlaylist = null;
                        servicePlaylist = playlist;
                        servicePlaylist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isServicePlaylistCurrent()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null) {
                        Playlist servicePlaylist = null;
                        servicePlaylist = playlist;
                        servicePlaylist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE; any other mode counts as shuffled
                    // and turns shuffle off.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                    // naming the new mode.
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
                    }
                    break;
            }
        }
    }

    /**
     * Returns the class names listed in the activity_000_classes string array.
     */
    @Override
    public String[] getActivityClasses() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id is the list position; onContextItemSelected decodes both. Nothing is
     * added for an invalid position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                int contextReferenceId = 6;
                menu.add(contextReferenceId, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs isNonGsmPhone to return true, matching the check in
            // setTrackAsSound.
            if (ringtoneOptionEnabled && isNonGsmPhone()) {
                int contextReferenceId = 1;
                menu.add(contextReferenceId, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationOptionEnabled) {
                int contextReferenceId = 2;
                menu.add(contextReferenceId, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmOptionEnabled) {
                int contextReferenceId = 3;
                menu.add(contextReferenceId, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareOptionEnabled) {
                int contextReferenceId = 4;
                menu.add(contextReferenceId, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, so -1 is passed to the superclass unhandled.
        int position = item.getItemId();
        if (position != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneOptionEnabled) {
                        // Sound requests first need write-settings access (always granted below
                        // API 23), then the storage permission; each missing step opens its own
                        // dialog and resumes from the pending values.
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            ensureWriteStoragePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareOptionEnabled) {
                        AudioItem audioItem = null;
                        if (playlist != null) {
                            audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // buildNowPlayingText always goes through a string format, so the
                                // fallback label from TrackLabels is used only if that formatted
                                // text is empty.
                                String sharedText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) : nowPlayingText;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog starts the
                // matching lookup task from pendingTrackItem.
                case 6:
                    AudioItem trackItem = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            pendingTrackItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Only cacheable, non-live items qualify. A play intent with the index, playlist
                // id, manager prefix, title and a pending reload of the playlist file is wrapped
                // in a PendingIntent and handed to the cache download with auto-play, so playback
                // can start once the file is cached. Without a bound cache service the DOWNLOAD
                // action goes by startService.
                case 11: // Play from cache
                    if (playlist != null) {
                        AudioItem playThisItem = playlist.getItem(position);
                        if (playThisItem != null) {
                            if (playThisItem.isCacheable() && !playThisItem.type.isLiveStream()) {
                                // Each PendingIntent gets its own request code from
                                // RequestCodes.next, so separate requests do not match and
                                // overwrite one another.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String missingTitle = playThisItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                                int playedTrack = position;
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playedTrack);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    String playlistId = currentPlaylist.id;
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlistId);
                                }
                                String managerPrefix = Audio604209_PlaylistManager.getPrefix();
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                                if ((missingTitle != null) && !missingTitle.isEmpty()) {
                                    String itemTitle = missingTitle;
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", itemTitle);
                                }
                                String playlistFilename = "Audio604209_playlist.json";
                                Intent loadPlaylistIntent = Audio604209_PlaylistManager.createLoadIntent(this, playlistFilename);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                                PendingIntent replyIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (replyIntent != null) {
                                    if (audioCacheService != null) {
                                        String fromUri = playThisItem.uri;
                                        audioCacheService.download(fromUri, false, true, replyIntent);
                                    } else {
                                        intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", playThisItem.uri);
                                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", replyIntent);
                                        startService(intent);
                                    }

                                    getEventName();
                                    String currentInfo = getString(R.string.Audio604209_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio604209");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues a cacheable, non-live item through the bound service, or starts
                // AudioCacheService with DOWNLOAD and AUTOPLAY false when unbound.
                case 12: // Cache
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null && cacheItem.isCacheable() && !cacheItem.type.isLiveStream()) {
                            if(audioCacheService != null) {
                                audioCacheService.queueDownload(cacheItem.uri);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem uncacheItem = playlist.getItem(position);
                        if (uncacheItem != null) {
                            audioCacheService.cancelDownload(uncacheItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(position);

                    getEventName();
                    String currentInfo = getString(R.string.Audio604209_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604209");
                    break;
                // Pause and stop act only when the service plays this activity's list and the
                // position is its current track; other rows are ignored.
                case 16:
                    if (audioService != null) {
                        boolean processItem = false;
                        if ((playlist != null) && (playlist.matches(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                            processItem = true;
                        }
                        if (processItem) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean processItem = false;
                        if ((playlist != null) && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                            processItem = true;
                        }
                        if (processItem) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the current track of this list it seeks to 0 and resets the cached last
                // position; for any other track it only resets the cached position, which needs a
                // bound cache service. The list is redrawn only if something was reset.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean noMatch = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setLastPosition(playlist.getUri(position), 0);
                            }
                            noMatch = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setLastPosition(playlist.getUri(position), 0);
                            noMatch = true;
                        }

                        if (noMatch) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy through the bound service, or starts AudioCacheService
                // with the DELETE action when unbound.
                case 19: // Remove from cache
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(position);
                        if (removeItem != null) {
                            if(audioCacheService != null) {
                                audioCacheService.deleteCached(removeItem.uri);
                            }
                            else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", removeItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // All recognised groups report the selection as handled, even when a branch did
            // nothing.
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position starts playback and logs a Play
        // event.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            String currentInfo = getString(R.string.Audio604209_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604209");
        }
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio604209_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies exemptColor as the control strip background unless it is 0xFFFFFFFF (opaque white),
     * which leaves the background alone; the layout color goes to applyThemeColors with the same
     * rule.
     */
    @Override
    protected void applyColors(int exemptColor, int layout) {
        if (exemptColor != 0xFFFFFFFF) {
            layoutColor = exemptColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(layoutColor);
            }
        }

        applyThemeColors(layout);
    }

    /**
     * Reloads the banner into contentAdLayout after the superclass refresh.
     */
    @Override
    public void refreshAds() {
        super.refreshAds();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 50 is the return from the write-settings screen. If access is now
            // granted and a request is pending, the storage step continues with it; otherwise the
            // pending values are cleared.
            case 50: // Write Settings intent result
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingRingtoneType != -1)) {
                        ensureWriteStoragePermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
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
     * Below API 23 write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Builds the controls and list, restores saved state, then obtains the playlist in one of
     * three ways: load it from the manager's file, build it straight from resources, or adopt the
     * list the manager is already working on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604209_activity_title);

        // Inflates the control strip into the stub and hides the stub if inflation returns
        // nothing. Setting the inflated id to NO_ID keeps the inflated layout's own id.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlView = controlStub.inflate();
            if (controlView == null) {
                controlStub.setVisibility(View.GONE);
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

        // Set up the RecyclerView and LayoutManager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        //RecyclerView.setLayoutManager requires we set up an instance of LayoutManager prior to using it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A saved pending lookup marks the state as retained, which selects a maximum age of 0
        // when the playlist is loaded below.
        boolean isRetained = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                isRetained = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once, before any service connects.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not play
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is started and the
        // activity shows the playlist it holds until its broadcast arrives. The flags are
        // recomputed only on a fresh start, because saved state has already restored them.
        if (!Audio604209_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio604209_track_types,
                    R.array.Audio604209_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // Example: after a rotation with the info dialog open, maxAgeMillis is 0; on a
                // normal start it is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                if (showingTrackInfo || isRetained) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = 24 * 60 * 60 * 1000L;
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // A fixed list is built synchronously from the four resource arrays with the
                // stored modes, so the view can be filled without waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604209/playlist_116";
                expander = expander.fromResources(this,
                        R.array.Audio604209_track_files,
                        R.array.Audio604209_track_titles,
                        R.array.Audio604209_track_descriptions,
                        R.array.Audio604209_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The flags are recomputed only without saved state, because a restored state already
            // holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio604209_track_types,
                        R.array.Audio604209_track_files
                );
                needRefreshAction = playlistExpandable;
            }

            playlist = Audio604209_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }

            // An expansion already running restarts the spinner, deferred until the menu exists if
            // necessary.
            if (Audio604209_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = ((WindowManager)getSystemService(WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF means no color was supplied, so the toolbar theme's foreground becomes the
        // active color.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Ids for the legacy managed dialogs: showDialog builds each once through onCreateDialog,
     * onPrepareDialog runs before every show, and removeDialog drops the cached instance so the
     * next show builds it again.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Builds the track info dialog, keeping its inflated view in trackInfoView for
     * onPrepareDialog, or the indeterminate progress dialog shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // filled again or saved as open.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running lookup and forgets
                        // its item, so a late result is not expected for it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Keeps the share action in the bar when there is room, or removes it when sharing is
        // disabled.
        if (shareMenuEnabled) {
            MenuItem share;
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for a list that can be expanded. A spinner requested before
        // the menu was built starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's createOptionsMenu completes the menu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels any running lookup, drops the service reference and stops the blink timer before the
     * superclass tears the activity down.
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

    /**
     * Handles the options menu. itemHandled decides whether the superclass also sees the item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The shuffle items change the mode but still report not handled, so the superclass
            // also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;
            case R.id.repeat_mode_all:
                // The repeat items act only with a playlist; without one they are passed to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    itemHandled = false;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";

                // A prepared service supplies the title, unless it reads "no track", and the
                // current item's uri when it has a URL. Otherwise the text is built from the
                // playlist's current item, and an empty result falls back to the TrackLabels
                // label.
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if(trackItem != null) {
                        if (trackItem.hasUrl()) {
                            {
                                if (nowPlayingText.length() > 0) {
                                    nowPlayingText += " ";
                                }
                                String trackTime = trackItem.uri;
                                nowPlayingText += trackTime;
                            }
                        }
                    }
                }
                else if (playlist != null) {
                    int activeIndex = playlist.getCurrentIndex();
                    if (activeIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowPlayingText = buildNowPlayingText(audioItem);
                    }
                }

                String sharedText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex)) : nowPlayingText;
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                String currentInfo = getString(R.string.Audio604209_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604209");
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                itemHandled = false;
                break;
        }

        // Short-circuits, so the superclass is asked only for items not handled here.
        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the scroll position and playback state on every pause keeps them current even if
        // the activity is not resumed again.
        saveListPosition();

        // Paired with onRetainCustomNonConfigurationInstance, which sets the flag during a
        // configuration change.
        configurationChanging = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields, or starts the lookup for pendingTrackItem
     * when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title = trackInfoTitle;
                        // A null or empty title shows the "track has no title" string instead.
                        if ((title == null) || (title.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View heading;
                    View headingLine;
                    TextView headingText;

                    // Each section (artist, album, year, status and description) shows its
                    // heading, divider and text only when its field is non-empty, and hides all
                    // three otherwise.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    headingLine = trackInfoView.findViewById(R.id.artist_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoArtist);
                            headingText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    headingLine = trackInfoView.findViewById(R.id.album_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoAlbum);
                            headingText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    headingLine = trackInfoView.findViewById(R.id.year_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoYear);
                            headingText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoShoutcast);
                            headingText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    headingLine = trackInfoView.findViewById(R.id.description_line);
                    headingText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (headingLine != null) {
                            headingLine.setVisibility(View.VISIBLE);
                        }
                        if (headingText != null) {
                            headingText.setText(trackInfoDescription);
                            headingText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its
                            // content; scrolling earlier would act on a view with no height yet.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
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
                        if (headingLine != null) {
                            headingLine.setVisibility(View.GONE);
                        }
                        if (headingText != null) {
                            headingText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    if (item.type.isLiveStream()) {
                        // A live stream is queried with StreamInfoTask unless its uri matches
                        // lastBadHtml, in which case the dialog opens at once with an empty
                        // result.
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;

                            final StreamInfoTask.ResultListener taskListener = new Audio604209_TrackInfoResultListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(taskListener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }
                    else {
                        pendingTrackItem = item;

                        final TrackInfoListener taskListener = new Audio604209_TrackInfoLoadedListener(this, item);
                        // Assets are read through a file descriptor from the AssetManager, with
                        // the playlist folder prefixed when it is non-empty. Example: folder
                        // "music" and uri "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(taskListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if ((folder != null) && (!"".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }

                                // openFd throws for assets stored compressed. The catch reports
                                // this through Audio604209_TrackInfoFallbackRunnable.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            new Audio604209_TrackInfoFallbackRunnable(Audio604209.this, item).run();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is looked up from its uri by RemoteInfoTask.
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(taskListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // Without an item to look up, the progress dialog is removed on the handler
                    // rather than left spinning.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entry that matches the current shuffle and repeat modes before the menu
     * opens; OFF is the default for any unmatched repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int selectedId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem selectedShuffleItem = shuffleMenu.findItem(selectedId);
                if (selectedShuffleItem != null) {
                    selectedShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int selectedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem selectedRepeatItem = repeatMenu.findItem(selectedId);
                if (selectedRepeatItem != null) {
                    selectedRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a sound request after the system prompt: a grant for code 1, 2 or 3 sets the track
     * at the saved position. The pending values are cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list it refreshes ads and asks the manager for its state: an expanded
        // list is expanded again, and a saved one is reloaded with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604209_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        // Marks a configuration change; onPause sets the flag back to false.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup, the track info fields and scroll position, the menu and progress
     * flags and the shown title, under the same keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the info dialog is open; otherwise any earlier
        // value stays in trackInfoScrollY.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                trackInfoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", scrollY);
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
     * Reads the player type, binds the audio and cache services, registers the three local
     * receivers, then refreshes the controls. Each step is guarded so a repeated onStart does not
     * bind or register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START action is sent with the bind intent and PLAYER_TYPE 0; BIND_AUTO_CREATE
        // creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent;
            playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class)
                    .putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before any connection completes, so with no service it shows the "no track" state
        // until onServiceConnected refreshes it.
        updateMediaControls(); // updates seek bar, track title, etc
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and drops cached views.
     * Unbinding here pairs with binding in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio604209_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // serviceBinding is checked as well, so a bind still waiting for its connection is
        // released too.
        if (serviceBinding || serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Both views are looked up again after the next start, when the layout may have been
        // rebuilt.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Seeds the manager's current playlist with the id, modes and name, then asks it to expand the
     * four resource arrays and save the result to the playlist file. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604209_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604209/playlist_116";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Audio604209_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604209_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604209_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604209_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604209_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604209_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and handles any pending auto-play. Requested tracks play only when the
     * service is stopped or paused on a different list.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,this, this, playlist, R.layout.audio_list_row_audio604209));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;

            } else if (autoPlayPending) {
                if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track when it plays the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers pass the playlist field itself, so this check compares the service's
                // list with the new one. If they differ and do not match, the service keeps its
                // list and the method returns without handing it over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int advanceTrack = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it still points at the item the service
                    // is playing. Otherwise that item is found in the new list, first by item,
                    // then by uri. Example: the service index is 3 but its current item sits at 5
                    // in the new list, so the new list's cursor moves to 5.
                    if ((advanceTrack == -1) || !AudioItem.areSame(servicePlaylist.getItem(advanceTrack), audioService.getCurrentItem())) {
                        AudioItem equalItem = audioService.getCurrentItem();
                        if (equalItem != null) {
                            advanceTrack = newPlaylist.indexOf(equalItem);
                            if (advanceTrack == -1) {
                                String locationUri = equalItem.uri;
                                advanceTrack = newPlaylist.indexOfUri(locationUri);
                            }
                        } else {
                            advanceTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(advanceTrack)) {
                        newPlaylist.setCurrentIndex(advanceTrack);
                    }
                }
                // The new list takes over the service's playback state so its rows show the right
                // playing or paused marker.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Named preferences shared under an "AudioActivity" file for the shuffle and repeat modes. The
     * scroll position instead uses getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because loadRepeatMode returns OFF when nothing is stored, the
     * playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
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

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
     * Reads the stored name and converts it with valueOf, which throws IllegalArgumentException
     * for a name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode;

        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeStr = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        else {
            mode = null;
        }

        return mode;
    }

    /**
     * Same as loadRepeatMode for the "PLAYLIST_MODE" key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            String modeStr = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        else {
            mode = null;
        }
        return mode;
    }

    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the first fully visible row saved by saveListPosition, or to row 0 if
            // none was saved.
            int trackIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(trackIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0
            // is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The playlist's player state name and current index are stored with the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isServicePlaylistCurrent() {
        // True only with both a service and a playlist, and the service's list matching this
        // activity's; most controls use it to ignore a service that plays another screen's list.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean isNonGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Returns true when there is no TelephonyManager or the phone type is anything other than
        // PHONE_TYPE_NONE.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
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
     * Reacts to the manager: LOADED and EXPANDED adopt its current playlist, NOT_LOADED starts an
     * expansion, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old list: a service with no list, or one playing this screen's list, is
                // given the new list below.
                boolean updatePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist donorList = Audio604209_PlaylistManager.getCurrentPlaylist();
                if (donorList != null) {
                    playlist = donorList;
                    // The stored modes override those read from the file, so the user's latest
                    // choice applies to the loaded list.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // A loaded list is saved straight back, which rewrites the file from the list
                    // as now held.
                    savePlaylist();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateMediaControls(); // updates seek bar, track title, etc

                    // A paused service on this list restarts the blinking time label after the
                    // swap.
                    if ((audioService != null) && isServicePlaylistCurrent() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that is missing or too old makes the manager rebuild the list from
                // resources.
                expandPlaylist();
            }
            else if("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist donorList = Audio604209_PlaylistManager.getCurrentPlaylist();
                if (donorList != null) {
                    playlist = donorList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            }
            else if("net.mivorio.dev528355.app520497.Audio604209.PlaylistManager.broadcast.ERROR".equals(action)) {
                String loadingStatusName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if(loadingStatusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant; statuses other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(loadingStatusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors service broadcasts into the controls: state changes, seek positions, title changes
     * and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped unless the service plays this activity's list, so another
            // screen's playback never changes these controls.
            if (!Audio604209.this.isServicePlaylistCurrent()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // valueOf throws when the STATE extra is null or not a PlaybackState name, so the
                // service must always send it.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateName);
                switch(playbackState) {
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
                        // Stopping clears a real title to empty but keeps a "no track" message.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // The pause button shows while preparing, so a second tap on play cannot start
                    // the track again.
                    case Preparing:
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
                    case Playing:
                        // updateMediaControls fills the duration and time and restarts progress
                        // polling for the new track.
                        updateMediaControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Each state change redraws the list so the row marker follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A title arriving while the service is stopped and a real title is shown becomes
                // empty, and an empty or missing title becomes "no track".
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
                    if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Service errors replace the title; an error without a message leaves it as it
                // was.
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Runs in the background after the cache service connects, comparing each track's cache record
     * with the files on disk and with what the player is doing, and updating the records. It
     * returns whether anything changed, so onPostExecute redraws the list only then. The loops
     * stop early once the task is cancelled in onStop.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604209 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasDataChanged = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean allowStartupDownloads = CacheSettings.isEnabled();
                boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.audioService;
                if (player != null) {
                    boolean playingCurrentList = currentPlaylist.matches(player.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // which isCurrent is then checked against.
                    AudioItem currentItem = playingCurrentList ? player.getCurrentItem() : AudioItem.empty();
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if(item != null) {
                            String locationUri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.hasItem(locationUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(locationUri);
                                // A record marked downloaded stays so only if startup downloads
                                // are enabled and its cache file exists; otherwise it is marked
                                // not cached.
                                if (cacheItem.downloaded) {
                                    boolean isCached = allowStartupDownloads &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        activity.audioCacheService.setCached(locationUri, false);
                                        hasDataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = allowStartupDownloads &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (isCached) {
                                        activity.audioCacheService.setCached(locationUri, true);
                                    } else {
                                        activity.audioCacheService.setState(locationUri, CacheItem.CacheState.NONE);
                                    }
                                    hasDataChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto download on, QUEUED records of cacheable, non-live
                                // items are queued again.
                                if (allowAutoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A PLAYING or STREAMING record for anything other than the
                                    // service's current track is reset to STOPPED.
                                    if (!playingCurrentList || !isCurrent) {
                                        activity.audioCacheService.setState(locationUri, CacheItem.CacheState.STOPPED);
                                        hasDataChanged = true;
                                    }
                                }
                            }

                            if (playingCurrentList) {
                                // The service's current track gets STREAMING or PLAYING while
                                // playing and PAUSED while paused; a stopped player leaves its
                                // record unchanged.
                                if (isCurrent) {
                                    CacheItem.CacheState stateToSet = null;
                                    AudioCacheService service = null;
                                    if (player.isPlaying()) {
                                        service = activity.audioCacheService;
                                        stateToSet = player.isStreaming() ?
                                                CacheItem.CacheState.STREAMING :
                                                CacheItem.CacheState.PLAYING;
                                    } else if (player.isPaused()) {
                                        service = activity.audioCacheService;
                                        stateToSet = CacheItem.CacheState.PAUSED;
                                    }
                                    if ((service != null) && (stateToSet != null)) {
                                        service.setState(locationUri, stateToSet);
                                        hasDataChanged = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playback states are left as they
                    // are.
                    int trackCount = currentPlaylist.size();
                    for (int trackIndex = 0; (trackIndex < trackCount) && !isCancelled(); ++trackIndex) {
                        AudioItem item = currentPlaylist.getItem(trackIndex);
                        if (item != null) {
                            String locationUri = item.uri;
                            if (activity.audioCacheService.hasItem(locationUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(locationUri);
                                if (cacheItem.downloaded) {
                                    boolean isCached = allowStartupDownloads &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (!isCached) {
                                        activity.audioCacheService.setCached(locationUri, false);
                                        hasDataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = allowStartupDownloads &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                            new File(activity.audioCacheService.getCacheFilePath(cacheItem.fileName)).exists();
                                    if (isCached) {
                                        activity.audioCacheService.setCached(locationUri, true);
                                    } else {
                                        activity.audioCacheService.setState(locationUri, CacheItem.CacheState.NONE);
                                    }
                                    hasDataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return hasDataChanged;
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The background result is the boxed hasDataChanged flag. A cancelled task or a
            // missing list view skips the redraw.
            boolean hasDataChanged = ((Boolean) result).booleanValue();
            if (!isCancelled() && hasDataChanged && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
