/*
 * Plays a Playlist as a foreground Android service built on MediaPlayer. It is driven by action
 * intents in onStartCommand and by bound screens calling its public methods. play() builds a fresh
 * MediaPlayer for each track and prepares it asynchronously; onPrepared, onCompletion and onError
 * then move the state on. Every state change goes through setState, which broadcasts it and
 * refreshes the notification. Playlists from loader threads arrive through the static
 * playlistListener and are posted to the main thread, where the service's own callbacks also run.
 * A play request for a playlist not loaded yet is parked in the pending fields until takePlaylist
 * sees that playlist.
 */
package net.mivorio.dev528355.app520497;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playlists the PlaylistManagers load and expand reach the running player through the two
 * static entry points below. They run on a manager's worker thread and hand the playlist on to
 * the {@link PlaylistListener} the running service registers (on the main thread); with no
 * service running they do nothing.
 *
 * The running service plays its playlist with MediaPlayer: assets from their file descriptor,
 * remote files from their downloaded copy when the audio cache holds one, else (like live
 * streams) from their URL. The screens bind it (ServiceBinder) and start it with the action
 * intents of {@link #getPlayAction()} and its siblings; it reports through local broadcasts
 * (STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR) and shows a
 * now-playing notification whose actions are the same intents.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** Implemented by the running service: take a new copy of a playlist it may be playing. */
    interface PlaylistListener {
        /**
         * Both methods run on the main thread, because the static entry points below post them
         * there.
         */
        void onPlaylistLoaded(Playlist playlist);

        void onPlaylistExpanded(Playlist playlist);
    }

    /** Set by the running service (onCreate) and cleared when it goes (onDestroy). */
    static volatile PlaylistListener playlistListener;

    /**
     * Reads the volatile field once into a local, so the posted Runnable calls the listener
     * registered at post time even if onDestroy clears the field meanwhile; the same Playlist
     * object is passed on.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final PlaylistListener listener = playlistListener;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlaylistLoaded(playlist);
                }
            });
    }

    /**
     * Same hand-off as onPlaylistLoaded; ownListener routes both callbacks to takePlaylist, so the
     * service treats them alike.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final PlaylistListener listener = playlistListener;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onPlaylistExpanded(playlist);
                }
            });
    }

    /**
     * Preparing lasts from play() until onPrepared. setState broadcasts name() of these constants,
     * so renaming one changes what receivers get in EXTRA_STATE.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The PlaybackState constants under the name some screens use. */
    public static final class State {
        /**
         * These are the same enum objects, so State.Playing == PlaybackState.Playing holds and
         * either may be compared with getState().
         */
        public static final PlaybackState Preparing = PlaybackState.Preparing, Playing = PlaybackState.Playing,
                Paused = PlaybackState.Paused, Stopped = PlaybackState.Stopped;

        /**
         * Turns an EXTRA_STATE value back into its constant; like Enum.valueOf it throws
         * IllegalArgumentException for an unknown name.
         */
        public static PlaybackState valueOf(String name) {
            return PlaybackState.valueOf(name);
        }
    }

    /**
     * Every action, broadcast and extra name below starts with this package prefix, which keeps
     * them apart from other apps' intent strings.
     */
    private static final String PREFIX = "net.mivorio.dev528355.app520497.";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Used both in PLAY intents, where -1 or a missing extra means the playlist's current track,
     * and in TRACK_CHANGED broadcasts for the track that started.
     */
    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Carries PlayerType.ordinal(), so reordering PlayerType changes the number receivers see.
     */
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * A PendingIntent that handlePlay sends to have the PLAYLIST_ID playlist loaded; the loaded
     * playlist is expected back through the static entry points.
     */
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    /**
     * Position in ms, as passed to seekTo.
     */
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** Set on the screen intent of the notification. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * The channel is created in onCreate only on Android O and later, but the notification builder
     * names it on every version.
     */
    static final String CHANNEL_ID = "audio_service";
    /** How often a remote track or stream that fails is opened again before the error is reported. */
    static final int MAX_RETRIES = 2;
    /** The audio cache file the screens keep their downloads in. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** Retries used on the current track; the screens reset it when they start a track. */
    public int retryCount;

    /**
     * Bound screens reach this service instance through the binder, which is constructed with it.
     */
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    /**
     * Kept in a field so onDestroy can tell whether the static listener is still this service's
     * before clearing it.
     */
    private final PlaylistListener ownListener = new PlaylistListener() {
        @Override
        public void onPlaylistLoaded(Playlist playlist) {
            takePlaylist(playlist);
        }

        @Override
        public void onPlaylistExpanded(Playlist playlist) {
            takePlaylist(playlist);
        }
    };
    private LocalBroadcastManager broadcasts;
    private NotificationManager notificationManager;
    /**
     * Reread from PodcastPreferences in onCreate; it is only sent out with each STATE_CHANGED
     * broadcast.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    /** The track the player holds (null when stopped); the playlist's index may have moved on. */
    private AudioItem currentItem;
    /**
     * Set by play for each track: false for assets and cached files, true when the remote URL
     * itself is opened.
     */
    private boolean streaming;
    /** A pause that came while the track was preparing: it stays paused once prepared. */
    private boolean pauseWhenPrepared;
    /** A play request waiting for its playlist (PLAYLIST_LOAD_INTENT): played when the playlist arrives. */
    private boolean autoPlay;
    /**
     * The pending fields hold a PLAY request until takePlaylist sees a playlist with this id;
     * pendingIndex -1 means the loaded playlist's current track, and pendingTitle (may be null)
     * picks a track by title.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private String pendingTitle;

    /**
     * Registering ownListener replaces any listener set before, so the newest service instance
     * receives the playlists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; IMPORTANCE_LOW shows the notification without a
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        playerType = PodcastPreferences.getPlayerType(this);
        playlistListener = ownListener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
     * restarting the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action))
            handlePlay(intent);
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action)) {
            // stop releases the player and removes the notification before stopSelf ends the
            // started service; a bound screen still keeps the service alive until it unbinds.
            stop();
            stopSelf();
        } else if (ACTION_NEXT.equals(action))
            next();
        else if (ACTION_PREVIOUS.equals(action))
            previous();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clears the static field only while it holds this service's listener, so a newer
        // instance's registration stays in place.
        if (playlistListener == ownListener)
            playlistListener = null;
        releasePlayer();
        // stopForeground(true) also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * PLAY: a track of another playlist (PLAYLIST_ID) with a PLAYLIST_LOAD_INTENT waits for that
     * playlist to be loaded; the paused track resumes; the track playing or preparing goes on
     * (undoing a pause made while preparing);
     * else the TRACK_INDEX track (by default the playlist's current one) starts.
     */
    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Only a request naming another playlist and carrying a way to load it waits; one naming
        // the playlist already held falls through and plays from it.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            autoPlay = true;
            try {
                // The playlist comes back later through takePlaylist, which plays it only while
                // autoPlay is still true; a cancelled PendingIntent will deliver nothing, so the
                // wait is dropped.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoPlay = false;
            }
            return;
        }
        if (playlist == null)
            return;
        // Example: the notification's PLAY intent has no TRACK_INDEX, so index is -1 and the
        // playlist's current track is used.
        if (index == -1)
            index = playlist.getCurrentIndex();
        AudioItem item = playlist.getItem(index);
        // For the track already held, resume only restarts a paused player and clears
        // pauseWhenPrepared; any other track is opened from scratch by play.
        if (item != null && item.matches(currentItem) && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            resume();
        } else
            play(index);
    }

    /** A playlist from a PlaylistManager: the one a play request waits for, or a new copy of the one playing. */
    private void takePlaylist(Playlist loaded) {
        if (loaded == null)
            return;
        // Only the playlist a PLAY request waits for starts playback, and the request is used up
        // here whichever track is found.
        if (autoPlay && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            autoPlay = false;
            playlist = loaded;
            int index = pendingIndex != -1 ? pendingIndex : loaded.getCurrentIndex();
            AudioItem item = loaded.getItem(index);
            // When the index does not hold the requested title, the title wins: the loop keeps the
            // last matching track, e.g. pendingIndex 2 with the title at 0 plays 0. With no match
            // the index stays, and play stops if it is out of range.
            if (pendingTitle != null && (item == null || !pendingTitle.equals(item.title)))
                for (int i = 0; i < loaded.size(); i++)
                    if (pendingTitle.equals(loaded.getItem(i).title))
                        index = i;
            play(index);
        } else if (playlist != null && playlist != loaded && playlist.isSameAs(loaded)) {
            if (currentItem != null)
                loaded.setCurrentIndex(loaded.indexOf(currentItem));
            playlist = loaded;
        }
    }

    /** Starts a track of the playlist (stops when there is no such track). */
    void play(int index) {
        // An invalid index, such as one past the end after the playlist advances, ends playback
        // instead of opening a track.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        // Releasing first stops the old player; the mp != player checks in the callbacks ignore
        // anything still queued from it.
        releasePlayer();
        currentItem = item;
        // A pause made while the previous track was preparing does not carry over to this one.
        pauseWhenPrepared = false;
        player = new MediaPlayer();
        // The partial wake lock keeps the CPU running while the screen is off; it needs the
        // WAKE_LOCK permission.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Assets are looked up under the playlist's folder, e.g. folder "music" with uri
                // "a.mp3" opens "music/a.mp3"; a null or empty folder opens the uri directly.
                AssetFileDescriptor afd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
                // Offset and length select the asset's bytes inside the APK's file descriptor; the
                // descriptor is closed once setDataSource has returned.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String local = getDownloadedPath(item);
                // A cached copy is opened as a local path; without one the remote uri is opened
                // and counted as streaming.
                streaming = local == null;
                player.setDataSource(streaming ? item.uri : local);
            }
        } catch (IOException | RuntimeException e) {
            fail(item);
            return;
        }
        // State, TRACK_CHANGED, the now-playing text and the notification go out before
        // prepareAsync, so screens show the new track while it loads, and startForeground keeps
        // the service running in the background.
        setState(PlaybackState.Preparing);
        Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
        changed.putExtra(EXTRA_TRACK_INDEX, index);
        broadcasts.sendBroadcast(changed);
        broadcasts.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        startForeground(R.id.audio_service_notification, buildNotification());
        player.prepareAsync();
    }

    /** The downloaded copy of a remote file in the audio cache, or null (live streams are never cached). */
    static String getDownloadedPath(AudioItem item) {
        // Needs a cache registered under CACHE_FILE whose entry is ready; the isFile check covers
        // an entry whose file has gone from disk.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(CACHE_FILE);
        if (item.type.isLiveStream() || cache == null || !cache.isReady(item.uri))
            return null;
        String path = cache.getPath(item.uri);
        return new File(path).isFile() ? path : null;
    }

    /**
     * When a pause came during preparation, the track stays prepared but paused, and
     * stopForeground(false) leaves the foreground state while keeping the notification.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores a player that play has already replaced.
        if (mp != player)
            return;
        if (pauseWhenPrepared) {
            pauseWhenPrepared = false;
            setState(PlaybackState.Paused);
            stopForeground(false);
            notificationManager.notify(R.id.audio_service_notification, buildNotification());
            return;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** The end of a track moves on by the repeat mode: the same track, the next, or stop after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null)
            return;
        // Playlist.next sets the current index by the repeat mode; play then stops when that index
        // is not valid.
        playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
        play(playlist.getCurrentIndex());
    }

    /** A remote track or stream is opened again up to MAX_RETRIES times, then the error is reported. */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp != player)
            return true;
        // Assets never retry. A retry reopens the same track through play, which leaves retryCount
        // as it is, e.g. MAX_RETRIES 2 allows three openings in all before fail.
        if (!currentItem.isAsset() && retryCount < MAX_RETRIES && playlist != null) {
            retryCount++;
            play(playlist.indexOf(currentItem));
        } else
            fail(currentItem);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion as
        // well.
        return true;
    }

    private void fail(AudioItem item) {
        // Falls back to the uri like getNowPlayingText, so the error message names the track even
        // when it has no title.
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        stop();
        broadcasts.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_unable_to_play, title)));
    }

    /**
     * A pause while preparing is remembered for onPrepared; only a playing track pauses at once,
     * and in any other state nothing more happens.
     */
    public void pause() {
        if (state == PlaybackState.Preparing)
            pauseWhenPrepared = true;
        if (state != PlaybackState.Playing)
            return;
        player.pause();
        setState(PlaybackState.Paused);
        // stopForeground(false) keeps the notification but drops foreground status while paused;
        // notify then redraws it with the play action.
        stopForeground(false);
        notificationManager.notify(R.id.audio_service_notification, buildNotification());
    }

    /**
     * Only a paused player starts again; while preparing, this call just cancels a pending pause.
     */
    void resume() {
        pauseWhenPrepared = false;
        if (state != PlaybackState.Paused)
            return;
        player.start();
        setState(PlaybackState.Playing);
        startForeground(R.id.audio_service_notification, buildNotification());
    }

    /**
     * Callable in any state: it releases the player and clears the notification, and STATE_CHANGED
     * goes out only when the state really changes.
     */
    public void stop() {
        releasePlayer();
        currentItem = null;
        streaming = false;
        stopForeground(true);
        notificationManager.cancel(R.id.audio_service_notification);
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    /** The next track in play order; past the last one, repeat off stops. */
    public void next() {
        if (playlist == null)
            return;
        // Whatever index Playlist.next settles on is started anew through play, so even the same
        // track starts from its beginning.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        play(playlist.getCurrentIndex());
    }

    public void previous() {
        if (playlist == null)
            return;
        // As with next, the resulting track is reopened by play and starts from the beginning.
        playlist.previous();
        play(playlist.getCurrentIndex());
    }

    /**
     * Ignored unless a track is prepared; the position in ms then goes out in POSITION_CHANGED.
     */
    public void seekTo(int position) {
        if (!isPrepared())
            return;
        player.seekTo(position);
        broadcasts.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
    }

    /**
     * Nulling the field makes callbacks from the released player fail the mp != player checks.
     */
    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * STATE_CHANGED carries the state's name and the player type ordinal; Playing also refreshes
     * the notification so its button shows pause.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType.ordinal());
        broadcasts.sendBroadcast(intent);
        if (newState == PlaybackState.Playing)
            notificationManager.notify(R.id.audio_service_notification, buildNotification());
    }

    /** The now-playing notification: the track, the playlist, and previous, play or pause, next and stop. */
    private Notification buildNotification() {
        // Preparing counts as playing, so the notification stays ongoing and offers pause while a
        // track loads.
        boolean playing = state == PlaybackState.Playing || state == PlaybackState.Preparing;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null && playlist.title != null ? playlist.title : getString(R.string.app_name))
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_action_previous), actionIntent(ACTION_PREVIOUS));
        if (playing)
            builder.addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_action_pause), actionIntent(ACTION_PAUSE));
        else
            builder.addAction(android.R.drawable.ic_media_play, getString(R.string.audio_action_play), actionIntent(ACTION_PLAY));
        builder.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_action_next), actionIntent(ACTION_NEXT))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), actionIntent(ACTION_STOP));
        // Tapping the notification opens the screen whose class name the playlist holds in name;
        // SINGLE_TOP reuses that screen when it is already on top.
        if (playlist != null && playlist.name != null) {
            Intent screen = new Intent().setClassName(this, playlist.name).putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // With request code 0 and FLAG_UPDATE_CURRENT, each new notification replaces the
            // extras of the same PendingIntent.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, immutable(PendingIntent.FLAG_UPDATE_CURRENT)));
        }
        return builder.build();
    }

    private PendingIntent actionIntent(String action) {
        // All actions share request code 0, but their different action strings keep the
        // PendingIntents apart.
        return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class), immutable(0));
    }

    /**
     * FLAG_IMMUTABLE exists only from API 23, so older versions get the flags unchanged.
     */
    private static int immutable(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }

    /**
     * Swaps the playlist without touching the player: the held track keeps playing, and next or
     * previous then move through the new playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track the player holds, null when stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track playing (its uri when it has none), or the no_track text. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return getString(R.string.no_track);
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** Whether the player holds a prepared track (playing or paused). */
    public boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the track comes over the network (a stream, or a remote file not downloaded). */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    /** Duration of the prepared track in ms, -1 when none is prepared. */
    public int getDuration() {
        // MediaPlayer only reports a meaningful duration and position once prepared, hence the
        // isPrepared guard here and in getPosition.
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Playback position in ms, -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults OFF and SEQUENTIAL are reported, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether a play request still waiting for its playlist may start it when it arrives. */
    public void setAutoPlay(boolean autoPlay) {
        // false makes takePlaylist ignore the awaited playlist when it arrives; the pending fields
        // stay as they are.
        this.autoPlay = autoPlay;
    }

    /**
     * These getters give screens the action strings to build start intents for this service, the
     * same ones the notification buttons send.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    // The names many screens use for the members above.
    public PlaybackState getPlaybackState() { return getState(); }
    public int getCurrentPosition() { return getPosition(); }
    public boolean hasTrack() { return isPrepared(); }
    public String getTrackTitle() { return getNowPlayingText(); }
    public String getTitle() { return getNowPlayingText(); }
    public String getCurrentTitle() { return getNowPlayingText(); }
    public boolean isIdle() { return isStopped(); }
    public String getPrevAction() { return getPreviousAction(); }
    /**
     * Both aliases only set autoPlay; neither starts or resumes anything by itself.
     */
    public void setAutoResume(boolean autoResume) { setAutoPlay(autoResume); }
    public void setAutoStart(boolean autoStart) { setAutoPlay(autoStart); }
}
