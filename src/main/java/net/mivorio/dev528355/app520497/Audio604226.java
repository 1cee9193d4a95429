/*
 * Runs a screen that lists a playlist of audio tracks in a RecyclerView and drives playback
 * through a bound AudioService, with play, pause, previous, next, shuffle, repeat and a seek bar.
 * A playlist that cannot be expanded is built directly from resource arrays; otherwise
 * Audio604226_PlaylistManager loads or expands it in the background and reports back through local
 * broadcasts to PlaylistManagerReceiver, which then hands the result to the service. Both services
 * are bound and the three receivers registered in onStart, and all are released in onStop.
 * Playback changes arrive through AudioServiceReceiver and a self-rescheduling one-second progress
 * runnable, while CacheSyncTask reconciles cache records with the playlist on a worker thread.
 * Context menu actions lead to sharing, cache operations, a track info lookup shown in dialogs,
 * and ringtone setting behind a write-settings then storage permission chain.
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter, which is why refreshPlaylistView passes this activity to the
 * adapter three times.
 */
public class Audio604226
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean autoStart = true;
    /**
     * Static, so every instance of this screen shares one policy object; shouldShowAds asks it
     * with this activity and the key "none".
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

    /**
     * Last text handed to setTrackTitle, kept even when no title view exists so it can be saved in
     * onSaveInstanceState and compared against the no_track string before being overwritten.
     */
    private String mStatusText;
    private TextView mTimeTotalView;
    private TextView mTimeCurrentView;
    private SeekBar mSeekBar = null;
    private TextView mTrackTitleView;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * True only between onServiceConnected and onStop or onServiceDisconnected; mBindRequested
     * below covers the gap between calling bindService and the connection arriving.
     */
    private boolean mServiceBound = false;
    /**
     * Set whenever bindService is called for playback, so onStart does not bind twice before the
     * connection arrives and onStop still unbinds a request that has not connected yet.
     */
    private boolean mBindRequested = false;
    private int mBackgroundColor;
    private AudioService mAudioService;
    /**
     * Starts at -1 and is passed to TrackLabels.getLabel when no other share text can be built.
     */
    int mCurrentTrackIndex = -1;
    private AudioCacheService mAudioCacheService;
    /**
     * Flipped by the blink runnable on each tick; it decides whether the current-time view is
     * shown or hidden on that tick.
     */
    private boolean mBlinkVisible = false;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean mRetainingInstance;
    /**
     * Records that the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once the refresh item is found. Saved across recreation.
     */
    private boolean mProgressWhenReady;
    /**
     * True when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * this is set.
     */
    private boolean mNeedRefresh;
    /**
     * Chooses between loading through the playlist manager and building from resources, and
     * decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean mPlaylistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView plays track 0 and clears the
     * flag.
     */
    private boolean mAutoPlayPending;
    private LocalBroadcastManager mBroadcastManager;
    private AudioServiceReceiver mAudioServiceReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private Toast mToast = null;
    protected RecyclerView mRecyclerView;
    private MenuItem mRefreshItem;
    protected LinearLayoutManager mLayoutManager;
    private Playlist mPlaylist;
    /**
     * Display rotation captured in onCreate; -1 until a display is found.
     */
    private int mDisplayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start; -1
     * means no request. Cleared after its first use so it fires at most once.
     */
    private int mAutoPlayTrack = -1;
    private PendingTask mActiveTrackInfoTask;
    /**
     * Held so onStop can cancel the running sync; replaced each time the cache service connects.
     */
    private CacheSyncTask mCacheTask;

    /**
     * Ringtone action (1, 2 or 3) waiting on a permission dialog or the write-settings screen; -1
     * means nothing is pending. Cleared on every cancel, denial or completion path.
     */
    private int mPendingRingtoneType = -1;
    /**
     * Track index paired with mPendingRingtoneType; both are set and cleared together.
     */
    private int mPendingTrackIndex = -1;
    /**
     * Switches read when the context and options menus are built, and rechecked in
     * onContextItemSelected before acting.
     */
    private boolean mShowRingtoneMenu = true;
    private boolean mShowNotificationMenu = true;
    private boolean mShowAlarmMenu = true;
    private boolean mShowShareMenu = true;
    private boolean mShowShareAction = true;

    /**
     * Created with the activity on the main thread; dialog work from track info lookups is posted
     * through it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Refreshes the seek bar and current time from the service and reposts itself every 1000 ms
     * while the service is playing, so the chain ends by itself once playback pauses or stops.
     */
    private Runnable mProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((mAudioService != null) && (mSeekBar != null)) {
                int position = mAudioService.getPosition();
                // A position of -1 means the service has no position yet, so the label shows
                // "0:00" instead of a formatted value.
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    mSeekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (mAudioService.isPlaying()) {
                    mSeekBar.postDelayed(mProgressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the playback service; its connect callback is where a pending auto-play request and
     * the playlist handoff are settled.
     */
    private ServiceConnection mPlaybackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Later steps still check mAudioService for null before using it.
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            mServiceBound = true;
            // Redraws the controls now that the service is known; the refresh in onStart usually
            // ran before this connection existed and showed the no-track state.
            refreshPlaybackUi();
            // A service paused on this playlist makes the current time blink, matching what the
            // Paused broadcast does.
            if ((mAudioService != null) && isPlayingThisPlaylist() && (mAudioService.getState() == AudioService.PlaybackState.Paused)) {
                if (mBlinkController != null) {
                    mBlinkController.start();
                }
            }

            if ((mPlaylist != null) && (mAudioService != null)) {
                Playlist service_playlist = mAudioService.getPlaylist();
                // A service with no tracks takes this screen's playlist, with retries reset and
                // auto-play off.
                if ((service_playlist == null) || (service_playlist.size() == 0)) {
                    // the service has no tracks yet so hand it ours
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);
                } else if (mPlaylist.matches(service_playlist)) {
                    mPlaylist = service_playlist;
                    mAudioService.retryCount = 0;
                    mAudioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(service_playlist);
                    }
                }
                // The auto-play track is played only if the service is stopped, preparing, or
                // paused on a different playlist; for example AutoPlayTrack 3 with the service
                // paused on this playlist plays nothing. The request is cleared either way.
                if (mAutoPlayTrack >= 0) {
                    boolean hasPlaylist = mPlaylist.matches(mAudioService.getPlaylist());
                    if (mAudioService.isStopped() || mAudioService.isPreparing() || ((mAudioService.isPaused() && !hasPlaylist))) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    mAutoPlayPending = false;
                } else if (mAutoPlayPending) {
                    playTrack(0);
                    mAutoPlayPending = false;
                }
            }

            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // values from the service once it is connected.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mAudioService keeps its reference until onDestroy.
            mServiceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the current cache file, folds the older file into
     * it, and starts a CacheSyncTask against the loaded playlist.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mAudioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            mCacheBound = true;
            mAudioCacheService.setCurrentFile(CACHE_FILE_NAME);
            // The merge runs after setCurrentFile so entries from the older file land in the file
            // now in use.
            mAudioCacheService.mergeAndDelete(OLD_CACHE_FILE_NAME);
            mCacheTask = new CacheSyncTask();
            // The task reads all its state through this field, so it must be set before execute.
            mCacheTask.activity = Audio604226.this;
            mCacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mCacheBound = false;
            // mActiveTrackInfoTask is cleared here as well, but the running CacheSyncTask is left
            // to onStop.
            mActiveTrackInfoTask = null;
        }
    };
    /**
     * Also set true immediately after bindService in onStart, so onStop unbinds even when the
     * connection has not arrived yet.
     */
    private boolean mCacheBound;

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604226_activity_title);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        // Ads are shown only when the shared policy allows them for this activity.
        return adGate.isAllowed(this, "none");
    }

    /**
     * Intent actions sent to Audio604226_PlaylistManager; the three *_ACTION broadcasts below are
     * its replies, picked up by PlaylistManagerReceiver.
     */
    private static final String EXPAND_ACTION = "net.mivorio.dev528355.app520497.Audio604226.PlaylistManager.action.EXPAND";
    private static final String LOAD_ACTION = "net.mivorio.dev528355.app520497.Audio604226.PlaylistManager.action.LOAD";
    private static final String SAVE_ACTION = "net.mivorio.dev528355.app520497.Audio604226.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_LOADED_ACTION = "net.mivorio.dev528355.app520497.Audio604226.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "net.mivorio.dev528355.app520497.Audio604226.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = "net.mivorio.dev528355.app520497.Audio604226.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = "net.mivorio.dev528355.app520497.Audio604226.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ERROR_ACTION = "net.mivorio.dev528355.app520497.Audio604226.PlaylistManager.broadcast.ERROR";
    /**
     * One file name is used for loading, saving, expanding and the load intent built in
     * buildAutoPlayIntent, so all of them read and write the same stored playlist.
     */
    private static final String PLAYLIST_FILE_NAME = "Audio604226_playlist.json";
    /**
     * Current cache record file; the older name below is merged into it and deleted when the cache
     * service connects.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String OLD_CACHE_FILE_NAME = "Audio604226_cache.dat";

    /**
     * Extra keys and the cache download action shared with the playlist manager, audio service and
     * cache service intents.
     */
    private static final String FILENAME_EXTRA = "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME";
    private static final String TRACK_INDEX_EXTRA = "net.mivorio.dev528355.app520497.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE";
    private static final String FROM_URI_EXTRA = "net.mivorio.dev528355.app520497.extra.FROM_URI";
    private static final String CACHE_DOWNLOAD_ACTION = "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD";

    /**
     * Local broadcasts from the audio service, handled by AudioServiceReceiver.
     */
    private static final String STATE_CHANGED_BROADCAST = "net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED_BROADCAST = "net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED_BROADCAST = "net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED_BROADCAST = "net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR_BROADCAST = "net.mivorio.dev528355.app520497.broadcast.ERROR";
    /**
     * Local broadcasts from SetRingtoneService, handled by SetRingtoneReceiver.
     */
    private static final String RINGTONE_SET_ACTION = "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR_ACTION = "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR";

    /**
     * Dialog ids for showDialog and removeDialog: the progress dialog runs the lookup in
     * onPrepareDialog, then the info dialog shows the result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int PROGRESS_DIALOG_ID = 3;

    // context menu groups; the first three double as permission request codes
    private static final int ACTION_RINGTONE = 1;
    /**
     * onContextItemSelected switches on these group ids and reads the track index from the item
     * id.
     */
    private static final int ACTION_NOTIFICATION_SOUND = 2;
    private static final int ACTION_ALARM_SOUND = 3;
    private static final int ACTION_SHARE = 4;
    private static final int ACTION_TRACK_INFO = 6;
    /**
     * Cache and playback actions handled in onContextItemSelected.
     */
    private static final int ACTION_CACHE_AND_PLAY = 11;
    private static final int ACTION_ADD_TO_CACHE = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_RESUME = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_START_OVER = 18;
    private static final int ACTION_REMOVE_FROM_CACHE = 19;

    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            mBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(mBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    private void applyThemeColors(int accentColor) {
        // If the toolbar theme attribute resolves to 0, mAccentColor keeps its previous value,
        // which at first is the field's initial value.
        if (accentColor == -1) {
            // get the color from the toolbar theme
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                mAccentColor = accentColor;
            }
        } else {
            mAccentColor = accentColor;
        }

        // get the contrast color
        mSecondaryColor = mAccentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            mSecondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), mAccentColor);
        }

        // Transport buttons, title and time labels take the accent color; the shuffle and repeat
        // indicators take the secondary color here, and updateShuffleIcon and updateRepeatIcon
        // recolor them by mode afterwards.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(mAccentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(mAccentColor);
        }
    }

    /**
     * Reconciles cache records with the playlist on a worker thread and returns a Boolean telling
     * onPostExecute whether the list must be redrawn. It reads the activity's fields directly, so
     * the activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604226 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.mPlaylist;
            boolean changed = false;
            if ((currentPlaylist != null) && (activity.mAudioCacheService != null)) {
                // With caching disabled, every file counts as absent, so each downloaded flag in
                // the playlist is cleared on this pass.
                boolean downloadDeleted = CacheSettings.isEnabled();
                boolean autostart = CacheSettings.isAutoDownloadEnabled();
                AudioService player = activity.mAudioService;
                if (player != null) {
                    // The service's current item is only compared against when the service plays
                    // this playlist; otherwise AudioItem.empty() is used for the comparison, and
                    // the current-track block below is skipped.
                    boolean samePlaylist = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentTrack = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // The loop checks isCancelled on every item so a cancel from onStop ends the
                    // scan between items.
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            // handle downloads
                            if (activity.mAudioCacheService.isDownloaded(url)) {
                                CacheItem ci = activity.mAudioCacheService.getCacheItem(url);
                                // A record flagged downloaded whose file is gone, or whose caching
                                // is disabled, loses its flag.
                                if (ci.downloaded) {
                                    boolean actuallyDownloaded = downloadDeleted && activity.isCachedFilePresent(ci.fileName);
                                    if (!actuallyDownloaded) {
                                        activity.mAudioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean actuallyDownloaded = downloadDeleted && activity.isCachedFilePresent(ci.fileName);
                                    if (actuallyDownloaded) {
                                        activity.mAudioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.mAudioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // handle the status
                                CacheItem.CacheState status = ci.state;
                                // Queued items restart their download when auto-download is on,
                                // except items that are not cacheable or are live streams. This
                                // does not mark the list as changed.
                                if (autostart && (status == CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.mAudioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
                                    // only the current track of the service's playlist can be playing
                                    if (!samePlaylist || !isCurrentTrack) {
                                        activity.mAudioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // handle the current track
                            if (samePlaylist && isCurrentTrack) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.mAudioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.mAudioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (player.isPaused()) {
                                    activity.mAudioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // no audio service but we still manage downloads
                    int count = currentPlaylist.size();
                    for (int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.mAudioCacheService.isDownloaded(url)) {
                                CacheItem ci = activity.mAudioCacheService.getCacheItem(url);
                                if (ci.downloaded) {
                                    boolean actuallyDownloaded = downloadDeleted && activity.isCachedFilePresent(ci.fileName);
                                    if (!actuallyDownloaded) {
                                        activity.mAudioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean actuallyDownloaded = downloadDeleted && activity.isCachedFilePresent(ci.fileName);
                                    if (actuallyDownloaded) {
                                        activity.mAudioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.mAudioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService service = activity.mAudioCacheService;
            }
            // Boxed into a Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            // Redraws the whole list once, and only when at least one record changed.
            if (!isCancelled() && changed) {
                if (activity.mRecyclerView != null) {
                    RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * False without the cache service or with a null or empty name; otherwise the file is looked
     * up at the path the cache service builds from the name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return (mAudioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(mAudioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same manager instance registers the receivers in onStart and unregisters them in
        // onStop.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604226_activity_title);

        // inflate our layout
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons may have been found already, so each is looked up only when still null
        // before wiring this activity as its listener.
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton tagImageButton;
        tagImageButton = (ImageButton) findViewById(R.id.prev);
        if (tagImageButton != null) {
            tagImageButton.setOnClickListener(this);
        }
        tagImageButton = (ImageButton) findViewById(R.id.next);
        if (tagImageButton != null) {
            tagImageButton.setOnClickListener(this);
        }
        tagImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (tagImageButton != null) {
            tagImageButton.setOnClickListener(this);
        }
        tagImageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (tagImageButton != null) {
            tagImageButton.setOnClickListener(this);
        }

        // create the recycler
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // restore activity state
        boolean gettingTrackInfo = false;
        // Keys here must match those written in onSaveInstanceState; a saved track info item means
        // a lookup was in progress when the activity went away.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (mTrackInfoItem != null);
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                // The saved title is shown at once so the controls do not flash empty while the
                // service reconnects.
                setTrackTitle(mStatusText);
            }
            mProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get our intent data as needed
        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so recreating the activity after rotation
        // does not replay an auto-play request.
        if (intent != null && savedInstanceState == null) {
            mAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        mAutoPlayPending = false;

        // load the saved playlist, or build it from the resource arrays if it can't be expanded
        if (!Audio604226_PlaylistManager.isLoading(this)) {
            mPlaylistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio604226_track_types,
                    R.array.Audio604226_track_files);
            if (mPlaylistExpandable) {
                mNeedRefresh = true;
                // keep the cache no more than 24 hours old unless track info is being shown
                long max_age_ms = 0;
                if ((mShowingTrackInfo == false) && !gettingTrackInfo) {
                    max_age_ms = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(max_age_ms);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is given in expandPlaylist, so both ways of building produce
                // playlists with one identity.
                builder.id = "Audio604226/playlist_132";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio604226_track_files,
                        R.array.Audio604226_track_titles,
                        R.array.Audio604226_track_descriptions,
                        R.array.Audio604226_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.name = getClass().getName();
                mPlaylist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; after recreation they come
            // from the saved state restored above.
            if (savedInstanceState == null) {
                mNeedRefresh = mPlaylistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio604226_track_types,
                        R.array.Audio604226_track_files);
            }
            // The manager is mid-load, so whatever it holds now is shown and the finished result
            // arrives later through PlaylistManagerReceiver.
            mPlaylist = Audio604226_PlaylistManager.getLoadedPlaylist();
            if (mPlaylist != null) {
                refreshPlaylistView();
            }
            // An expansion still running from before recreation keeps the refresh animation going.
            if (Audio604226_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // configure the playback volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show the ad banner
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // record the initial display rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            mDisplayRotation = display.getRotation();
        }

        // apply theme colors
        applyThemeColors(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a change made in preferences takes effect when the screen comes
        // back.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // we need to bind to the audio service explicitly
        if (!mServiceBound && !mBindRequested) {
            // The playback service is bound with a START action intent carrying player type 0;
            // mBindRequested prevents a second bind before the connection arrives.
            mBindRequested = true;
            Intent startIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(startIntent, mPlaybackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheBound) {
            // The flag is raised right after binding so onStop unbinds even if onServiceConnected
            // never ran.
            bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
            mCacheBound = true;
        }

        // create our broadcast receivers
        if (mAudioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(STATE_CHANGED_BROADCAST);
            intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED_BROADCAST);
            intentFilter.addAction(POSITION_CHANGED_BROADCAST);
            intentFilter.addAction(TRACK_CHANGED_BROADCAST);
            intentFilter.addAction(AUDIO_ERROR_BROADCAST);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mBroadcastManager.registerReceiver(mAudioServiceReceiver, intentFilter);
            }
        }
        if (mSetRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RINGTONE_SET_ACTION);
            intentFilter.addAction(RINGTONE_ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mBroadcastManager.registerReceiver(mSetRingtoneReceiver, intentFilter);
            }
        }
        if (mPlaylistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            intentFilter.addAction(PLAYLIST_SAVED_ACTION);
            intentFilter.addAction(PLAYLIST_EXPANDED_ACTION);
            intentFilter.addAction(ERROR_ACTION);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mBroadcastManager.registerReceiver(mPlaylistManagerReceiver, intentFilter);
            }
        }

        // The service is usually not connected yet at this point, so this shows the no-track state
        // until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row plus the playlist's player state and current index before
        // the screen goes away.
        saveScrollPosition();
        mRetainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // mark.
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on every stop unless the manager is already saving.
        if (mPlaylistExpandable && !Audio604226_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Cancelling here makes the sync stop between items and skips its list redraw.
        if ((mCacheTask != null)) {
            mCacheTask.cancel(true);
            mCacheTask = null;
        }

        if (mCacheBound) {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }

        // Unbinds when a bind was requested even if the connection never arrived, which keeps bind
        // and unbind calls paired.
        if (mBindRequested || mServiceBound) {
            unbindService(mPlaybackConnection);
            mServiceBound = false;
            mBindRequested = false;
        }
        if (mAudioServiceReceiver != null) {
            mBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            mBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Clearing these makes setTrackTitle and refreshPlaybackUi look the views up again after
        // the next start.
        mTrackTitleView = null;
        mSeekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so it does not report back to a destroyed activity.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mTrackInfoItem = null;
        mAudioService = null;
        if (mBlinkController != null) {
            mBlinkController.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the restart reads the manager's last status: EXPANDED triggers
        // a fresh expansion, SAVED reloads with a 24-hour (86,400,000 ms) age limit, and any other
        // status does nothing.
        if (mPlaylistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio604226_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is saved only while a lookup is pending, which onCreate uses to tell
        // whether one was running.
        if (mTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);

        // The info dialog's scroll offset is captured only while that dialog is showing, so it can
        // reopen at the same place.
        if (mShowingTrackInfo && (mTrackInfoView != null)) {
            View sv = mTrackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                mTrackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTrackInfoTitle);
        outState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        outState.putString("TrackInfoArtist", mTrackInfoArtist);
        outState.putString("TrackInfoYear", mTrackInfoYear);
        outState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        outState.putString("TrackInfoDescription", mTrackInfoDescription);
        // These flags let onCreate restore the refresh item and animation without reloading
        // anything.
        outState.putBoolean("StartProgressWhenActionReady", mProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", mNeedRefresh);
        outState.putBoolean("PlaylistIsExpandable", mPlaylistExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /*
        A local broadcast receiver, setup in onStart() and torn down
        in onStop().
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service is currently playing this screen's
            // playlist.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            int position;
            AudioService.PlaybackState state;

            if (STATE_CHANGED_BROADCAST.equals(action)) {
                String state_extra = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);
                // The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
                // throws on any other or missing value.
                state = AudioService.PlaybackState.valueOf(state_extra);
                switch (state) {
                    // Preparing shows the pause button, stops blinking and rewinds the seek bar to
                    // zero while the new track loads.
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title unless it already shows the no_track text, so an
                    // explicit "no track" message survives the stop.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing does a full refresh, which resets the seek bar maximum and restarts
                    // the progress runnable.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    // Paused starts the blinking current-time label, stopped again by the next
                    // Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinkController != null) {
                            mBlinkController.start();
                        }
                        break;

                    default:
                        break;
                }

                // refresh the list view to show play state
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (POSITION_CHANGED_BROADCAST.equals(action)) {
                if (mSeekBar != null) {
                    // A missing seek position falls back to 0.
                    position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (NOW_PLAYING_TEXT_CHANGED_BROADCAST.equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text arriving while the service is
                // stopped is replaced by a blank title, unless the title already shows no_track.
                if ((status == null) || (status.length() == 0)) {
                    status = getString(R.string.no_track);
                } else if (mAudioService != null) {
                    if (mAudioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((mStatusText != null) && !mStatusText.equals(getString(R.string.no_track))) {
                            status = "";
                        }
                    }
                }
                setTrackTitle(status);
            } else if (TRACK_CHANGED_BROADCAST.equals(action)) {
                // nothing at the moment
            } else if (AUDIO_ERROR_BROADCAST.equals(action)) {
                // A null error message leaves the current title in place.
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (status != null) {
                    setTrackTitle(status);
                }
            }
        }
    }

    /*
        Handles broadcasts from the PlaylistManager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Stays true only when the service exists and either has no playlist or holds one that
            // matches the current mPlaylist, checked before mPlaylist is replaced.
            boolean force_current_track = true;

            if (PLAYLIST_LOADED_ACTION.equals(action)) {
                // use the loaded playlist
                if ((mAudioService == null)
                        || ((mAudioService.getPlaylist() != null) && !mAudioService.getPlaylist().matches(mPlaylist))) {
                    force_current_track = false;
                }
                // Modes are read before adopting the loaded playlist so the user's current shuffle
                // and repeat settings override those stored with it.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist playlist = Audio604226_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    // update the state
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeat_mode;
                    mPlaylist.shuffleMode = shuffle_mode;
                    // Hands the playlist to the service while keeping the track the service is on,
                    // when the service's playlist matches.
                    syncServicePlaylist(mPlaylist);

                    // update the UI
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist is saved straight back, now carrying the current modes.
                    savePlaylist();

                    // When the service was idle or already on this playlist, it receives the new
                    // playlist object again with retries reset.
                    if (force_current_track) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                    refreshPlaybackUi();

                    // Restores the blinking time when the service is paused on the playlist just
                    // adopted.
                    if ((mAudioService != null) && isPlayingThisPlaylist() && (mAudioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (mBlinkController != null) {
                            mBlinkController.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // No stored playlist was found, so one is built from the resource arrays instead.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Mirrors the loaded case, except the playlist is not saved again here;
                // expandPlaylist already asked the manager to save after expanding.
                if ((mAudioService == null)
                        || ((mAudioService.getPlaylist() != null) && !mAudioService.getPlaylist().matches(mPlaylist))) {
                    force_current_track = false;
                }
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist playlist = Audio604226_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    // update the state
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeat_mode;
                    mPlaylist.shuffleMode = shuffle_mode;
                    syncServicePlaylist(mPlaylist);

                    // update the UI
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (force_current_track) {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.retryCount = 0;
                    }
                }
                // The refresh animation stops even when the manager holds no playlist.
                stopRefreshAnimation();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (ERROR_ACTION.equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the refresh animation; other error
                // statuses are ignored.
                String stateExtra = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (stateExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateExtra);
                    switch (status) {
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

    /*
        A local broadcast receiver, setup in onStart() and torn down
        in onStop()
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (RINGTONE_SET_ACTION.equals(action)) {
            } else if (RINGTONE_ERROR_ACTION.equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // After the base class refreshes, the banner is reloaded into the same layout used in
        // onCreate.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its own icon, or removed from the menu
        // entirely.
        if (mShowShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // always show the share action in the action bar
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // hide the share action altogether
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a refresh requested before the
        // menu existed starts animating now.
        if (mNeedRefresh) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // shuffle mode
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // The shuffle submenu checks "off" for SEQUENTIAL and "on" for any other mode.
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSM = shuffleModeItem.getSubMenu();
            if (shuffleModeSM != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int tag_id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeMI = shuffleModeSM.findItem(tag_id);
                if (shuffleModeMI != null) {
                    shuffleModeMI.setChecked(true);
                }
            }
        }

        // repeat mode
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off" entry.
        if (repeatModeItem != null) {
            SubMenu repeatModeSM = repeatModeItem.getSubMenu();
            if (repeatModeSM != null) {
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                int tag_id;
                switch (repeat_mode) {
                    case ONE_TRACK:
                        tag_id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        tag_id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        tag_id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatModeMI = repeatModeSM.findItem(tag_id);
                if (repeatModeMI != null) {
                    repeatModeMI.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // An item left unhandled here is passed to the base class.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Scroll position is saved first so the list can return to the same row once the
                // expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventKey();
                getString(R.string.Audio604226_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604226");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat changes are applied only once a playlist exists; otherwise the item falls
                // through to the base class.
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // Share text comes from the service's track title and URL when it has a track,
                // then from the playlist's current item, and lastly from TrackLabels; for example
                // title "Song A" with a URL gives the listening_to text for "Song A", a space,
                // then the URL.
                String status = "";
                if ((mAudioService != null) && mAudioService.hasTrack()) {
                    String title = mAudioService.getTrackTitle();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = mAudioService.getCurrentItem();
                    if ((ai != null) && ai.hasUrl()) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + ai.uri;
                    }
                } else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1)) {
                    status = buildTrackLabel(mPlaylist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, TrackLabels.getLabel(this, mCurrentTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle changes are applied here but still reported unhandled, so the base class
            // also sees the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (mAudioService != null) {
                    startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True while the info dialog is open; saved across recreation and used in onCreate to choose
     * the cache age limit.
     */
    boolean mShowingTrackInfo;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (mPlaylist != null) {
            if (mPlaylist.isValidIndex(position)) {
                AudioItem ai = mPlaylist.getItem(position);
                if (ai != null) {
                    menu.setHeaderTitle(ai.title);
                    // Track info is offered only when the row has an item; the other entries are
                    // added for any valid index.
                    menu.add(ACTION_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires phone hardware, as reported by hasTelephony.
                if (mShowRingtoneMenu && hasTelephony()) {
                    menu.add(ACTION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (mShowNotificationMenu)
                    menu.add(ACTION_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                if (mShowAlarmMenu) {
                    menu.add(ACTION_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (mShowShareMenu) {
                    menu.add(ACTION_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the service this playlist and asks it to start at the playlist's current
        // index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (mAudioService != null) {
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.retryCount = 0;
                Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
                playIntent.putExtra(TRACK_INDEX_EXTRA, (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0);
                playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                startService(playIntent);
                getEventKey();
                getString(R.string.Audio604226_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604226");
            }
        } else if (id == R.id.pause) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (mAudioService != null) {
                startService(new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this playlist; otherwise they
            // only move the local cursor and redraw the rows.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(mAudioService.getPreviousAction(), null, this, mAudioService.getClass()));
                return;
            }
            if (mPlaylist != null) {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(mAudioService.getNextAction(), null, this, mAudioService.getClass()));
                return;
            }
            if (mPlaylist != null) {
                mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
            switch (getRepeatMode()) {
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
     * Rebuilds the whole control bar from the service: live values when it plays this playlist,
     * reset values otherwise. Does nothing when the layout has no seek bar.
     */
    private void refreshPlaybackUi() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            // if the service is present and we're playing from this playlist then
            // reflect its status, otherwise reset our controls
            if ((mAudioService != null) && isPlayingThisPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    // The seek bar range is the track duration, so progress values match the
                    // positions passed to seekTo.
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown, so now-playing
                    // and error text set by broadcasts are not overwritten.
                    if ((mTrackTitleView == null) || (mStatusText == null) || mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getTrackTitle());
                    }

                    int position = mAudioService.getPosition();
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows "0:00" as the total time.
                    int duration = mAudioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (mAudioService.isPlaying()) {
                        // Starts the one-second progress chain while the service is playing.
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // A new listener is installed on each refresh; it seeks only for user drags and
                // only while the service plays this playlist, but still updates the time label.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (mAudioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    mAudioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                // invalidate our rows so we refresh the titles
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only when playing and the service is on this playlist; exactly
        // one of the two buttons is visible afterwards.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(View.VISIBLE);
                return;
            }
            mPauseButton.setVisibility(View.GONE);
        }
    }

    private void resetSeekBar() {
        if (mSeekBar == null) {
            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (mSeekBar != null) {
            mSeekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The label view is looked up once and cached; onStop does not clear it, so the cached view
     * persists.
     */
    private void setTotalTime(String totalTime) {
        if (mTimeTotalView == null) {
            mTimeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (mTimeTotalView != null) {
            mTimeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (mTimeCurrentView == null) {
            mTimeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeCurrentView != null) {
            mTimeCurrentView.setText(currentTime);
        }
    }

    /**
     * The timer runs this runnable repeatedly; each run flips the current-time label between
     * visible and invisible.
     */
    private BlinkTimer mBlinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (mTimeCurrentView != null) {
                        if (mBlinkVisible) {
                            mTimeCurrentView.setVisibility(View.VISIBLE);
                        } else {
                            mTimeCurrentView.setVisibility(View.INVISIBLE);
                        }
                        mBlinkVisible = !mBlinkVisible;
                    }
                }
            }
    );

    /**
     * Forces the label visible again so it cannot stay hidden if blinking stops mid-cycle; does
     * nothing before the label has been found.
     */
    private void stopBlink() {
        if ((mBlinkController != null) && (mTimeCurrentView != null)) {
            mBlinkController.stop();
            mTimeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String status) {
        // The text is remembered even when no view exists, so it can be saved and restored.
        mStatusText = status;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(status);
        }
    }

    /*
        Reads the repeat mode from the shared preferences.

        Returns:
            null when the shared preferences are not available.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Falls back to OFF when nothing is stored; Enum.valueOf throws for a stored name no
            // longer in the enum.
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeName);
        }
        return null;
    }

    /*
        Reads the shuffle mode from the shared preferences.

        Returns:
            null when the shared preferences are not available.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            // Falls back to SEQUENTIAL when nothing is stored.
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeName);
        }
        return null;
    }

    /*
        Returns:
            This method does not return null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Falls back from preferences to the playlist, then the service, then OFF.
        Playlist.RepeatMode repeat_mode = loadRepeatMode();
        if (repeat_mode == null) {
            if (mPlaylist != null) {
                repeat_mode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                // if there is no playlist just ask the service.
                repeat_mode = mAudioService.getRepeatMode();
            } else {
                repeat_mode = Playlist.RepeatMode.OFF;
            }
        }
        return repeat_mode;
    }

    /*
        Returns:
            This method does not return null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same fallback order as getRepeatMode: preferences, playlist, service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffle_mode = loadShuffleMode();
        if (shuffle_mode == null) {
            if (mPlaylist != null) {
                shuffle_mode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                // if there is no playlist just ask the service.
                shuffle_mode = mAudioService.getShuffleMode();
            } else {
                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle_mode;
    }

    /*
        This method restores scroll position.
     */
    private void restoreScrollPosition() {
        // Uses the activity's own preferences, separate from the named file that holds the shuffle
        // and repeat modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(index);
            }
        }
    }

    /*
        This method saves scroll position and the playlist state.
     */
    private void saveScrollPosition() {
        if (mLayoutManager != null) {
            // save first visible so we restore it to the top of the screen
            int first_item_index = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (first_item_index == RecyclerView.NO_POSITION) {
                first_item_index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", first_item_index);
                    if (mPlaylist != null) {
                        e.putString("playerState", mPlaylist.playerState.name());
                        e.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // pauses.
                    e.commit();
                }
            }
        }
    }

    /*
        Preferences holding the repeat and shuffle modes.
     */
    private SharedPreferences getAppPreferences() {
        // A fixed file name, independent of this activity's own preferences, holds REPEAT_MODE and
        // PLAYLIST_MODE.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /*
        This method sets the repeat mode and stores it in the local preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        // The mode goes to the service, the playlist, the icon and preferences, in that order; the
        // toast appears only for non-empty text.
        if (mAudioService != null) {
            mAudioService.setRepeatMode(mode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only a reported phone type of
        // NONE returns false.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // This method sets the shuffle mode and stores it in the local preferences.
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        // Switching to SHUFFLE reshuffles this screen's playlist; switching back to SEQUENTIAL
        // only changes the mode field.
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }
        Playlist sp = null;
        if (mAudioService != null) {
            sp = mAudioService.getPlaylist();
        }
        // The service's playlist takes the same mode, and is reshuffled only when hasSameOrder
        // says it does not already have the order of this screen's playlist.
        if (sp != null) {
            sp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // shuffle the service's playlist unless it holds the same tracks as ours
                boolean same = false;
                if (mPlaylist != null) {
                    same = sp.hasSameOrder(mPlaylist);
                }
                if (!same) {
                    sp.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }
        if ((status != null) && (status.length() > 0)) {
            showToast(status);
        }
    }

    /*
        Hands the given playlist to the audio service, keeping the track the
        service is currently on.
     */
    private void syncServicePlaylist(Playlist playlist) {
        // Does nothing without the service or a playlist; a service with no playlist simply
        // receives the given one.
        if ((mAudioService != null) && (playlist != null)) {
            Playlist service_playlist = mAudioService.getPlaylist();
            if (service_playlist != null) {
                // When the service's playlist is not equal to the current mPlaylist but still
                // matches the new one, the new playlist's current index is recomputed; if it does
                // not match, the service keeps its own playlist.
                if (!service_playlist.isEqualTo(mPlaylist)) {
                    if (!service_playlist.matches(playlist)) {
                        return;
                    }
                    // The service playlist's index is reused when its item is the one the service
                    // is on; otherwise the service's current item is searched in the new playlist,
                    // by item and then by URI. For example, an item at index 4 in the service's
                    // playlist becomes index 4 in the new one.
                    int index = service_playlist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(service_playlist.getItem(index), mAudioService.getCurrentItem())) {
                        AudioItem current = mAudioService.getCurrentItem();
                        if (current != null) {
                            index = playlist.indexOf(current);
                            if (index == -1) {
                                index = playlist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the new playlist, including -1, leaves its current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before being handed over.
                playlist.playerState = mAudioService.getState();
            }
            mAudioService.setPlaylist(playlist);
            mAudioService.retryCount = 0;
        }
    }

    /*
            Purpose:
                Play a track from the selected playlist.
     */
    private void playTrack(final int track_index) {
        if (mPlaylist != null) {
            // The current index is set before the adapter lookup so the row highlight and the play
            // intent agree.
            mPlaylist.setCurrentIndex(track_index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(track_index) : null;
        // Nothing is sent unless the adapter has an item at that index and the service is known.
        if ((item != null) && (mAudioService != null)) {
            mAudioService.setPlaylist(mPlaylist);
            mAudioService.retryCount = 0;
            mAudioService.setAutoPlay(false);
            Class service_class = mAudioService.getClass();
            Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, service_class);
            playIntent.putExtra(TRACK_INDEX_EXTRA, track_index);
            startService(playIntent);
            // Clearing the cached view makes the following refresh replace the title with the new
            // track's title.
            mTrackTitleView = null;
            // If the service is not bound yet the play intent doubles as the bind intent, and
            // onServiceConnected refreshes the controls when it arrives.
            if (!mServiceBound) {
                mBindRequested = true;
                bindService(
                        playIntent,
                        mPlaybackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /*
        Sets a toast on the screen.

        We store a reference to it so we can replace an active message
        with the new message.
     */
    private void showToast(String status) {
        // One Toast is reused, so rapid changes replace the visible message instead of queueing
        // several.
        if ((status != null) && (status.length() > 0)) {
            if (mToast == null) {
                int duration = Toast.LENGTH_SHORT;
                mToast = Toast.makeText(this, "", duration);
            }
            if (mToast != null) {
                mToast.setText(status);
                mToast.show();
            }
        }
    }

    /*
        Asks the playlist manager service to expand the playlist from the
        resource arrays.
     */
    private void expandPlaylist() {
        // A bare playlist with only id, modes and name is placed in the manager's slot first; the
        // manager then fills it from the resource arrays named in the extras and saves it to the
        // playlist file.
        Intent intent = new Intent(EXPAND_ACTION, null, getApplicationContext(), Audio604226_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio604226/playlist_132";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio604226_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604226_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604226_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604226_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604226_track_types);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_FILE_NAME);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshAnimation();
    }

    private static String getEventKey() {
        // Returns "audio_event".
        String canonical_name = "Audio";
        return canonical_name.toLowerCase() + "_event";
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getString(R.string.Audio604226_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604226");
    }

    /*
        Handle a context menu action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 goes straight to the
        // base class.
        int track_index = item.getItemId();
        if (track_index != -1) {
            int action = item.getGroupId();
            // Track info stores the item and opens the progress dialog; onPrepareDialog then
            // starts the lookup that fills the info dialog.
            if (action == ACTION_TRACK_INFO) {
                if (mPlaylist != null) {
                    AudioItem item_obj = mPlaylist.getItem(track_index);
                    if (item_obj != null) {
                        mTrackInfoItem = item_obj;
                        showDialog(PROGRESS_DIALOG_ID);  // calls onPrepareDialog
                    }
                }
                return true;
            }
            Intent intent = null;
            switch (action) {
                // Ringtone, notification and alarm first need write-settings access, then storage
                // permission, before setRingtone runs.
                case ACTION_RINGTONE:
                    if (mShowRingtoneMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ACTION_RINGTONE, track_index);
                        } else {
                            checkWriteSettingsPermission(ACTION_RINGTONE, track_index);
                        }
                    }
                    break;
                case ACTION_NOTIFICATION_SOUND:
                    if (mShowNotificationMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ACTION_NOTIFICATION_SOUND, track_index);
                        } else {
                            checkWriteSettingsPermission(ACTION_NOTIFICATION_SOUND, track_index);
                        }
                    }
                    break;
                case ACTION_ALARM_SOUND:
                    if (mShowAlarmMenu) {
                        if (canWriteSettings()) {
                            checkStoragePermission(ACTION_ALARM_SOUND, track_index);
                        } else {
                            checkWriteSettingsPermission(ACTION_ALARM_SOUND, track_index);
                        }
                    }
                    break;
                // Builds share text for the chosen row rather than the playing track.
                case ACTION_SHARE:
                    if (mShowShareMenu) {
                        String status = "";
                        if (mPlaylist != null) {
                            AudioItem ai = mPlaylist.getItem(track_index);
                            if (ai != null) {
                                if ((status = buildTrackLabel(ai)).length() == 0) {
                                    status = getString(R.string.listening_to, TrackLabels.getLabel(this, mCurrentTrackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, status);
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
                case ACTION_CACHE_AND_PLAY:
                    // add to cache and start playing
                    if (mPlaylist != null) {
                        AudioItem ai = mPlaylist.getItem(track_index);
                        if ((ai != null) && ai.isCacheable() && !ai.type.isLiveStream()) {
                            PendingIntent pendingIntent = buildAutoPlayIntent(ai, track_index);
                            if (pendingIntent != null) {
                                if (mAudioCacheService != null) {
                                    mAudioCacheService.download(ai.uri, false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra(FROM_URI_EXTRA, ai.uri);
                                    serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventKey();
                                getString(R.string.Audio604226_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604226");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Cacheable, non-live items are downloaded through the bound service or, when none
                // is bound, by starting the cache service with a download action.
                case ACTION_ADD_TO_CACHE:
                    if (mPlaylist != null) {
                        AudioItem ai = mPlaylist.getItem(track_index);
                        if ((ai != null) && ai.isCacheable() && !ai.type.isLiveStream()) {
                            if (mAudioCacheService == null) {
                                Intent serviceIntent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(FROM_URI_EXTRA, ai.uri);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                mAudioCacheService.downloadFile(ai.uri);
                            }
                        }
                    }
                    break;
                case ACTION_CANCEL_DOWNLOAD:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if ((mPlaylist != null) && (mAudioCacheService != null)) {
                        AudioItem ai = mPlaylist.getItem(track_index);
                        if (ai != null) {
                            mAudioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                case ACTION_PLAY:
                case ACTION_RESUME:
                    playTrack(track_index);
                    getEventKey();
                    getString(R.string.Audio604226_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604226");
                    break;
                case ACTION_PAUSE:
                    // Pause and stop apply only when the chosen row is the current track of the
                    // playlist the service is playing.
                    if ((mAudioService != null) && (mPlaylist != null)) {
                        if ((mPlaylist.matches(mAudioService.getPlaylist())) && mPlaylist.isCurrentIndex(track_index)) {
                            mAudioService.retryCount = 0;
                            mAudioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this, mAudioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case ACTION_STOP:
                    if ((mAudioService != null) && (mPlaylist != null)) {
                        if ((mPlaylist.matches(mAudioService.getPlaylist())) && mPlaylist.isCurrentIndex(track_index)) {
                            mAudioService.retryCount = 0;
                            mAudioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this, mAudioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                case ACTION_START_OVER:
                    // Start over seeks to 0 when the row is current on the service, and resets its
                    // stored progress to 0 whenever the cache service is bound.
                    if ((mAudioService != null) && (mPlaylist != null)) {
                        boolean changed = false;
                        if ((mPlaylist.matches(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(track_index))) {
                            mAudioService.retryCount = 0;
                            mAudioService.setAutoPlay(false);
                            mAudioService.seekTo(0);
                            if (mAudioCacheService != null) {
                                String url = mPlaylist.getUri(track_index);
                                mAudioCacheService.setProgress2(url, 0);
                            }
                            changed = true;
                        } else if (mAudioCacheService != null) {
                            String url = mPlaylist.getUri(track_index);
                            mAudioCacheService.setProgress2(url, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case ACTION_REMOVE_FROM_CACHE:
                    // Deletion goes through the bound cache service, or a DELETE intent started
                    // for the cache service when none is bound.
                    if (mPlaylist != null) {
                        AudioItem ai = mPlaylist.getItem(track_index);
                        if (ai != null) {
                            if (mAudioCacheService == null) {
                                Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(FROM_URI_EXTRA, ai.uri);
                                startService(serviceIntent);
                            } else {
                                String fileName = ai.uri;
                                mAudioCacheService.deleteFile(fileName);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23 (M); earlier versions grant the access with
        // the install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /*
        This method asks the user to let us change the ringtone, notification and
        alarm settings before allowing the user to move forward.
    */
    private void checkWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // The pending request is recorded so onActivityResult can resume it after the system
        // screen closes.
        mPendingRingtoneType = ringtoneType;
        mPendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // let the user choose whether we can change ringtone, notification, alarm settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        // Request code 50 is matched in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        mPendingRingtoneType = -1;
                        mPendingTrackIndex = -1;
                        break;
                }
            }
        };
        // Cancelling with back or an outside tap clears the pending request the same way as the
        // negative button.
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mPendingRingtoneType = -1;
                mPendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener);
        builder
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /*
        This method makes sure we hold the storage permission before setting
        the ringtone, notification or alarm sound.

        Params:
            ringtoneType    ringtone, notification, alarm
            trackIndex      the track to set as the ringtone|notification|alarm
     */
    private void checkStoragePermission(int ringtoneType, int trackIndex) {
        // Stored before any dialog so onRequestPermissionsResult can find the track when the
        // answer arrives.
        mPendingRingtoneType = ringtoneType;
        mPendingTrackIndex = trackIndex;
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
            // The system asks for a rationale when the user declined before, so an explanation
            // dialog comes first and requests on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // tell the user why we need it and ask for permission
                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending ringtone type, 1 to 3, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio604226.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mPendingRingtoneType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRingtoneType = -1;
                                mPendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        confirmListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mPendingRingtoneType = -1;
                                mPendingTrackIndex = -1;
                            }
                        });
            } else {
                // the answer arrives in onRequestPermissionsResult
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // we hold the permission so just do it
            switch (ringtoneType) {
                case ACTION_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ACTION_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ACTION_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            mPendingRingtoneType = -1;
            mPendingTrackIndex = -1;
        }
    }

    /*
        This method is called as the result of a permission request
        coming from checkStoragePermission.

        Params:
            requestCode         the ringtoneType we sent in
            permissions         the permissions requested, parallels grantResults
            grantResults        the permission results, parallels permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // Maps the request code back to a ringtone type and uses the track stored in
        // mPendingTrackIndex; denial or an empty result array sets nothing.
        switch (requestCode) {
            case ACTION_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case ACTION_NOTIFICATION_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ACTION_ALARM_SOUND: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
        }
        // The pending request is cleared on every path, including codes handled by the base class.
        mPendingRingtoneType = -1;
        mPendingTrackIndex = -1;
    }

    /**
     * Continues a pending ringtone request once the user returns from the
     * write settings screen.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a still-pending request continues to the
        // storage check only if access was granted; otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((mPendingRingtoneType != -1) && (mPendingTrackIndex != -1)) {
                        checkStoragePermission(mPendingRingtoneType, mPendingTrackIndex);
                    }
                } else {
                    mPendingRingtoneType = -1;
                    mPendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private int mAccentColor = -536870913;
    private int mSecondaryColor = -536870913;

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Checks in order: mounted storage, a playlist, a valid item, not a live stream, and phone
        // hardware for the ringtone type; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (mPlaylist != null) {
                AudioItem item = mPlaylist.isValidIndex(trackIndex) ? mPlaylist.getItem(trackIndex) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!(hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type; its outcome arrives as a broadcast to
                            // SetRingtoneReceiver.
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        }
                    } else {
                        String strType = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, strType),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String strType = getRingtoneTypeName(ringtoneType);
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, strType),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value
        // throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SEQUENTIAL shows the shuffle icon in the secondary color; SHUFFLE keeps the current
            // drawable and uses the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = mSecondaryColor;
                    break;
                case SHUFFLE:
                    color = mAccentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF uses the secondary color; ONE_TRACK swaps in the repeat-one icon, and ONE_TRACK
            // and ALL_TRACKS both end with the accent filter applied below.
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = mSecondaryColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = mAccentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = mAccentColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean isPlayingThisPlaylist() {
        // False without a service or playlist; otherwise Playlist.matches decides whether the
        // service's playlist is this one.
        if ((mAudioService != null) && (mPlaylist != null)) {
            Playlist service_playlist = mAudioService.getPlaylist();
            return mPlaylist.matches(service_playlist);
        }
        return false;
    }

    private void savePlaylist() {
        Intent intent = new Intent(SAVE_ACTION, null, this, Audio604226_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_FILE_NAME);
        // The manager reads the playlist from its static slot, so the slot is filled before the
        // service is started.
        Audio604226_PlaylistManager.setLoadedPlaylist(mPlaylist);
        startService(intent);
    }

    private void startRefreshAnimation() {
        // Without the menu item yet, the request is remembered and onCreateOptionsMenu starts it.
        if (mRefreshItem != null) {
            MenuItemCompat.expandActionView(mRefreshItem);
            mProgressWhenReady = false;
        } else {
            // start once the menu is created
            mProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (mRefreshItem != null) {
            // The deferred request is also cleared, so a later menu creation does not restart the
            // animation.
            MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mProgressWhenReady = false;
    }

    private void loadPlaylist(long max_cache_age) {
        Intent intent = new Intent(LOAD_ACTION, null, this, Audio604226_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, PLAYLIST_FILE_NAME);
        // The age limit in milliseconds goes to the manager unchanged.
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", max_cache_age);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (mRecyclerView != null) {
            // The adapter is created once; later calls only swap in the current playlist.
            if (mRecyclerView.getAdapter() == null) {
                mRecyclerView.setAdapter(
                        new PlaylistAdapter(
                                this,
                                this,
                                this,
                                mPlaylist,
                                R.layout.audio_list_row_audio604226));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);
                }
            }

            // restore first visible position
            restoreScrollPosition();

            // handle a pending auto-play request
            if ((mPlaylist != null) && (mAudioService != null)) {
                boolean hasCommand = false;
                // An auto-play request fires only while the service is stopped or preparing, or
                // while it is paused on another playlist. If the service is already playing this
                // playlist, the request is dropped. Either way it is cleared so it fires at most
                // once.
                if (mAutoPlayTrack >= 0) {
                    boolean hasPlaylist = mPlaylist.matches(mAudioService.getPlaylist());
                    if (mAudioService.isStopped() || mAudioService.isPreparing() || ((mAudioService.isPaused() && !hasPlaylist))) {
                        playTrack(mAutoPlayTrack);
                    }
                    mAutoPlayTrack = -1;
                    hasCommand = true;
                } else if (mAutoPlayPending) {
                    boolean hasPlaylist = mPlaylist.matches(mAudioService.getPlaylist());
                    if (mAudioService.isPreparing() || (mAudioService.isPaused() && !hasPlaylist)) {
                        playTrack(0);
                    }
                    hasCommand = true;
                }
                if (hasCommand) {
                    mAutoPlayPending = false;
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, then a space and the URL
     * when present; for example title "Blue", artist "Artist" and year "1999" give "Blue (Artist,
     * 1999)". An untitled item uses its URI, a null item an empty string, and the result goes into
     * the listening_to text.
     */
    private String buildTrackLabel(AudioItem ai) {
        String status = "";
        {
            if (ai != null) {
                if ((ai.title != null) && (ai.title.length() > 0)) {
                    status = ai.title;
                    String artist = ai.artist;
                    String album = ai.album;
                    String year = ai.year;
                    boolean hasArtist = (artist != null) && (artist.length() > 0);
                    boolean hasAlbum = (album != null) && (album.length() > 0);
                    boolean hasYear = (year != null) && (year.length() > 0);
                    if (hasArtist || hasAlbum || hasYear) {
                        status += " (";
                        if (hasArtist) {
                            status += artist;
                            if (hasAlbum) {
                                status += ", " + album;
                            }
                            if (hasYear) {
                                status += ", " + year;
                            }
                        } else if (hasAlbum) {
                            status += album;
                            if (hasYear) {
                                status += ", " + year;
                            }
                        } else if (hasYear) {
                            status += year;
                        }
                        status += ")";
                    }
                    if (ai.hasUrl()) {
                        if (status.length() > 0)
                            status += " ";
                        status += ai.uri;
                    }
                } else if ((ai.uri != null) && (ai.uri.length() > 0)) {
                    status = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /*
        Builds the intent that starts playback once the track is cached.
     */
    private PendingIntent buildAutoPlayIntent(AudioItem item, int trackIndex) {
        // Two request codes come from RequestCodes.next, one per PendingIntent, so the outer play
        // intent and the nested load intent are not treated as the same PendingIntent.
        int actionCode = RequestCodes.next();
        Playlist playlist = mPlaylist;
        String title = item.title;

        Intent autoPlayIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
        autoPlayIntent.putExtra(TRACK_INDEX_EXTRA, trackIndex);
        autoPlayIntent.putExtra(PLAYER_TYPE_EXTRA, 0);

        if (playlist != null) {
            autoPlayIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
        }
        autoPlayIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604226_PlaylistManager.getActionPrefix());

        if ((title != null) && !title.isEmpty()) {
            autoPlayIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
        }
        // The nested load intent lets the playlist be reloaded from the stored file before the
        // cached track is played.
        Intent loadIntent = Audio604226_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
        PendingIntent pi = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
        autoPlayIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", pi);
        pi = PendingIntent.getService(this, actionCode, autoPlayIntent, 0);
        return pi;
    }

    /**
     * Track info fields; the strings and scroll offset are saved in onSaveInstanceState and
     * restored in onCreate.
     */
    private View mTrackInfoView;
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    AudioItem mTrackInfoItem;
    TrackInfoTask mTrackInfoTask;

    private void showTrackInfo(AudioItem item, LoadResult status) {
        // populate the track info view
        if ((status != null) && (status != LoadResult.empty())) {
            String eol = System.getProperty("line.separator");
            mTrackInfoTitle = item.title + ((status.getSongTitle().length() > 0) ? (eol + eol + status.getSongTitle()) : "");
            mTrackInfoShoutcast = (getString((status.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)) +
                    eol +
                    getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + eol +
                    getString(R.string.metadata_peak_listeners, status.peakListeners) + eol +
                    getString(R.string.metadata_max_listeners, status.maxListeners) + eol +
                    getString(R.string.metadata_bitrate, status.bitrate);
        } else {
            mTrackInfoTitle = item.title;
            mTrackInfoShoutcast = "";
        }
        // Artist, album and year are blanked here, so onPrepareDialog hides those sections.
        mTrackInfoArtist = "";
        mTrackInfoAlbum = "";
        mTrackInfoYear = "";
        mTrackInfoDescription = item.description;
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
    }

    /** Drops a built info dialog, so that showDialog(2) builds it with the new fields. */
    void discardTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG_ID);
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        mTrackInfoScrollY = 0;
    }

    /**
     * The task references are dropped at once, while the dialog switch is posted to the
     * main-thread handler so it runs after the caller returns.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult status) {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is removed before the info fields are filled and
                            // the info dialog shown; the scroll resets so a new result opens at
                            // the top.
                            removeDialog(PROGRESS_DIALOG_ID);
                            showTrackInfo(item, status);
                            mTrackInfoScrollY = 0;
                            mShowingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                            isNewTrack(item.uri);
                        }
                    }
            );
        }
    }

    /**
     * True only for a non-null key different from mLastBadHtml; a null key gives false.
     */
    private boolean isNewTrack(String key) {
        if (key != null)
            if (!key.equals(mLastBadHtml))
                return true;
        return false;
    }

    /**
     * Compared in isNewTrack and kept across recreation; volatile because it may be read off the
     * main thread.
     */
    volatile String mLastBadHtml;

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (mShowingTrackInfo) {
                    if (mTrackInfoView != null) {
                        TextView tv_h = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                        if (tv_h != null) {
                            // An empty title shows the track_has_no_title text.
                            tv_h.setText(((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0)) ? mTrackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View heading = mTrackInfoView.findViewById(R.id.artist_heading);
                        View line = mTrackInfoView.findViewById(R.id.artist_line);
                        TextView tv = (TextView) mTrackInfoView.findViewById(R.id.artist_text);
                        // Each section's heading, line and text are shown together when its value
                        // is non-empty, and hidden together otherwise.
                        if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(mTrackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                        heading = mTrackInfoView.findViewById(R.id.album_heading);
                        line = mTrackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) mTrackInfoView.findViewById(R.id.album_text);
                        if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(mTrackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                        heading = mTrackInfoView.findViewById(R.id.year_heading);
                        line = mTrackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) mTrackInfoView.findViewById(R.id.year_text);
                        if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(mTrackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                        heading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                        line = mTrackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);
                        if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(mTrackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                        heading = mTrackInfoView.findViewById(R.id.description_heading);
                        line = mTrackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) mTrackInfoView.findViewById(R.id.description_text);
                        if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0)) {
                            if (heading != null)
                                heading.setVisibility(View.VISIBLE);
                            if (line != null)
                                line.setVisibility(View.VISIBLE);
                            if (tv != null) {
                                tv.setText(mTrackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // Scrolling is posted until after layout and happens only when a
                                // description is present, restoring the offset saved before
                                // recreation.
                                final ScrollView sv = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                                if (sv != null) {
                                    sv.post(
                                            new Runnable() {
                                                @Override
                                                public void run() { // wait until everything is laid out before scrolling
                                                    sv.scrollTo(0, mTrackInfoScrollY);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            if (heading != null) heading.setVisibility(View.GONE);
                            if (line != null) line.setVisibility(View.GONE);
                            if (tv != null) tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case PROGRESS_DIALOG_ID: {
                final AudioItem ai = mTrackInfoItem;
                if (ai != null) {
                    // Live streams are queried through StreamInfoTask unless isNewTrack is false
                    // for this URI, in which case an empty result is shown at once.
                    if (ai.type.isLiveStream()) {
                        // only ask the server again if the last request for this track didn't fail
                        if (isNewTrack(ai.uri)) {
                            mTrackInfoItem = ai;
                            StreamInfoTask.ResultListener liveListener = new Audio604226_TrackInfoResultListener(this, ai);
                            StreamInfoTask liveTask = new StreamInfoTask(liveListener);
                            mTrackInfoTask = liveTask;
                            liveTask.execute(new String[]{ai.uri});
                            return;
                        }
                        showTrackInfoDialog(ai, LoadResult.empty());
                        return;
                    }
                    mTrackInfoItem = ai;
                    TrackInfoListener listener = new Audio604226_TrackInfoLoadedListener(this, ai);
                    // Bundled assets are read from an asset file descriptor; any other item goes
                    // to RemoteInfoTask with its URI.
                    if (ai.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        mTrackInfoTask = assetTask;
                        try {
                            String filename = ai.uri;
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            // The asset path is folder/uri when the playlist has a folder, for
                            // example "audio" and "a.mp3" give "audio/a.mp3", and the bare uri
                            // otherwise.
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfoDialog(ai, LoadResult.empty());
                                            }
                                        }
                                );
                            }
                            return;
                        }
                    }
                    RemoteInfoTask urlTask = new RemoteInfoTask(listener);
                    mTrackInfoTask = urlTask;
                    urlTask.execute(new String[]{ai.uri});
                    return;
                }
                // Without an item, the progress dialog is removed and a toast explains it.
                if (mHandler != null) {
                    mHandler.post(
                            new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(PROGRESS_DIALOG_ID);
                                    Toast.makeText(Audio604226.this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                    );
                }
                break;
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case PROGRESS_DIALOG_ID: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup; the dialog is removed only
                // when a task was running.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (mTrackInfoTask != null) {
                            mTrackInfoTask.cancel(true);
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG_ID: {
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and scroll view.
                mTrackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(mTrackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear the flag so the dialog is not reopened
                                // after recreation.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType mPlayerType = PlayerType.STREAM;
}
