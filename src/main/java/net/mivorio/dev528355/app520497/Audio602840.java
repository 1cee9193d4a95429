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

// Player screen for the Audio602840 track list.
public class Audio602840 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Passed to TrackLabels.getLabel to build the share text when neither the service nor the
     * playlist yields a title.
     */
    int currentTrackIndex = -1;

    // background color of the music controls
    private int controlsColor;
    private static boolean initialised = true;
    /**
     * Shared by every instance of this screen; shouldShowAds asks it about the key "none".
     */
    private static AdPolicy adPolicy = new AdPolicy();

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every caller
     * checks it for null first, because play, pause, stop and seek commands can only be sent once
     * the service has connected.
     */
    private AudioService audioService;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. playTrack uses it
     * to choose between binding now and refreshing the UI at once.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection may not have arrived yet. With
     * serviceBound it stops onStart and playTrack from binding twice, and onStop unbinds when
     * either flag is set.
     */
    private boolean bindPending = false;
    /**
     * The three receivers are created and registered in onStart only when null, and onStop sets
     * them back to null after unregistering, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Reconciles the activity's playlist with the service's playlist when the playback service
     * connects. The order matters: the UI is refreshed, then the lists are reconciled, then any
     * track requested before the connection is started, and last the mode icons are redrawn.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef. The
            // checks below treat a null result as if no service were connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the seek bar, times and title first
            // show whatever the service holds at this moment.
            refreshPlaybackUi();
            if ((audioService != null) && isThisPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // A Paused state reached before binding produces no new broadcast, so the blink
                // that the receiver would start on Paused is started here instead.
                if (blinkTimer != null) blinkTimer.start();
            }

            // Hand our playlist to the service, or adopt
            // the service's playlist if it is the same one.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist =
                        audioService.getPlaylist();
                // If the service has no list or an empty one, it gets ours, with the retry count
                // reset and auto-play turned off. If the service holds some other non-empty list,
                // nothing is handed over and the service keeps playing it.
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // When the two lists are the same, the activity and the adapter switch to the
                    // service's instance. After that, changes the service makes to the current
                    // index or player state show in the list without copying.
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Start a track that was requested
                // before the service was bound.
                if (autoPlayTrack >= 0) {
                    // autoPlayTrack comes from the launching intent. The track is started only
                    // when the service is idle, or paused on a different list; a service that is
                    // playing, or paused on this same list, is left alone. Example: the extra is 3
                    // and the service is paused on this list, so nothing plays. Either way both
                    // requests are cleared, so they run only once.
                    boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isIdle() || (audioService.isPaused() && !isSame)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    // A plain auto-play request starts the first track, under the same rule that
                    // the service must have been bound with a playlist present.
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // Both icons are redrawn from currentShuffleMode and currentRepeatMode, which prefer
            // the saved preferences, so the icons show the stored modes even after the service's
            // playlist was adopted.
            updateShuffleIcon(currentShuffleMode());
            updateRepeatIcon(currentRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; the service reference itself is cleared in
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Obtained in onCreate. onStart registers all three receivers through it and onStop
     * unregisters them through it, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    // Makes the current time blink while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                // Each tick flips blinkVisible, so the current-time label is shown on one tick and
                // hidden on the next. stopBlink makes the label visible again when blinking ends.
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(
                                blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );
    /**
     * Moves the seek bar and current-time label to the service's position, then posts itself again
     * one second later on the seek bar while the service is still playing. When playback pauses or
     * stops the loop simply ends, and refreshPlaybackUi starts it again. A position of -1 means
     * the service has none, and the label then shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(
                                TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posting through the seek bar means the loop stops once onStop sets
                        // seekBar to null, because the null check above skips the repost.
                        seekBar.postDelayed(
                                progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Made once and reused by showToast, so each new message replaces the text of the toast
     * already on screen.
     */
    private Toast toast = null;
    /**
     * Full-strength tint for the player controls. applyColor replaces both this and iconColorDim
     * with colors taken from the theme or passed in.
     */
    private int iconColor = -536870913;
    /**
     * Dimmer tint for the shuffle and repeat indicators, and for either icon when its mode is off.
     */
    private int iconColorDim = -536870913;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The ringtone action asked for (1 ringtone, 2 notification, 3 alarm) and its track index,
     * carried across the confirm dialog, the system settings screen and the permission callbacks.
     * -1 means nothing is pending, and every path resets both values once the request ends.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Decide which entries onCreateItemContextMenu offers and which ones onContextItemSelected
     * acts on; showShareAction decides whether the share item stays in the options menu.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareAction = true;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retaining;
    /**
     * Requests that the first track start once both the service and a playlist are present.
     * onServiceConnected and refreshAdapter consume it, whichever of the two comes last.
     */
    private boolean pendingAutoPlay;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager to load, expand and save the list,
     * rather than being built in this process. It is kept across recreation so a restored screen
     * skips the resource check.
     */
    private boolean playlistExpandable;
    /**
     * The refresh action item, whose expanded action view shows progress. It is null until the
     * menu is built and whenever the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * replays it. It is saved across recreation together with needRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; it is set when the list is expandable.
     */
    private boolean needRefreshAction;
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    /**
     * Set true in onStart as soon as bindService is called, not only on connection, so onStop
     * unbinds even if the connection never arrives.
     */
    private boolean cacheBound;
    private PendingTask pendingTask;
    /**
     * The last text given to setTrackTitle. Callers compare it against the no_track string to
     * decide whether a service title or an empty title may replace it.
     */
    private String statusText;
    /**
     * Kept so onStop can cancel a reconcile that is still running.
     */
    private CacheSyncTask syncTask;
    /**
     * The inflated body of the track-info dialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Together with the trackInfo fields below, the contents of the track-info dialog are kept in
     * fields so onPrepareDialog can refill a re-created dialog and onSaveInstanceState can carry
     * them across recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * The item whose info is being looked up. Preparing DLG_GET_TRACK_INFO starts the lookup for
     * it. It is saved as a parcelable, so a re-created activity shows the progress dialog again
     * and restarts the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when its progress dialog is cancelled or the
     * activity is destroyed, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL that hasNewHtml rejects. A lookup for the same URL is not started again, and an
     * empty result is shown straight away.
     */
    volatile String lastBadHtml;
    /**
     * Made when the activity is constructed, so its looper is that thread's. showTrackInfo and the
     * failure paths post dialog and toast work through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed once by
     * whichever of onServiceConnected and refreshAdapter finds the service ready.
     */
    private int autoPlayTrack = -1;

    /**
     * When the cache service connects, it chooses the cache record file, hands this screen's own
     * file name to mergeAndDelete, and then starts a CacheSyncTask. The task begins only after
     * both file calls, so its lookups see the state they leave.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602840_cache.dat");
            syncTask = new CacheSyncTask();
            // The task reads the activity's fields through this reference from its background
            // thread, so it must be set before execute.
            syncTask.activity = Audio602840.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // On disconnect the bound flag is dropped along with any pending task.
            pendingTask = null;
        }
    };

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        /**
         * Assigned by the code that creates the task, before execute; doInBackground reads every
         * field through it.
         */
        Audio602840 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            // The playlist reference is taken once, so if the activity swaps its list during the
            // loop, the walk stays on the list it started with.
            Playlist tmpPlaylist = activity.playlist;
            boolean changed = false;
            if (tmpPlaylist != null && activity.cacheService != null) {
                // keepCached decides whether a downloaded entry may stay marked downloaded; it
                // also needs the file on disk. removeWhenDone decides whether QUEUED entries are
                // sent to download again.
                boolean keepCached = CacheSettings.isEnabled();
                boolean removeWhenDone = CacheSettings.isAutoDownloadEnabled();
                final AudioService tmpService = activity.audioService;
                if (tmpService != null) {
                    boolean sameAsService = tmpPlaylist.isSameAs(
                            tmpService.getPlaylist());
                    // The service's current item counts only when the service holds this same
                    // list. Otherwise AudioItem.empty() stands in, so the matches call below
                    // always has an argument.
                    AudioItem currentItem = sameAsService ?
                            tmpService.getCurrentItem() :
                            AudioItem.empty();
                    for (int i = 0, size = tmpPlaylist.size(); i < size; ++i) {
                        // Cancellation is checked before each track, so a cancel from onStop ends
                        // the walk at the next item instead of after the whole list.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = tmpPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean serviceMatch = item.matches(currentItem);
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // Brings the downloaded flag in line with the disk. A flagged
                                // entry loses the flag when caching is off or its file is missing.
                                // An unflagged entry whose state is DOWNLOADED gains the flag if
                                // its file is kept, or goes back to NONE otherwise. Example:
                                // caching off and an entry flagged downloaded, so the flag is
                                // cleared and changed becomes true.
                                if (cacheItem.downloaded) {
                                    boolean keep = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (!keep) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keep = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (keep) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read here comes from the cacheItem fetched above,
                                // before the setDownloaded and setStatus calls just made.
                                CacheItem.CacheState state = cacheItem.state;
                                if (removeWhenDone && state == CacheItem.CacheState.QUEUED) {
                                    // Only cacheable, non-live items are queued for download
                                    // again; live streams are never downloaded.
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING marker is kept only on the item the
                                    // service is playing from this list. Any other item with such
                                    // a marker is set to STOPPED.
                                    if (!sameAsService || !serviceMatch) {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item is given the service's state: STREAMING
                            // or PLAYING while playing, PAUSED while paused. Any other state skips
                            // the item without marking a change. Example: the service is paused on
                            // track 2 of this list, so track 2 becomes PAUSED and changed is true.
                            if (sameAsService && serviceMatch) {
                                if (tmpService.isPlaying()) {
                                    if (tmpService.isStreaming()) {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(
                                                url, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (tmpService.isPaused()) {
                                    activity.cacheService.setStatus(
                                            url, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no playback service, only the downloaded flags are brought in line;
                    // play markers are left alone.
                    for (int i = 0, size = tmpPlaylist.size(); i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = tmpPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    boolean keep = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (keep) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean keep = keepCached && activity.cachedFileExists(cacheItem.fileName);
                                    if (keep) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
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
            // Tells onPostExecute whether any record changed, and so whether the rows must be
            // redrawn.
            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task leaves the UI alone. The list is redrawn only when at least one
            // cache record changed.
            if (!isCancelled()) {
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {}
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise
     * startProgressWhenReady is set, so onCreateOptionsMenu calls this again once refreshItem is
     * known.
     */
    private void startRefreshProgress() {
        boolean b = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            b = true;
        }
        startProgressWhenReady = b;
    }

    /**
     * Also clears the remembered request, so a menu built later does not show progress for work
     * that has already finished.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again on every call, because onStop sets it to null. When the service
     * holds this list, the bar, times, title, seek listener and buttons come from the service.
     * Otherwise everything is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isThisPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown text only when none has been set yet,
                    // or the no_track placeholder is showing. Error or now-playing text set by the
                    // receivers therefore survives a refresh.
                    if ((titleView == null) || (statusText == null)) {
                        setTrackTitle(audioService.getTrackTitle());
                    } else if (statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String time;
                    int position = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as 0:00, and the bar
                    // goes to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    position = audioService.getDuration();
                    if (position != -1) {
                        time = TimeFormatter.format(position);
                    } else {
                        time = "0:00";
                    }
                    setTotalTime(time);
                    // The one-second progress loop is started only while playing; when paused the
                    // bar stays where refreshPlaybackUi left it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed again on each call. Only user drags act, and the
                // service is asked to seek only while it still holds this list, though the time
                // label always follows the drag.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            public final void onStartTrackingTouch(SeekBar seekBar) {}

                            public final void onStopTrackingTouch(SeekBar seekBar) {}

                            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && (audioService != null)) {
                                    if (isThisPlaylistPlaying()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }
                );
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Resets the controls when the service is missing or holds another list. The blink
                // is stopped and the rows are redrawn, so no row stays drawn as current.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static pending slot, not through the intent.
     * The slot is filled before startService so the manager finds it when it handles the SAVE
     * action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.action.SAVE",
                null, this, Audio602840_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602840_playlist.json");
        Audio602840_PlaylistManager.setPendingPlaylist(playlist);
        startService(intent);
    }

    /**
     * Does nothing until the current-time view has been looked up. When it acts, it leaves the
     * label visible, so stopping never leaves the time hidden.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, appends the URI
     * when the item has one, and falls back to the URI alone when there is no title. Example:
     * title T, artist A, no album, year 1999, URI u gives "T (A, 1999) u". The result is always
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String plainTitle = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    plainTitle = title + " (";
                    if (hasArtist) {
                        plainTitle += artist;
                        if (hasAlbum) {
                            plainTitle += ", " + album;
                        }
                        if (hasYear) {
                            plainTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        plainTitle += album;
                        if (hasYear) {
                            plainTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        plainTitle += year;
                    }
                    plainTitle += ")";
                } else {
                    plainTitle = title;
                }
                if (item.hasUrl()) {
                    if (plainTitle.length() > 0) {
                        plainTitle += " ";
                    }
                    plainTitle += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    plainTitle = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, plainTitle);
    }

    /**
     * Asks the manager to load the saved list from its JSON file with the given maximum age in
     * milliseconds. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second leads
     * to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.action.LOAD",
                null, this, Audio602840_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602840_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers dismissing by back or by a touch outside, so every outcome reaches one of
     * the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /** Forgets the running track info lookup and the item it was for. */
    void dismissLoadingDialog() {
        trackInfoTask = null;
        pendingItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void updateTrackViews() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void prepareTrackDialog() {
        removeDialog(DLG_TRACK_INFO);
    }

    /**
     * Called with a lookup result. It clears the lookup state at once, then posts the dialog work
     * to the handler, so the dialog changes happen on the handler's thread whichever thread
     * delivered the result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            final Runnable runnable = 
                    new Runnable() {
                        public final void run() {
                            removeDialog(DLG_GET_TRACK_INFO);
                            String info = "";
                            // A null result, or the LoadResult.empty() instance compared by
                            // identity, shows just the item's title. Otherwise the song title is
                            // added as a new paragraph, and the online status, listener counts and
                            // bitrate fill the trackInfoShoutcast section.
                            if ((result != null) &&
                                    (result != LoadResult.empty())) {
                                String nl = System.getProperty("line.separator");
                                if (result.getSongTitle().length() > 0) {
                                    trackInfoTitle = item.title + nl +
                                            nl + result.getSongTitle();
                                } else {
                                    trackInfoTitle = item.title;
                                }
                                info = getString(
                                        result.online != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline
                                ) + nl + getString(R.string.metadata_current_listeners,
                                        result.currentListeners,
                                        result.maxListeners
                                ) + nl + getString(R.string.metadata_peak_listeners,
                                        result.peakListeners) +
                                        nl + getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + nl +
                                        getString(R.string.metadata_bitrate, result.bitrate);
                            } else {
                                trackInfoTitle = item.title;
                            }
                            trackInfoShoutcast = info;
                            // Artist, album and year are cleared, so sections left from an earlier
                            // item are hidden by onPrepareDialog.
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showingTrackInfo is set before showDialog, because onPrepareDialog
                            // fills the view only while that flag is true.
                            showDialog(DLG_TRACK_INFO);
                            hasNewHtml(item.uri);
                        }
                    };
            handler.post(runnable);
        }
    }

    // Draw the shuffle icon for the specified shuffle mode
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps whatever drawable is already set and applies the full tint. SEQUENTIAL and
        // any other value reset the drawable and apply the dim tint.
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tint;
            switch (shuffleMode) {
            case SHUFFLE:
                tint = iconColor;
                break;
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                tint = iconColorDim;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(iconColorDim,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list first, then to the service's list, then redraws the
     * icon, stores the mode under "PLAYLIST_MODE" and shows the toast. The service's list is
     * shuffled again only when it does not match ours, so when both refer to one matching list the
     * order is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differs = (playlist != null) ?
                        !audioServicePlaylist.matches(playlist) :
                        true;
                if (differs) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes at once, so currentShuffleMode reads the new value straight after
                // this call.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null, so only taps on the indicator show a toast.
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    // Draw the repeat icon for the specified repeat mode
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // OFF dims the plain repeat drawable. ALL_TRACKS and ONE_TRACK both end with the full
        // SRC_IN tint applied below and differ only in their drawable. Any other value dims the
        // plain drawable and returns early.
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int tint;
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                tint = iconColorDim;
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.resolveColor(
                        this, R.attr.colorPrimary));
                tint = iconColor;
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_one_black_24dp));
                tint = iconColor;
                break;
            default:
                repeatButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(iconColorDim,
                        PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatButton.setColorFilter(tint,
                    PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told before the activity's own list, then the icon is redrawn and the mode
     * stored under "REPEAT_MODE" with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * The pause button shows only when the caller says playing and the service holds this list;
     * otherwise the play button shows. Exactly one of the two is visible when both views are
     * found.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying ? isThisPlaylistPlaying() : false;
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null URL or for the URL last stored in lastBadHtml. A live-stream lookup runs
     * only when this returns true.
     */
    private boolean hasNewHtml(String url) {
        return (url != null) && (!url.equals(lastBadHtml));
    }

    // True if the cache service has the given file on disk.
    private boolean cachedFileExists(String path) {
        // Checks for an empty path first, so the disk is not touched for entries that have no file
        // name.
        return (cacheService != null) && (path != null) && (path.length() > 0) &&
                new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Records the request, then either runs it now when storage writing is already granted, or
     * asks for the permission. The permission request code is the action type itself, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to the ringtone kind. When the system
     * says a rationale should be shown, the confirm dialog comes first.
     */
    private void checkStoragePermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        int res = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (res != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio602840.this, new String[]
                                                        {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType
                                        );
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: the action runs now and the pending pair is cleared,
            // since no callback will come.
            switch (type) {
            case 1:
                setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Empty or null messages are ignored, so callers may pass optional text without checking it.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Opens the system screen that lets the user allow this package to write settings. The result
     * comes back to onActivityResult under request code 50, which continues with the storage check
     * for the stored pair.
     */
    private void requestSettingsPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingType = -1;
                            pendingTrack = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * The view is looked up once and cached. A missing view makes this a no-op instead of an
     * error.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    // Tint the player controls with the given color, or with the toolbar theme's color for -1.
    private void applyColor(int child) {
        // -1 means "use the toolbar theme's text color". iconColorDim is then the theme's
        // secondary text color derived from iconColor. If the toolbar theme does not resolve, the
        // dim color equals the full one.
        if (child == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                int widgetColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, themeResId));
                iconColor = widgetColor;
            }
        } else {
            iconColor = child;
        }
        iconColorDim = iconColor;
        int themeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            int widgetColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeResId), iconColor);
            iconColorDim = widgetColor;
        }
        // Play, pause, previous, next, the title and both time labels get the full color; the
        // shuffle and repeat indicators get the dim one. updateShuffleIcon and updateRepeatIcon
        // later retint the indicators by mode.
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlayingButton = (TextView) findViewById(R.id.track_title);
        if (nowPlayingButton != null) {
            nowPlayingButton.setTextColor(iconColor);
        }
        TextView durationButton = (TextView) findViewById(R.id.time_current);
        if (durationButton != null) {
            durationButton.setTextColor(iconColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(iconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColorDim,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColorDim,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }
    }

    /**
     * The checks run in order, each showing a long toast and returning on failure: storage
     * mounted, playlist present, valid index with an item, not a live stream, and the phone-type
     * rule for ringtones. Only then is SetRingtoneService started with the item, the playlist
     * folder and the ringtone type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isStorageMounted()) {
            String err = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneLabel(type));
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            return;
        }
        String err;
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
        } else {
            err = getString(R.string.error_no_playlist);
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            return;
        }
        String folder;
        if (item != null) {
            folder = playlist.folder;
        } else {
            err = getString(
                    R.string.error_could_not_get_selected_item);
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            err = getString(R.string.unable_to_set_live_stream, ringtoneLabel(type));
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            return;
        } else if (!isWifiOnly() && (type == RingtoneManager.TYPE_RINGTONE)) {
            err = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, err, Toast.LENGTH_LONG).show();
            return;
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", folder);
            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        }
    }

    /**
     * Looked up once and cached, because the progress loop and the blink timer touch it every
     * second.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    // Interface PlaylistAdapter.ItemClickListener implementation
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are dropped before anything
        // changes.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getString(R.string.Audio602840_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602840");
    }

    /**
     * Moves the playlist's current index, then sends the service a play intent with TRACK_INDEX.
     * Using startService keeps the service running beyond the binding. The item is read through
     * the adapter, so without an adapter or a service only the current index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) :
                null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass()
            );
            intent.putExtra(
                    "net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                    trackIndex
            );
            startService(intent);
            // Clearing the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // When not yet bound, it binds with the same intent and leaves the UI refresh to
            // onServiceConnected; when already bound, the UI is refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(
                        intent,
                        serviceConnection,
                        BIND_AUTO_CREATE
                );
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so later comparisons against no_track
     * see the intended text.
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

    /**
     * Accepts only the three RingtoneManager types used by setRingtone and throws
     * IllegalArgumentException for any other value.
     */
    private String ringtoneLabel(int ringtoneType) {
        int id = -1;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist carrying the id, the current modes and the class name, and puts it in the
     * manager's pending slot. The manager is then asked to expand it from the four resource arrays
     * and to save it afterwards. Progress shows until PLAYLIST_EXPANDED arrives, or an ERROR
     * broadcast with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602840_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602840/playlist_15";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.name = getClass().getName();
        Audio602840_PlaylistManager.setPendingPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602840_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602840_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602840_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602840_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602840_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Refresh the adapter based on the
        // playlist and restore the list position.
        if (recyclerView.getAdapter() == null) {
            // The adapter is created on the first call with this activity as context, item-click
            // listener and context-menu listener; later calls only swap its playlist.
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio602840
                    )
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)
                    recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Restores the saved scroll position after every adapter update, so reloading or expanding
        // the list keeps the user's place.
        restoreListPosition();

        // Start a pending track if the service is idle, or paused on another playlist.
        if (playlist != null) {
            if (audioService != null) {
                boolean restart;

                // Uses the same rule as onServiceConnected: start the requested track only if the
                // service is idle, or paused on a different list. Example: autoPlayTrack 5 with an
                // idle service plays track 5 and resets the request to -1.
                if (autoPlayTrack >= 0) {
                    restart = false;
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    boolean isSame = playlist.isSameAs(
                            servicePlaylist);
                    if (audioService.isIdle()) {
                        restart = true;
                    } else if (audioService.isPaused()) {
                        if (!isSame) {
                            restart = true;
                        }
                    }
                    if (restart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // With no request pending, it returns before clearing pendingAutoPlay, which
                    // is already false in that case.
                    if (!pendingAutoPlay) {
                        return;
                    }
                    restart = false;
                    Playlist servicePlaylist =
                            audioService.getPlaylist();
                    boolean isSame = playlist.isSameAs(
                            servicePlaylist);
                    if (audioService.isIdle()) {
                        restart = true;
                    } else if (audioService.isPaused()) {
                        if (!isSame) {
                            restart = true;
                        }
                    }
                    if (restart) {
                        playTrack(0);
                    }
                }
                pendingAutoPlay = false;
            }
        }
    }

    // Gives the service the new playlist, keeping the service's current track when it is the same list.
    private void syncServicePlaylist(Playlist loaded) {
        if ((audioService != null) && (loaded != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // A list equal to the current one is handed over without adjusting the index. A
                // service list that is neither equal to the current list nor the same as the
                // loaded one means the service is on another list, so nothing is handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's current track is kept. If the lists differ in order or the
                    // service list's own index does not point at the playing item, the item is
                    // looked up in the loaded list, first as an item and then by URL. An index that
                    // is not valid in the loaded list leaves the loaded list's current index
                    // unchanged.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !servicePlaylist.matches(loaded) ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = loaded.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = loaded.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (loaded.isValidIndex(trackIndex)) {
                        loaded.setCurrentIndex(trackIndex);
                    }
                }
                // The loaded list takes the service's playback state before it replaces the
                // service's list, so rows can show that state. With no service list at all, the
                // loaded list is handed over unchanged.
                loaded.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loaded);
            audioService.retryCount = 0;
        }
    }

    /**
     * Opens a private preferences file whose name is fixed and not this class's name, so any code
     * that opens the same name sees the same shuffle and repeat modes.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(
                "net.mivorio.dev528355.app520497.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // savedRepeatMode falls back to OFF when the key is absent and returns null only when
        // prefs() does. The playlist and service fallbacks are therefore reached only in that
        // second case.
        Playlist.RepeatMode mode = savedRepeatMode();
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

    private Playlist.ShuffleMode currentShuffleMode() {
        // Same order as currentRepeatMode: stored value first, with SEQUENTIAL as the stored
        // default, then the playlist, the service and SEQUENTIAL only when prefs() gives null.
        Playlist.ShuffleMode mode = savedShuffleMode();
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

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            // Enum valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the shared mode
        // file in prefs().
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible. The player
            // state and the current track are stored alongside it when a playlist exists.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Managed-dialog ids for showDialog and removeDialog. DLG_GET_TRACK_INFO is the progress
     * dialog whose preparation starts the lookup; DLG_TRACK_INFO shows the result.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GET_TRACK_INFO = 3;

    // Set custom color here
    @Override
    protected final void applyColors(int toolbar, int progressBar) {
        // -1 for the toolbar color leaves the controls background unchanged. The progress-bar
        // color is passed to applyColor, where -1 means the theme's color.
        if (toolbar != -1){
            controlsColor = toolbar;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }
        }
        applyColor(progressBar);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared ad policy with the key "none".
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602840_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base refresh, the banner is loaded again into the content ad layout.
        AdManager.loadBanner(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout)
        );
    }

    // Interface View.OnClickListener implementation
    @Override
    public void onClick(View view) {
        // Dispatches on the view id. Play, pause and stop need a bound service. Previous and next
        // go through the service only when it holds this list; otherwise they move the local
        // index. Shuffle toggles between its two modes, and repeat cycles through its three.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the service this list first, so the TRACK_INDEX in the intent refers
                // to the right list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                // A list with no current track passes -1 on unchanged; 0 is used only when there
                // is no playlist.
                int trackIndex = (playlist != null) ?
                        playlist.getCurrentIndex() :
                        0;
                intent.putExtra(
                        "net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                        trackIndex
                );
                intent.putExtra(
                        "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                        0
                );
                startService(intent);
                eventName();
                getString(R.string.Audio602840_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602840");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isThisPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            } else {
                if (playlist == null){
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    // The service is not holding this list, so only the local index moves and the
                    // rows are redrawn to show the new current track.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.next) {
            if (isThisPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(intent);
            } else {
                if (playlist == null){
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            switch (mode) {
            case OFF:
                mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, getString(R.string.repeating_current_song));
                break;
            case ALL_TRACKS:
                mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, getString(R.string.repeat_is_off));
                break;
            case ONE_TRACK:
                mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                break;
            }
        }
    }

    // Interface PlaylistAdapter.ContextMenuListener implementation
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        // Each entry uses the track index as its item id and its action code as its group id,
        // which onContextItemSelected reads back. An invalid index leaves the menu empty. The
        // ringtone entry is offered only when isWifiOnly returns true.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem item = playlist.getItem(itemId);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone) {
                if (isWifiOnly()) {
                    menu.add(1, itemId, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotification) {
                menu.add(2, itemId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, itemId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, itemId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602840_activity_title);
        // The controls stub is inflated into the music_controls layout. NO_ID leaves the inflated
        // root with the id from its layout file, which applyColors looks up as a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached in fields for updatePlayPauseButtons; the other
        // controls only need this activity as click listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that content changes do not resize it, so updates
        // need no new layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A lookup that was in progress also counts as restoring track info, so the saved
            // playlist below loads with a maximum age of 0 rather than one day.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is put back on the view now, so it shows before the service
            // connects and so refreshPlaybackUi does not replace it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable list is loaded from its saved file and a fixed
        // list is built from the resources at once. When the manager is busy, whatever list it has
        // already left in the pending slot is taken, and progress shows while it is still
        // expanding.
        if (!Audio602840_PlaylistManager.isBusy(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602840_track_types,
                    R.array.Audio602840_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day (86400000 ms) on a normal start, and 0 while track
                // info is showing or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio602840/playlist_15";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio602840_track_files,
                        R.array.Audio602840_track_titles,
                        R.array.Audio602840_track_descriptions,
                        R.array.Audio602840_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = currentShuffleMode();
                resourceExpander.repeatMode = currentRepeatMode();
                resourceExpander.name = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // The flags are recomputed only on a fresh start; after recreation the saved
                // values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602840_track_types, R.array.Audio602840_track_files);
            }
            playlist = Audio602840_PlaylistManager.takePendingPlaylist();
            if (playlist != null) {
                refreshAdapter();
            }
            if (Audio602840_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyColor take the tint from the toolbar theme.
        applyColor(-1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.audio_list_options_menu,
                menu
        );
        // The share item is forced onto the action bar with its icon, or removed when
        // showShareAction is false.
        if (showShareAction) {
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
        // refreshItem is captured only when the refresh action stays, and a progress request
        // remembered before the menu existed is replayed now.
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
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current modes, each time the menu opens; any
        // repeat value other than the two named ones checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }

            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int id;

                switch (mode) {
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                default:
                    id = R.id.repeat_mode_off;
                    break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
        // The shuffle cases leave consumed false, so the base class still receives these
        // selections after the mode changes.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        // The repeat entries act only when a playlist exists; otherwise the selection goes to the
        // base class.
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
            break;

        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            consumed = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so refreshAdapter can restore it when
            // the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            eventName();
            getString(R.string.Audio602840_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio602840");
            consumed = true;
            break;

        case R.id.share:
            String title = "";
            // Builds the share text from the service's title and URI when it has a track, from
            // describeTrack of the playlist's current item when there is one, and otherwise from
            // TrackLabels for currentTrackIndex.
            if ((audioService != null) && audioService.hasTrack()) {
                String trackTitle = audioService.getTrackTitle();
                if ((trackTitle != null) && (trackTitle.length() > 0) &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    title = getString(
                            R.string.listening_to,
                            trackTitle
                    );
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.uri;
                }
            } else if ((playlist != null) &&
                    (playlist.getCurrentIndex() != -1)) {
                title = describeTrack(playlist.getCurrentItem());
            }
            if (title.length() == 0) {
                title = getString(
                        R.string.listening_to,
                        TrackLabels.getLabel(this, currentTrackIndex)
                );
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            consumed = true;
            break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id is the action, as set up in
        // onCreateItemContextMenu; an id of -1 goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
        case 1:
            if (showRingtone) {
                // A ringtone kind first needs the system write-settings permission. Without it the
                // settings screen is shown and the storage check continues in onActivityResult.
                if (canWriteSettings()) {
                    checkStoragePermission(1, trackIndex);
                } else {
                    requestSettingsPermission(1, trackIndex);
                }
            }
            break;

        case 2:
            if (showNotification) {
                if (canWriteSettings()) {
                    checkStoragePermission(2, trackIndex);
                } else {
                    requestSettingsPermission(2, trackIndex);
                }
            }
            break;

        case 3:
            if (showAlarm) {
                if (canWriteSettings()) {
                    checkStoragePermission(3, trackIndex);
                } else {
                    requestSettingsPermission(3, trackIndex);
                }
            }
            break;

        case 4:
            if (showShare) {
                String err;
                Intent intent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String title = describeTrack(audioItem);
                        if (title.length() == 0) {
                            title = getString(
                                    R.string.listening_to,
                                    TrackLabels.getLabel(this, currentTrackIndex)
                            );
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    } else {
                        err = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                    }
                } else {
                    err = getString(R.string.error_no_playlist);
                    Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
            }
            break;

        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Setting pendingItem before showDialog matters, because preparing
                    // DLG_GET_TRACK_INFO reads it to start the lookup.
                    pendingItem = audioItem;
                    showDialog(DLG_GET_TRACK_INFO);
                }
            }
            break;

        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // The play and load PendingIntents get different request codes.
                        // PendingIntents that differ only in extras count as the same, so a shared
                        // code would let one replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = audioItem.title;
                        // The play intent carries the track index, player type 0, the playlist id,
                        // the manager prefix, the title and a PendingIntent that reloads the saved
                        // list. The cache service fires it once the download finishes.
                        Intent playIntent = new Intent(
                                "net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class
                        );
                        playIntent.putExtra(
                                "net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                                trackIndex
                        );
                        playIntent.putExtra(
                                "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                                0
                        );
                        if (current != null) {
                            playIntent.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                    current.id
                            );
                        }
                        playIntent.putExtra(
                                "net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602840_PlaylistManager.getPrefix()
                        );
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.TITLE",
                                    title
                            );
                        }
                        Intent loadIntent = Audio602840_PlaylistManager.buildLoadIntent(
                                this,
                                "Audio602840_playlist.json"
                        );
                        playIntent.putExtra(
                                "net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0
                                )
                        );
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0
                        );
                        // A bound cache service is called directly. Otherwise a DOWNLOAD intent
                        // carries the same auto-play PendingIntent to the cache service.
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                String url = audioItem.uri;
                                cacheService.download(url, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                intent.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        audioItem.uri
                                );
                                intent.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                        true
                                );
                                intent.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                        pendingIntent
                                );
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio602840_activity_title);
                            Analytics.logEvent("Audio", "Play",
                                    "Audio602840");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
            }
            break;

        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            String url = audioItem.uri;
                            // A plain download: the same cacheable, non-live rule as above, but
                            // with no auto-play intent.
                            cacheService.download(url);
                        } else {
                            Intent intent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    audioItem.uri
                            );
                            intent.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                    false
                            );
                            startService(intent);
                        }
                    }
                }
            }
            break;

        case 13:
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    String url = audioItem.uri;
                    cacheService.cancelDownload(url);
                }
            }
            break;

        case 14:
        case 15:
            playTrack(trackIndex);
            eventName();
            getString(R.string.Audio602840_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio602840");
            break;

        case 16:
            if (audioService != null) {
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isEqual = playlist.isSameAs(servicePlaylist);
                    // Pause acts only when the service holds this list and the chosen row is its
                    // current track; isSelectable already includes isEqual.
                    boolean isSelectable = isEqual && playlist.isCurrentIndex(trackIndex);
                    if (isEqual && isSelectable) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
            }
            break;

        case 17:
            if (audioService != null) {
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isEqual = playlist.isSameAs(servicePlaylist);
                    boolean isSelectable = isEqual && playlist.isCurrentIndex(trackIndex);
                    if (isEqual && isSelectable) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );
                        startService(intent);
                    }
                }
            }
            break;

        case 18:
            if (audioService != null) {
                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean isEqual = playlist.isSameAs(servicePlaylist);
                    boolean isSelectable = isEqual && playlist.isCurrentIndex(trackIndex);
                    boolean didUpdate = false;
                    if (isEqual && isSelectable) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Restart seeks the service to 0 when the row is the current track of the
                        // service's list. In every case with a cache service the row's download
                        // progress is reset to 0, and the rows are redrawn if anything was done.
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                        }
                        didUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setDownloadProgress(playlist.getUri(trackIndex), 0);
                        didUpdate = true;
                    }
                    if (didUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent with the URI is sent to it.
                        cacheService.deleteFile(audioItem.uri);
                    } else {
                        Intent intent = new Intent(
                                "net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                audioItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The lookup is cancelled and its state cleared before super.onDestroy, so a late result
        // finds no pending item. The blink timer is stopped so it no longer touches the view.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground; restoreListPosition
        // reads it back in refreshAdapter.
        saveListPosition();
        retaining = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs. Cancelling the progress dialog cancels its lookup and
        // removes the dialog so it is built fresh next time. Both ways of closing the info dialog
        // clear showingTrackInfo, so it is not shown again after recreation.
        Dialog dialog = null;
        switch (id) {
        case DLG_GET_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(
                    getString(R.string.getting_track_info)
            );
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        public final void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DLG_GET_TRACK_INFO);
                            }
                        }
                    }
            );
            break;

        case DLG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                            R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                            new DialogInterface.OnClickListener() {
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public final void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                    )
                    .create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, including the re-show after recreation, so
        // the info view is refilled from the saved fields and the lookup is restarted from
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DLG_TRACK_INFO:
            // Each section, whether artist, album, year, shoutcast or description, shows its
            // heading, rule and text only when the text is non-empty, and is hidden otherwise.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView textView = (TextView) trackInfoView.findViewById(
                        R.id.title_text
                );
                if (textView != null) {
                    String title = trackInfoTitle;
                    if ((title == null) || (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View line = trackInfoView.findViewById(
                        R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                heading = trackInfoView.findViewById(
                        R.id.album_heading);
                line = trackInfoView.findViewById(
                        R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                heading = trackInfoView.findViewById(
                        R.id.year_heading);
                line = trackInfoView.findViewById(
                        R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                heading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                line = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                heading = trackInfoView.findViewById(
                        R.id.description_heading);
                line = trackInfoView.findViewById(
                        R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after the dialog has laid out its
                            // content, when trackInfoScrollY can actually be reached.
                            final Runnable runnable = new Runnable() {
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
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

        case DLG_GET_TRACK_INFO: {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless their URL is the one stored in
                // lastBadHtml, in which case an empty result is shown at once. Assets use
                // AssetInfoTask on an opened file descriptor, and anything else uses
                // RemoteInfoTask.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.ResultListener callback = new Audio602840_TrackInfoResultListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoListener callback = new Audio602840_TrackInfoLoadedListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                // The playlist folder is prefixed to the asset path: folder
                                // "music" with URI "a.mp3" opens "music/a.mp3".
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // The removal and the toast are posted, so they run after
                            // onPrepareDialog returns instead of during it.
                            if (handler != null) {
                                final Runnable badRunnable = new Runnable() {
                                    public final void run() {
                                        removeDialog(DLG_GET_TRACK_INFO);
                                        String message = "Error getting metadata for path = " +
                                                item.uri;
                                        Toast.makeText(
                                                Audio602840.this,
                                                message,
                                                Toast.LENGTH_LONG
                                        ).show();
                                    }
                                };
                                handler.post(badRunnable);
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                final Runnable badRunnable = new Runnable() {
                    public final void run() {
                        removeDialog(DLG_GET_TRACK_INFO);
                        String message =
                                getString(R.string.getting_track_info_failed);
                        Toast.makeText(Audio602840.this, message,
                                Toast.LENGTH_LONG).show();
                    }
                };
                handler.post(badRunnable);
            }
            break;
        }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react here. An EXPANDED status expands again, and a SAVED status
        // reloads with a one-day maximum age (3600 * 24 * 1000 ms).
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602840_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(3600 * 24 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the code requestSettingsPermission starts the settings screen with. If writing
        // settings is now allowed, the stored request continues with the storage check; otherwise
        // it is dropped.
        if (requestCode == 50) {
            boolean hasPermission = canWriteSettings();
            if (hasPermission) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    checkStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        // The request code is the ringtone kind set in checkStoragePermission, and the track comes
        // from pendingTrack. The pending pair is cleared after any result, including a denial or
        // an unrelated code.
        switch (requestCode) {

        case 1:
            if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                int trackIndex = pendingTrack;
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                int trackIndex = pendingTrack;
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            if (grantResults.length > 0 &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                int trackIndex = pendingTrack;
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must match the ones onCreate reads back, including "LastBad7Html" as spelled.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing.
        // Otherwise no offset is written, and onCreate's default of 0 applies.
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds to the playback service with the START action and player type 0, unless a bind is
        // already bound or pending. bindPending is set before the call so a second onStart cannot
        // bind again.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent(
                    "net.mivorio.dev528355.app520497.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                    0
            );
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound is set right after bindService, so onStop unbinds even if the connection
            // has not arrived yet.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is registered only if it is null, which it is after every onStop, so each
        // start registers exactly one of each.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioReceiver, intentFilter
                );
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, intentFilter
                );
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, intentFilter
                );
            }
        }
        // Run at the end, after binding starts, because onStop cleared the seek bar and title view
        // references; onServiceConnected refreshes again once the service arrives.
        refreshPlaybackUi();

    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on stop unless the manager reports it as already saved.
        if (playlistExpandable) {
            if (!Audio602840_PlaylistManager.isSaved(this)) {
                savePlaylist();
            }
        }
        // The reconcile task is cancelled before unbinding, so its loop stops at the next item
        // check.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (bindPending || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioReceiver
            );
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    ringtoneReceiver
            );
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistReceiver
            );
            playlistReceiver = null;
        }
        // The cached views are dropped, so onStart and refreshPlaybackUi look them up again and
        // the progress loop stops reposting.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is going through a configuration change; onPause clears the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isThisPlaylistPlaying() {
        // True whenever the service's list is the same as this one, whatever the playback state,
        // so a paused or stopped service on this list counts too.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below Android M there is no user-granted write-settings permission, so writing is
        // treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (Settings.System.canWrite(this));
        }
        return true;
    }

    // True when the device has a phone radio (or its type is unknown).
    private boolean isWifiOnly() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only and other states return false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the service holds this list, so another screen's
         * playback never changes these controls. State changes update the buttons, blink and
         * title, and then redraw the rows.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isThisPlaylistPlaying()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name, as valueOf requires.
                switch (AudioService.PlaybackState.valueOf(state)) {
                case Preparing:
                    // Preparing resets the bar and time and shows the pause button before playback
                    // actually starts.
                    if (audioService != null) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                case Playing:
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                    break;
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);
                    stopBlink();
                    // On Stopped the title is cleared, unless it already shows the no_track
                    // placeholder, which is left in place.
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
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
                    // The seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While the service is stopped,
                // non-empty text is replaced by an empty title, unless the placeholder is already
                // showing.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getPlaybackState()
                            == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // A non-null error message replaces the title text.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each LOADED or EXPANDED broadcast takes the list from the manager's pending slot.
            // The stored modes are applied to it, then the service and adapter are synced and the
            // icons redrawn. LOADED also saves the list and refreshes the playback UI. NOT_LOADED
            // starts an expansion, and an ERROR with ERROR_EXPANDING stops the progress.
            if ("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsSync is worked out before playlist is replaced, so it compares the
                // service's list with the list shown until now.
                boolean needsSync = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio602840_PlaylistManager.takePendingPlaylist();
                if (loaded != null) {
                    // The stored repeat and shuffle modes override whatever the loaded file held.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a service already paused on this list starts the
                    // blink, since no new Paused broadcast will come.
                    if ((audioService != null) && isThisPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean needsSync = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio602840_PlaylistManager.takePendingPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(currentShuffleMode());
                    updateRepeatIcon(currentRepeatMode());
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops even when the pending slot was empty, so the refresh action never
                // stays expanded.
                stopRefreshProgress();
            } else if ("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio602840.PlaylistManager.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (error != null) {
                    // The status extra is a PlaylistStatus name; only ERROR_EXPANDING acts, by
                    // ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

}
