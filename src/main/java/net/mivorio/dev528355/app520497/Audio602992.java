/*
 * Presents a list of audio tracks with a control bar and forwards the user's actions to a bound
 * playback service and a bound cache service. The playlist is either built at once from resource
 * arrays or requested from a playlist manager service, whose results come back as local broadcasts
 * that replace the list and sync it into the playback service. Playback broadcasts drive the seek
 * bar, time labels, title and play or pause button. Per-track context menus set ringtone,
 * notification or alarm sounds through a chain of permission checks, share text, fetch track info
 * into dialogs and manage cached downloads. Services are bound and receivers registered in
 * onStart, and both are released in onStop.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Implements View.OnClickListener for the control bar buttons and the adapter's click and context
 * menu callbacks, so one instance is passed as both listeners when refreshPlaylistView creates the
 * PlaylistAdapter. Most UI updates check isPlayingCurrentPlaylist first, because the bound service
 * may be playing a playlist other than the one shown here.
 */
public class Audio602992 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean isFirstLaunch = true;
    /**
     * Static, so every instance of the activity shares one policy; shouldShowAds is its only user
     * in this class.
     */
    private static AdPolicy adPolicy = new AdPolicy();

    /**
     * Context menu group IDs. onCreateItemContextMenu adds each item with one of these as its
     * group and the track position as its item ID, and onContextItemSelected switches on the group
     * and reads the position back from the item ID.
     */
    private static final int MENU_RINGTONE = 1;
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;

    /**
     * Further group IDs handled by onContextItemSelected for cache and playback actions;
     * onCreateItemContextMenu in this class adds none of them.
     */
    private static final int MENU_PLAY_FROM_CACHE = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_ALT = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_TRACKVIEW_START_OVER = 18;
    private static final int MENU_TRACKVIEW_DELETE_ENTRY = 19;

    /**
     * Managed dialog ID for the indeterminate spinner shown while track info loads; the info
     * dialog itself uses ID 2, written as a literal in showDialog, removeDialog, onCreateDialog
     * and onPrepareDialog.
     */
    private static final int PROGRESS_DIALOG = 3;

    /**
     * Texts shown by the track info dialog. showTrackInfo fills them, onPrepareDialog copies them
     * into the dialog's views, and onSaveInstanceState and onCreate carry them across a
     * configuration change; an empty or null text hides its whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the track info menu choice, read by onPrepareDialog
     * to start the lookup and cleared when the result is shown or the spinner is cancelled. A
     * non-null value restored in onCreate counts as an open info dialog.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is up; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description, read from the live view in
     * onSaveInstanceState and applied again after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Only read as the argument to TrackLabels.getLabel when share text would otherwise be empty;
     * onClick and syncServicePlaylist declare locals of the same name that shadow it.
     */
    int trackIndex = -1;
    /**
     * Media type (1 ringtone, 2 notification, 3 alarm) and track position of a settings or storage
     * permission request in flight, kept so the result callbacks can finish the action; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackPosition = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private Toast toast = null;
    /**
     * Background color of the control bar, kept only when applyColors receives a value other than
     * -1.
     */
    private int layoutBackgroundColor;
    /**
     * Tint for enabled icons and texts, and for shuffle or repeat when on; inactiveColor tints
     * them when off. Both start as the same translucent white until applyThemeColors derives them
     * from the toolbar theme.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * serviceBinding is set as soon as bindService is called and serviceBound once the connection
     * arrives; onStop unbinds when either is set, so a bind still in progress is released too, and
     * onStart binds again only when neither is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service object taken from the binder in audioConnection; null until then and again after
     * onDestroy, so nearly every use is null-checked.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set true right after bindService in onStart rather than in the connection callback, so
     * onStop unbinds even when the connection has not arrived; onServiceDisconnected sets it
     * false.
     */
    private boolean cacheServiceBound;
    /**
     * Flags that decide which context and options menu entries exist; all start enabled and
     * nothing in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Background pass started by the cache connection; onStop cancels it.
     */
    private CacheUpdateTask cacheTask;

    /**
     * URI of the last live stream whose info lookup returned null. The spinner's onPrepareDialog
     * skips a new lookup for that same URI and shows the basic info at once; the value survives
     * rotation under the LastBad7Html key.
     */
    String lastBadHtml;
    /**
     * Whether the track resource arrays need the manager's expand step; decides between loading
     * through the manager and building the list directly, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list. After audioConnection adopts the service's copy it can be the
     * very instance the service holds, in which case index or mode changes made here act on the
     * service's list as well.
     */
    private Playlist playlist;
    /**
     * Visibility the next blink tick will apply to the current time label.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private PendingTask tracker;
    /**
     * Display rotation captured once in onCreate.
     */
    private int initialRotation = -1;

    /**
     * Set when the framework asks to retain state across a configuration change and cleared in
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * autoPlayTrack comes from the AutoPlayTrack intent extra and is consumed once both the
     * service and the playlist exist, by audioConnection or by refreshPlaylistView, whichever sees
     * both first; autoPlayPending asks for track 0 the same way. onCreate always clears
     * autoPlayPending.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * startProgressWhenReady remembers a refresh animation asked for before the options menu
     * created refreshMenuItem; needRefreshAction decides whether that menu keeps a refresh item at
     * all. Both survive rotation through the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing;
     * updatePlayerUi and the broadcast handlers compare it against the no_track string, and it is
     * saved across rotation.
     */
    private String statusText;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Each tick applies blinkVisible to the current time label and then flips it, so ticks
     * alternate hidden and shown and the time flashes while the service is paused. stopBlinking
     * leaves the label visible.
     */
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Polls the service position and reposts itself after 1000 ms only while the service still
     * reports playing, so it stops by itself after a pause or stop. A position of -1 leaves the
     * label at 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService || null == seekBar) { return; }
            final int position = audioService.getPosition();
            String timeStr = "0:00";
            if (-1 != position) {
                timeStr = TimeFormatter.format(position);
                seekBar.setProgress(position);
            } else {
                seekBar.setProgress(position);
            }
            setCurrentTimeText(timeStr);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Expands the refresh item's action view when the options menu exists; otherwise only sets
     * startProgressWhenReady, and onCreateOptionsMenu starts the animation once it has found the
     * item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears startProgressWhenReady in every case, so a deferred start is dropped even when the
     * menu item does not exist yet.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the control bar from the service. It finds the seek bar again on each call because
     * onStop nulls it. When the service is playing this playlist and has a track, it sets range,
     * position, total time and buttons and resumes polling; with no track it zeros the bar.
     * Otherwise everything is reset to the idle no_track look and the list redraws.
     */
    private void updatePlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (null == seekBar) { return; }
        if (null != audioService && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only if the title view is not cached, nothing has been
                // shown yet, or no_track is showing. Error texts and the blank set on Stopped
                // therefore stay; playTrackAt nulls trackTitleView to force a rewrite for a new
                // track.
                if (null == trackTitleView || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    final String title = audioService.getNowPlayingText();
                    setTrackTitleText(title);
                }
                final int position = audioService.getPosition();
                String timeStr = "0:00";
                // -1 from the service means no position; the bar goes to 0 and the label to 0:00.
                if (-1 != position) {
                    timeStr = TimeFormatter.format(position);
                    seekBar.setProgress(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeStr);
                final int duration = audioService.getDuration();
                String durationStr = "0:00";
                if (-1 != duration) {
                    durationStr = TimeFormatter.format(duration);
                }
                setTotalTimeText(durationStr);
                // Each call made while playing posts one more poll.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Replaced on every call. A drag by the user seeks only if the service still plays
            // this playlist when the change arrives, but the time label follows the thumb either
            // way; changes made by code, with fromUser false, are ignored.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            // Redraw the rows against the now idle state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the playlist to the manager through its static setter before starting the SAVE action
     * with the file name, so the service can find this list when it runs. onStop and the
     * PLAYLIST_LOADED handler call this.
     */
    private void savePlaylistFile() {
        Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.action.SAVE",
                null, this, Audio602992_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602992_playlist.json");
        Audio602992_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    private void stopBlinking() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the cache service connects, sets its current file, calls mergeAndDelete with this
     * activity's cache file name, then starts CacheUpdateTask. The task reads cacheService through
     * the activity, so it must start after the field is assigned.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602992_cache.dat");
            cacheTask = new CacheUpdateTask();
            // The task takes no constructor argument; it reaches the playlist, service and cache
            // through this field.
            cacheTask.activity = Audio602992.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            tracker = null;
        }
    };

    /**
     * On connect: refresh the controls, start the blink if the service is paused on this playlist,
     * then reconcile playlists. An empty service gets this playlist; a service holding the same
     * playlist (isSameAs) has its instance adopted here and in the adapter, so both sides share
     * one object. Any other service playlist is left alone. Then a pending auto-play runs and the
     * mode icons are refreshed.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (null != audioService && isPlayingCurrentPlaylist()) {
                final AudioService.PlaybackState state = audioService.getState();
                if (AudioService.PlaybackState.Paused == state) {
                    if (null != blinker) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // Both branches reset retryCount and turn off the service's auto-play flag.
                if (null == servicePlaylist || 0 == servicePlaylist.size()) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // && binds before ||, so a stopped service always plays autoPlayTrack, while a
                // paused one plays it only when it holds a different playlist; a playing service
                // is left as it is. The request is cleared either way.
                if (autoPlayTrack >= 0) {
                    final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored modes, which getShuffleMode and getRepeatMode read from
            // preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * True only when both the service and the playlist exist and isSameAs says the service holds
     * this playlist; the gate for seeking, the buttons, previous and next forwarding and all
     * playback broadcasts.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (null == audioService || null == playlist || !playlist.isSameAs(audioService.getPlaylist())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Creates the adapter on first use, passing this activity as context and both listeners, or
     * swaps the playlist into the existing adapter, then scrolls to the saved position. A pending
     * auto-play then follows the same stopped-or-paused-elsewhere rule as audioConnection, and the
     * auto-play fields are cleared after one attempt even when that rule blocked the play. Nothing
     * of this runs without a service, so audioConnection covers the other order.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) { return; }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602992));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean isSamePlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            } else {
                // No auto-play was requested, so the flags are left as they are.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks position as current in this playlist, then fetches the row item from the adapter and
     * gives up if there is none, leaving the index change in place. With a service, it pushes the
     * playlist, starts the service's play action with the index, and nulls the cached title view
     * so the next updatePlayerUi rewrites the title. Without a service only the index changes.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(position) : null;
        if (null == audioItem) { return; }
        if (null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            trackTitleView = null;
            // When not yet bound, the play intent is also used to bind, and audioConnection's
            // callback refreshes the UI; otherwise the UI refreshes now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    // Replaces the synchronized service playlist with a newly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Outcomes, with S the service's current list: if S is null, newPlaylist is handed over as
        // it is. If S isSameAs newPlaylist, the playing index is carried over first. If S matches
        // the shown playlist but is not the same as newPlaylist, S is replaced without index
        // recovery. Otherwise the method returns with the service untouched. The receivers assign
        // the field to newPlaylist before calling, so both checks then compare against the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist) || servicePlaylist.isSameAs(newPlaylist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if both lists are in the same order and the
                    // item at that index is still the item the service is playing. Otherwise the
                    // playing item is looked up in the new playlist, first as an item and then by
                    // its URI. The result is -1 if it cannot be found or nothing is playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !servicePlaylist.matches(newPlaylist)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem current = audioService.getCurrentItem();
                        if (null != current) {
                            trackIndex = newPlaylist.indexOf(current);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects, such as -1, leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's PlaybackState before it replaces S.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // retryCount restarts at 0 whenever the service gets a new list here.
            audioService.retryCount = 0;
        }
    }

    /**
     * SHUFFLE only retints the current drawable in activeColor; SEQUENTIAL and any other value
     * restore the plain shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = findViewById(R.id.indicator_shuffle);
        if (view == null) { return; }
        switch (shuffleMode) {
            case SEQUENTIAL: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE: {
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the shown playlist, reshuffling it when turning shuffle on, then to the
     * service's list, which is reshuffled only when there is no shown list or hasSameOrder reports
     * a different order. The mode is persisted under PLAYLIST_MODE with commit, which writes
     * synchronously, and msgOn is toasted only when non-empty; the options menu passes null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msgOn) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (null != msgOn && 0 < msgOn.length()) {
            showToast(msgOn);
        }
    }

    /**
     * OFF shows the plain repeat drawable in inactiveColor, ONE_TRACK the repeat-one drawable and
     * ALL_TRACKS the plain one, both in activeColor; any other value falls back to the OFF look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view == null) { return; }
        switch (repeatMode) {
            case OFF: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ONE_TRACK: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            case ALL_TRACKS: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
            default: {
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service first and then to the shown playlist, so the service gets it
     * even when the shown list is a different object; then updates the icon, persists REPEAT_MODE
     * with commit and toasts msgOn if given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msgOn) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (null != msgOn && 0 < msgOn.length()) {
            showToast(msgOn);
        }
    }

    /**
     * Shows exactly one of play and pause. isPlaying counts only when the service holds this
     * playlist, so playback of some other playlist shows the play button. Both buttons are found
     * once and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last failed stream; a null URI gives false, so
     * no stream lookup starts for it.
     */
    private boolean isDifferentFromLastBad(String html) {
        return (null != html && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the reference is non-empty and the file at the
     * service's local path for it exists. CacheUpdateTask calls this from its background thread.
     */
    private boolean cachedFileExists(String localRef) {
        return cacheService != null && localRef != null && localRef.length() > 0
                && new File(cacheService.getLocalPath(localRef)).exists();
    }

    /**
     * setMediaForType refuses all three media types unless external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps ringtone-service types 1, 2 and 4 to their display names and throws
     * IllegalArgumentException for anything else, including the menu's alarm type 3; callers map 3
     * to 4 first, as setMediaAfterPermission and onRequestPermissionsResult do.
     */
    private String getMediaTypeName(int mediaType) {
        int resourceID;
        switch (mediaType) {
            case 1: {
                resourceID = R.string.ringtone;
                break;
            }
            case 2: {
                resourceID = R.string.notification_sound;
                break;
            }
            case 4: {
                resourceID = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + mediaType);
            }
        }
        return getString(resourceID);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index with an item, not a live stream,
     * and for type 1 a phone-capable device; each failure shows a long toast and stops. When all
     * pass, SetRingtoneService gets the item, the playlist's folder and the type. For example,
     * type 1 on a device whose TelephonyManager reports PHONE_TYPE_NONE shows
     * unable_to_set_ringtone_on_wifi and starts nothing.
     */
    private void setMediaForType(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (null != audioItem) {
                    if (audioItem.type.isLiveStream()) {
                        final String msg = getString(R.string.unable_to_set_live_stream, getMediaTypeName(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            final String msg = getString(R.string.unable_to_set_no_external_storage, getMediaTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false. The same
     * check hides the ringtone context menu entry.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Builds the share line. With a title, whichever of artist, album and year are present are
     * appended in that order inside one pair of parentheses, comma separated, and a cacheable item
     * then gets a space and its URI. Without a title the URI alone is used, or nothing. For
     * example title Song, artist A, no album, year 1999 gives Song (A, 1999). The result always
     * goes through the listening_to format string.
     */
    private String formatNowPlaying(AudioItem item) {
        String title = "";
        if (null != item) {
            String trackTitle = item.title;
            if (null != trackTitle && 0 < trackTitle.length()) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = (null != artist && 0 < artist.length());
                final boolean hasAlbum = (null != album && 0 < album.length());
                final boolean hasYear = (null != year && 0 < year.length());
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isCacheable()) {
                    final String name = item.uri;
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += name;
                }
                title = trackTitle;
            } else {
                String name = item.uri;
                if (null != name && 0 < name.length()) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved playlist if it is not older than maxAgeMillis
        Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.action.LOAD",
                null, this, Audio602992_PlaylistManager.class);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602992_playlist.json");
        // onCreate passes 0 when restoring with the info dialog open or its lookup pending and
        // 86400000, that is 24 hours, otherwise; onRestart passes 86400000 when the manager
        // reports SAVED.
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Builds a playlist with the same id as the one made in onCreate, the stored modes and the
     * class name, hands it to the manager's static slot, and starts the EXPAND action with the
     * four resource array IDs, the file name and the save flag. The refresh animation then runs
     * until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status stops it.
     */
    private void startPlaylistExpand() {
        Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602992_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio602992/playlist_57";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio602992_PlaylistManager.setLoadedPlaylist(builder.build());
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602992_track_files);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602992_track_titles);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602992_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602992_track_types);
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio602992_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Both buttons share one listener that switches on the button code; dismissing by back or an
     * outside touch goes to cancelListener instead, so callers clear their pending state in both
     * places.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the request, then asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult checks the permission again and
     * continues. Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackPosition = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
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
                            default: {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackPosition = -1;
                    }
                });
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
     * Result callback of the track info lookups. The task fields are cleared at once and the rest
     * is posted to handler, which was created with the activity on the main thread, so the dialog
     * work runs there whatever thread delivers the result. A null or LoadResult.empty() result
     * keeps only the item title and hides the stream section; otherwise the song title follows a
     * blank line and the stream's status, listener counts and bitrate fill that section.
     */
    void showTrackInfo(final AudioItem item, final LoadResult loadResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                    if (null == loadResult || loadResult == LoadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String lineSep = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        trackInfoShoutcast = ((loadResult.online != 0)
                                ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSep
                                + getString(R.string.metadata_current_listeners, loadResult.currentListeners,
                                        loadResult.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, loadResult.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden for results shown by this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The dialog opens scrolled to the top, and showingTrackInfo must be set
                    // before showDialog because onPrepareDialog fills the views only while it is
                    // true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * statusText is recorded even when the view is missing, so later checks and the saved state
     * still know what the title should be.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached; onStop clears trackTitleView and seekBar but not this
     * one.
     */
    private void setCurrentTimeText(String text) {
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (null == totalTimeView) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (null != totalTimeView) {
            totalTimeView.setText(text);
        }
    }

    /**
     * With -1, activeColor becomes the contrast color of the toolbar theme, or keeps its previous
     * value if the theme attribute resolves to 0. inactiveColor starts equal to activeColor and is
     * replaced by one derived from the toolbar background when the theme exists. Playback icons
     * and texts take activeColor; shuffle and repeat take inactiveColor here, and
     * updateShuffleIcon and updateRepeatIcon retint them for their current mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.obtainTheme(this, theme));
                color = activeColor;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            final int toolbarBackground = ThemeUtils.obtainTheme(this, theme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarBackground, activeColor);
        }
        final ImageView iconPlay = findViewById(R.id.play);
        if (null != iconPlay) {
            iconPlay.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView iconPause = findViewById(R.id.pause);
        if (null != iconPause) {
            iconPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = findViewById(R.id.track_title);
        if (null != titleText) {
            titleText.setTextColor(activeColor);
        }
        final TextView timeCurrent = findViewById(R.id.time_current);
        if (null != timeCurrent) {
            timeCurrent.setTextColor(activeColor);
        }
        final ImageView iconPrev = findViewById(R.id.prev);
        if (null != iconPrev) {
            iconPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView iconNext = findViewById(R.id.next);
        if (null != iconNext) {
            iconNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (null != indicatorShuffle) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (null != indicatorRepeat) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = findViewById(R.id.time_total);
        if (null != timeTotal) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * A background of -1 keeps the control bar's current background; the foreground color is
     * passed on, where -1 again means derive it from the theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int color) {
        int total = backgroundColor;
        if (total != -1) {
            layoutBackgroundColor = total;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(layoutBackgroundColor);
            }
        }
        applyThemeColors(color);
    }

    /**
     * Entries carry the track position as their item ID. An invalid position leaves the menu
     * empty, and a null item gets a generic header and no info entry. The ringtone entry also
     * needs isPhoneCapable.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (null != playlist && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other is played through playTrackAt and logged as a Play
     * event.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getString(R.string.Audio602992_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602992");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not read; canWriteSettings is asked
     * again, and when granted the saved request continues to the storage permission step,
     * otherwise it is dropped. Every code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackPosition != -1) {
                        setMediaAfterPermission(pendingRequestType, pendingTrackPosition);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackPosition = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Let the framework handle the back press
        super.onBackPressed();
    }

    /**
     * Play pushes this playlist to the service and plays its current index with PLAYER_TYPE 0;
     * pause and stop forward the matching service action. Previous and next are forwarded only
     * while the service plays this playlist; otherwise they just move this playlist's current
     * index and redraw the rows without starting playback. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, both starting from the stored modes.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        final int viewID = view.getId();
        if (viewID == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is requested.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getString(R.string.Audio602992_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602992");
            }
        } else if (viewID == R.id.pause) {
            if (null != audioService) {
                final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewID == R.id.stop) {
            if (null != audioService) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (viewID == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                final Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewID == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (viewID == R.id.indicator_shuffle) {
            final Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat) {
            final Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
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
        }
    }

    /**
     * Second permission step after write settings. It stores the request, then runs it at once if
     * storage write is already granted, or asks for that permission with the media type 1 to 3 as
     * the request code so onRequestPermissionsResult can tell the types apart.
     */
    private void setMediaAfterPermission(final int type, final int index) {
        pendingRequestType = type;
        pendingTrackPosition = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio602992.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // pendingRequestType and pendingTrackPosition are reset in onRequestPermissionsResult
            }
        } else {
            // permission is already granted
            switch (type) {
                // Menu type 3 becomes ringtone-service type 4 to match getMediaTypeName; 1 and 2
                // pass through unchanged.
                case 1: {
                    setMediaForType(index, 1);
                    break;
                }
                case 2: {
                    setMediaForType(index, 2);
                    break;
                }
                case 3: {
                    setMediaForType(index, 4);
                    break;
                }
            }
            // The request is finished here, so nothing is left pending.
            pendingRequestType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * The item ID is the track position set by onCreateItemContextMenu; -1 and unknown groups go
     * to the superclass, and every handled group returns true even when it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int index = item.getItemId();
        if (index == -1) { return super.onContextItemSelected(item); }
        switch (item.getGroupId()) {
            // Share builds the text from the chosen row's item, not the playing one, and starts a
            // plain text ACTION_SEND.
            case MENU_SHARE: {
                if (shareContextEnabled) {
                    Intent shareIntent = null;
                    if (null != playlist) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            String text = formatNowPlaying(audioItem);
                            if (0 == text.length()) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (null != shareIntent) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only records the item and shows the spinner; onPrepareDialog for PROGRESS_DIALOG
            // starts the lookup and showTrackInfo later swaps the spinner for the info dialog.
            case MENU_TRACK_INFO: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }
            // The three sound types follow the same chain: write settings permission, asked
            // through requestWriteSettingsPermission when missing, then storage permission in
            // setMediaAfterPermission, then setMediaForType.
            case MENU_RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setMediaAfterPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case MENU_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setMediaAfterPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case MENU_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setMediaAfterPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Builds a play intent with this track, the playlist id, the manager's action prefix
            // and the title, plus a nested PendingIntent that loads the saved playlist file, and
            // wraps the play intent in a PendingIntent that the download request carries as its
            // auto-play intent. Each PendingIntent gets its own request code from
            // RequestCodes.next(). A bound cache service gets the download call directly;
            // otherwise the cache service is started with a DOWNLOAD intent carrying the same
            // data.
            case MENU_PLAY_FROM_CACHE: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = null;
                        final Playlist playlist = this.playlist;
                        final String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (null != playlist) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602992_PlaylistManager.getActionPrefix());
                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent playlistLoadIntent = Audio602992_PlaylistManager.createLoadIntent(this,
                                "Audio602992_playlist.json");
                        PendingIntent pending = PendingIntent.getService(this, RequestCodes.next(),
                                playlistLoadIntent, 0);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", pending);
                        autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (null != autoPlayIntent) {
                            if (null != cacheService) {
                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getString(R.string.Audio602992_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602992");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same download without an auto-play intent; a bound cache service starts it directly.
            case MENU_DOWNLOAD: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (null == cacheService) {
                            Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case MENU_CANCEL_DOWNLOAD: {
                if (null != playlist && null != cacheService) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case MENU_PLAY: {
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio602992_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602992");
                break;
            }
            case MENU_PLAY_ALT: {
                playTrackAt(index);
                getEventName();
                getString(R.string.Audio602992_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602992");
                break;
            }
            // Start over needs a service even when it only resets stored progress. For the track
            // the service is playing from this playlist it seeks to 0 and sets the cache progress
            // to 0; for any other track only the cache progress is reset, which needs a bound
            // cache service. The rows redraw after either change.
            case MENU_TRACKVIEW_START_OVER: {
                if (null != audioService) {
                    if (null != playlist) {
                        final boolean isPlayingTrack =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (null != cacheService) {
                                cacheService.setProgress2(playlist.getUri(index), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else if (null != cacheService) {
                            cacheService.setProgress2(playlist.getUri(index), 0);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds; other rows are ignored.
            case MENU_PAUSE: {
                if (null != audioService) {
                    if (null != playlist) {
                        final boolean isPlayingTrack =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                break;
            }
            case MENU_STOP: {
                if (null != audioService) {
                    if (null != playlist) {
                        final boolean isPlayingTrack =
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isPlayingTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                break;
            }
            // Deletes the cached download for this item, directly when the cache service is bound,
            // otherwise by starting it with a DELETE intent.
            case MENU_TRACKVIEW_DELETE_ENTRY: {
                if (null != playlist) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        if (null == cacheService) {
                            Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.deleteDownload(audioItem.uri);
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
     * Inflates the control bar, wires its buttons and the list, restores the dialog and refresh
     * state from inState, then gets the playlist. If the manager is idle, an expandable playlist
     * is loaded through the manager and a plain one is built straight from the resource arrays; if
     * the manager is busy, its current playlist is shown and the refresh animation restarts while
     * it expands. Theme colors are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602992_activity_title);

        final ViewStub stub = findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated root keep the ID from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Local flag that is also true when a lookup was pending, unlike the field, which holds
        // only the saved ShowingTrackInfo value.
        boolean showingTrackInfo = false;

        if (null != inState) {
            showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = inState.getString("LastBad7Html");
            trackInfoItem = inState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = inState.getString("TrackInfoTitle");
            trackInfoAlbum = inState.getString("TrackInfoAlbum");
            trackInfoArtist = inState.getString("TrackInfoArtist");
            trackInfoYear = inState.getString("TrackInfoYear");
            trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            trackInfoDescription = inState.getString("TrackInfoDescription");
            trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            statusText = inState.getString("StatusText");
            if (null != statusText) {
                setTrackTitleText(statusText);
            }
            // Refresh state must be restored before the options menu is created, because
            // onCreateOptionsMenu reads both flags.
            startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = inState.getBoolean("NeedRefreshAction");
            playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (null != intent) {
            // A missing AutoPlayTrack extra gives -1, meaning no auto-play; any other value is
            // played later by audioConnection or refreshPlaylistView.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Audio602992_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio602992_track_types,
                    R.array.Audio602992_track_files);
            // needRefreshAction keeps the refresh item in the menu. The load uses a max age of 0
            // when the info dialog is open or its lookup is pending, and 86400000 otherwise.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio602992/playlist_57";
                Playlist.PlaylistExpander filesBuilder = builder.fromResources(this,
                        R.array.Audio602992_track_files,
                        R.array.Audio602992_track_titles,
                        R.array.Audio602992_track_descriptions,
                        R.array.Audio602992_track_types);
                filesBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filesBuilder.shuffleMode = getShuffleMode();
                filesBuilder.repeatMode = getRepeatMode();
                filesBuilder.name = getClass().getName();
                // The direct build needs no manager round trip, so the list is shown at once.
                playlist = filesBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // Without saved state the expandable flag is computed again; with saved state the
            // restored flags stand.
            if (inState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602992_track_types,
                        R.array.Audio602992_track_files);
                needRefreshAction = playlistExpandable;
            }
            playlist = Audio602992_PlaylistManager.getLoadedPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            if (Audio602992_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume control keys to control the music audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Determine screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display) {
            initialRotation = display.getRotation();
        }

        // -1 means derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public final String[] getActivityClasses() {
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        return classes;
    }

    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle() {
        final String title = getString(R.string.Audio602992_activity_title);
        return title;
    }

    @Override
    protected final boolean shouldShowAds() {
        // Asks the shared static policy with the placement name none.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the two managed dialogs. The info dialog inflates trackInfoView and keeps it in a
     * field, because onPrepareDialog fills it and onSaveInstanceState reads its scroll; OK and
     * cancel both clear showingTrackInfo. The spinner is indeterminate, and cancelling it while a
     * lookup runs cancels the task and removes the dialog, so the next show builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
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
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PROGRESS_DIALOG: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio602992.this.removeDialog(PROGRESS_DIALOG);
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
     * Runs on every showDialog. For the info dialog it copies the stored texts into the views,
     * hiding each section's heading, divider line and text when its value is empty. For the
     * spinner it starts the lookup that fits the item: a stream status lookup for live streams, an
     * asset lookup for files opened from the app's assets and a remote lookup otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && null != trackInfoView) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (null != titleView) {
                        // A missing title shows the track_has_no_title text rather than hiding the
                        // line.
                        final String title = (null != trackInfoTitle && trackInfoTitle.length() > 0)
                                ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artistView) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artistView) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != albumView) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != albumView) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != yearView) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != yearView) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastView) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcastView) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionView) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it applies after the new text has been laid
                            // out; it only happens when a description is shown.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != descriptionView) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG: {
                final AudioItem item = trackInfoItem;
                if (null != item) {
                    // A stream URI that failed last time skips the lookup and shows the basic info
                    // with LoadResult.empty().
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            trackInfoItem = item;
                            final TrackInfoTask.Listener r = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(LoadResult la) {
                                    // A null result marks this URI as bad, so the next request for
                                    // it skips the lookup.
                                    if (null == la) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, la);
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(r);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        final TrackInfoListener responder = new Audio602992_TrackInfoLoadedListener(this, item);
                        if (item.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(responder);
                            trackInfoTask = task;
                            try {
                                String uri = item.uri;
                                // The asset path is folder/uri, or the bare URI when the playlist
                                // has no folder; for example folder audio and URI a.mp3 open
                                // audio/a.mp3.
                                String path = playlist != null ? playlist.folder : null;
                                if (null == path || "".equals(path)) {
                                    path = uri;
                                } else {
                                    path = path + "/" + uri;
                                }
                                task.execute(getAssets().openFd(path));
                            } catch (IOException e) {
                                // An asset that cannot be opened clears the lookup state and
                                // removes the spinner without showing any info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(responder);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed again right away.
                    if (null != handler) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Write settings needs the user's grant on API 23 and later; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * Cancels a running lookup, drops the service reference and stops the blink before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Share stays as an always-shown action or is removed. The refresh item is kept only when
     * needRefreshAction is set, and a refresh requested before the menu existed starts now;
     * otherwise refreshMenuItem is nulled so the animation helpers skip it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (null != menuItem) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != menuItem) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Refresh saves the list position and starts a new expand. Share prefers the service's now
     * playing text unless it is empty or no_track, adding the URI of a cacheable current item;
     * without a service track it formats the shown playlist's current item, and an empty result
     * falls back to the track label. Repeat entries act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                startPlaylistExpand();
                getEventName();
                getString(R.string.Audio602992_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602992");
                isHandled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                if (null != audioService && audioService.hasTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (null != title && 0 < title.length()
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (null != audioItem && audioItem.isCacheable()) {
                        final String name = audioItem.uri;
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += name;
                    }
                } else if (null != playlist && -1 != playlist.getCurrentIndex()) {
                    final AudioItem audioItem = playlist.getCurrentItem();
                    text = formatNowPlaying(audioItem);
                }
                if (0 == text.length()) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                isHandled = true;
                break;
            }
            case R.id.stop: {
                if (null != audioService) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                isHandled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode sMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode sMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sMode, null);
                break;
            }
        }
        return isHandled ? isHandled : super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entry that matches each stored mode before the menu shows; an unmatched
     * repeat mode checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (null != menuItem) {
            SubMenu menuShuffleMode = menuItem.getSubMenu();
            if (null != menuShuffleMode) {
                int menuID;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuID = R.id.shuffle_mode_off;
                } else {
                    menuID = R.id.shuffle_mode_on;
                }
                MenuItem submenuItem = menuShuffleMode.findItem(menuID);
                if (null != submenuItem) {
                    submenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (null != menuItem) {
            SubMenu menuRepeatMode = menuItem.getSubMenu();
            if (null != menuRepeatMode) {
                int menuID = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        menuID = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        menuID = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuID = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem submenuItem = menuRepeatMode.findItem(menuID);
                if (null != submenuItem) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and the playlist's current track and state are saved on every pause.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException for a
     * stored name that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            final String storedName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.valueOf(storedName);
            return mode;
        }
        return null;
    }

    /**
     * The stored value wins. loadSavedShuffleMode returns null only when getPrefs does, so the
     * playlist, service and SEQUENTIAL fallbacks apply only then.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final Playlist.ShuffleMode storedMode = loadSavedShuffleMode();
        Playlist.ShuffleMode mode;
        if (storedMode != null) {
            mode = storedMode;
        } else {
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
     * Same as the shuffle loader, with OFF as the default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            final String storedName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(storedName);
            return mode;
        }
        return null;
    }

    /**
     * Stored value first, then the playlist, the service and OFF, as for shuffle.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final Playlist.RepeatMode storedMode = loadSavedRepeatMode();
        Playlist.RepeatMode mode;
        if (storedMode != null) {
            mode = storedMode;
        } else {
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

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none is saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex;

            // -1 means no row is fully visible, so 0 is stored instead.
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor editor = prefs.edit();
                if (null != editor) {
                    editor.putInt("listIndex", listIndex);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request codes 1 to 3 are the media types used by setMediaAfterPermission. On a grant, type 3
     * maps to 4 and the saved track position is used; a denial, or a cancelled request with empty
     * arrays, does nothing. Other codes go to the superclass. The pending values are cleared after
     * every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, perform the action
                    int type = 1;
                    switch (requestCode) {
                        case 1: {
                            type = 1;
                            break;
                        }
                        case 2: {
                            type = 2;
                            break;
                        }
                        case 3: {
                            type = 4;
                            break;
                        }
                    }
                    setMediaForType(pendingTrackPosition, type);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Only expandable playlists refresh here: an EXPANDED status starts a new expand, and SAVED
     * reloads the file with a max age of 86400000.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602992_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved so onCreate can treat the info dialog as showing.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while the dialog is shown; otherwise no offset
        // is written and onCreate falls back to 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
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
        outState.putString("StatusText", statusText);
    }

    /**
     * Reuses one Toast, updating its text for each message; empty or null text shows nothing.
     */
    private void showToast(String text) {
        if (null != text && 0 < text.length()) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Binds the playback service with its START action and PLAYER_TYPE 0 unless a bind is done or
     * under way, binds the cache service, registers the three receivers on the local broadcast
     * manager, and refreshes the controls, which stay idle until audioConnection fires.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        Intent serviceIntent = null;
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, Audio602992.this,
                    AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set before the connection arrives so onStop always unbinds.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Receivers are created only when null, and onStop unregisters and nulls each one, so
        // every start registers one of each.
        if (null == audioServiceReceiver) {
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
        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, forgets the title view and
     * seek bar so they are looked up again, and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio602992_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (serviceBinding || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Ignores every broadcast while the service holds another playlist. A state change reads the
     * STATE extra as a PlaybackState, updates the controls for it and redraws the rows; position
     * and now playing text changes update the bar and title; an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) { return; }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time to 0:00.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (null != blinker) {
                            blinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (null == seekBar) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows no_track; the blank
                        // stays until the title view is looked up again, because updatePlayerUi
                        // rewrites only then.
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    final int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped and the title shows
                // something other than no_track, the new text is replaced by a blank.
                if (null == text || 0 == text.length()) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitleText(text);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. LOADED and EXPANDED replace the shown playlist with the
     * manager's loaded one, keep the stored modes, sync it into the service and refresh the list
     * and icons; LOADED also saves the file and refreshes the controls. NOT_LOADED starts an
     * expand, and EXPANDED or an ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // holds the old shown playlist, in which case the new one is pushed again after
                // syncServicePlaylist.
                boolean syncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio602992_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    // The manager's list takes the modes the user has stored, not the ones it was
                    // loaded with.
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylistFile();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                    // If the service is paused on this list, the time label starts blinking again.
                    if (null != audioService && isPlayingCurrentPlaylist()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (AudioService.PlaybackState.Paused == state) {
                            if (null != blinker) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
            } else if ("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean syncPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio602992_PlaylistManager.getLoadedPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio602992.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // valueOf throws for a status name it does not know; only ERROR_EXPANDING has
                    // a reaction.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass started by the cache connection that brings the cache record of each
     * playlist item in line with the files on disk and the player. It returns whether any record
     * changed, and onPostExecute, on the UI thread, redraws the list if so. It checks isCancelled
     * before each item, so onStop's cancel stops it between items.
     */
    final class CacheUpdateTask extends AsyncTask
    {
        /**
         * Set before execute; the pass reads the playlist, service and cache service through it.
         */
        Audio602992 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                AudioItem audioItem;
                int count;
                // With caching disabled every file counts as missing, so downloaded records lose
                // their flag.
                final boolean enableCache = CacheSettings.isEnabled();
                final boolean downloadAlbum = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean isPlayingTrack = currentPlaylist.isSameAs(player.getPlaylist());
                    // When the service holds another playlist the comparison item is
                    // AudioItem.empty(), and isPlayingTrack is false, so no row is treated as
                    // playing.
                    AudioItem currentServiceItem = isPlayingTrack
                            ? player.getCurrentItem() : AudioItem.empty();
                    count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        audioItem = currentPlaylist.getItem(i);
                        if (null == audioItem) {
                            continue;
                        }
                        final String externalRef = audioItem.uri;
                        final boolean currentlyPlaying = audioItem.matches(currentServiceItem);
                        if (activity.cacheService.hasItem(externalRef)) {
                            CacheItem item = activity.cacheService.getItem(externalRef);
                            // A record flagged downloaded whose file is gone loses the flag. A
                            // record in state DOWNLOADED without the flag gets the flag if the
                            // file exists, or drops back to NONE.
                            if (item.downloaded) {
                                final boolean localExists = enableCache && activity.cachedFileExists(item.fileName);
                                if (!localExists) {
                                    activity.cacheService.setDownloaded(externalRef, false);
                                    changed = true;
                                }
                            }
                            else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean localExists = enableCache && activity.cachedFileExists(item.fileName);
                                if (localExists) {
                                    activity.cacheService.setDownloaded(externalRef, true);
                                } else {
                                    activity.cacheService.setStatus(externalRef, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // state is read from the record fetched above. QUEUED records start
                            // downloading only with auto-download on and for cacheable, non-stream
                            // items; PLAYING or STREAMING records for items that are not the
                            // service's current track become STOPPED.
                            final CacheItem.CacheState state = item.state;
                            if (downloadAlbum && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.startDownload(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                if (!isPlayingTrack || !currentlyPlaying) {
                                    activity.cacheService.setStatus(externalRef, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped service leaves its record alone.
                        if (isPlayingTrack && currentlyPlaying) {
                            if (player.isPlaying()) {
                                CacheItem.CacheState cacheState;
                                if (player.isStreaming()) {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                                activity.cacheService.setStatus(externalRef, cacheState);
                                changed = true;
                            } else if (player.isPaused()) {
                                activity.cacheService.setStatus(externalRef, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, and no record is moved to a
                    // playback state.
                    count = currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(i);
                        if (null == item) {
                            continue;
                        }
                        final String externalRef = item.uri;
                        if (activity.cacheService.hasItem(externalRef)) {
                            CacheItem cacheItem = activity.cacheService.getItem(externalRef);
                            if (cacheItem.downloaded) {
                                final boolean localExists = enableCache
                                        && activity.cachedFileExists(cacheItem.fileName);
                                if (!localExists) {
                                    activity.cacheService.setDownloaded(externalRef, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                final boolean localExists = enableCache
                                        && activity.cachedFileExists(cacheItem.fileName);
                                if (localExists) {
                                    activity.cacheService.setDownloaded(externalRef, true);
                                } else {
                                    activity.cacheService.setStatus(externalRef, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Object result) {
            // A pass cancelled by onStop does not touch the list.
            if (isCancelled()) { return; }
            Boolean changed = (Boolean)result;
            if (changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
