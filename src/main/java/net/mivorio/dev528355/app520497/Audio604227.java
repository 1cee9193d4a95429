/*
 * Shows a playlist of audio tracks and drives playback through a bound AudioService, while a bound
 * AudioCacheService tracks downloads and per-track cache states. The playlist is built from
 * resource arrays or loaded and expanded by Audio604227_PlaylistManager, whose broadcasts swap in
 * the new list and hand it to the service. Service broadcasts move the seek bar, times, title and
 * play and pause buttons, but only while the service holds a list matching this one. Context menu
 * entries open the two-step track info dialogs, set sounds after permission checks, share, and
 * manage downloads. Shuffle and repeat modes persist in shared preferences.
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

public class Audio604227 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean firstRun = true;
    /**
     * Shared by every instance. shouldShowAds asks it about this activity with the key "none".
     */
    private static MivorioActivity.AdPolicy featureCheck = new MivorioActivity.AdPolicy();

    /**
     * Background color last applied by applyColors to the music controls. It is set only when
     * applyColors receives a value other than -1.
     */
    private int controlsColor;
    /**
     * True when the track resource arrays describe a playlist that must be expanded through the
     * playlist manager rather than built in place. It is saved in the bundle and gates the save in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Text last passed to setTrackTitle. Several handlers compare it with the no_track string to
     * decide whether the shown title may be replaced or blanked, and it is saved in the bundle so
     * a recreated screen shows the same title.
     */
    private String statusText;
    private int lastRotation = -1;
    /**
     * True from onServiceConnected until a disconnect or the unbind in onStop. Together with
     * bindRequested, it keeps onStart and playTrack from binding again while a bind is live or
     * pending.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called, so a pending bind is not requested twice.
     */
    private boolean bindRequested = false;
    /**
     * Set in onStart as soon as the bind is requested and again on connection, so onStop unbinds
     * even if the connection never arrived. A disconnect clears it, after which the next onStart
     * binds again.
     */
    private boolean cacheBound;
    /**
     * Phase of the blink cycle. The next blinker tick shows the current time when this is true and
     * hides it when false, then flips the flag.
     */
    private boolean blinkVisible = false;
    private Playlist playlist;
    /**
     * Request to start track 0 once both playlist and service are available. onServiceConnected
     * and refreshPlaylistView consume it, and onCreate resets it.
     */
    private boolean autoStartPending;
    /**
     * Service instance taken from the binder on connection. It stays set after a disconnect and is
     * dropped only in onDestroy, so most code checks this field rather than serviceBound.
     */
    private AudioService audioService;
    private Toast toast = null;
    /**
     * Tint for enabled controls and for the on state of shuffle and repeat. It starts at the same
     * value as inactiveColor and is replaced by applyThemeColor.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the off state of shuffle and repeat. applyThemeColor derives it from activeColor
     * and the toolbar theme's secondary text color.
     */
    private int inactiveColor = -536870913;
    /**
     * Obtained in onCreate. All three receivers are registered in onStart and unregistered in
     * onStop through this local manager, so only in-app broadcasts reach them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Feature switches that decide which entries the context menu and options menu offer. The
     * context item handler checks them again before acting, so an entry cannot run while its
     * switch is off.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 for none. Whichever of
     * onServiceConnected and refreshPlaylistView first sees both playlist and service tries it
     * once and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and
     * saved in the bundle, so the menu looks the same after recreation.
     */
    private boolean refreshActionNeeded;
    private boolean progressWhenReady;
    private MenuItem refreshItem;
    /**
     * Cache sync pass started on each cache service connection. onStop cancels it so its loop
     * stops between tracks.
     */
    private CacheSyncTask cacheTask;
    /**
     * Cache service taken from the binder on connection. While it is null, download and delete
     * requests are sent as intents that start AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Used by saveScrollPosition and restoreScrollPosition to store and return to the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Views found by lookup on first use. seekBar and trackTitleView are reset to null in onStop
     * and looked up again when needed, while the buttons keep their first lookup.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Passed to TrackLabels.getLabel to build the share text when no track text is available.
     */
    int lastIndex = -1;

    // Request code for the system write-settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 means no pending request. Otherwise this holds the sound type 1 to 3, the same as the
     * context menu group.
     */
    private int    pendingPermissionRequest = -1;
    /**
     * Track position paired with pendingPermissionRequest. Both are set together and reset to -1
     * together.
     */
    private int    pendingTrackIndex = -1;

    // Track info stuff
    int     trackInfoScrollY;
    /**
     * Values shown by dialog 2. Every path that opens the dialog fills all six first.
     * onPrepareDialog hides the section of any that are null or empty, except the title, which
     * falls back to the no-title string.
     */
    String  infoTitle;
    String	infoAlbum;
    String	infoArtist;
    String	infoYear;
    String  infoShoutcast;
    String	infoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), cleared when a lookup
     * finishes or is cancelled, and saved in the bundle. A restored non-null value makes onCreate
     * load the playlist with a zero age limit.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running lookup, kept so that cancelling the progress dialog or destroying the activity can
     * cancel it. It is set for each new lookup and cleared when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content view of dialog 2, inflated each time onCreateDialog builds that dialog.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll offset.
     */
    private View    trackInfoView;
    /**
     * URL compared by hasNewHtml. A live stream whose URL equals it skips the stream lookup.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is meant to be open, and cleared by its OK button or by
     * cancelling. It is saved as ShowingTrackInfo, gates the filling in onPrepareDialog, and makes
     * onCreate reload the playlist with a zero age limit.
     */
    boolean infoDialogRequested;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Null while unregistered. onStart creates and registers each receiver only when its field is
     * null, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver  setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Connection for AudioService. On connect it refreshes the controls and reconciles the local
     * and service playlists. Only then does it run any pending auto play, which needs both
     * playlists settled first.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is reached through the reference held by its binder. The checks that
            // follow allow for this being null.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            // Runs before the playlists are reconciled below, so it reflects the list the service
            // held at bind time. playTrack refreshes the controls again if it starts a track.
            updatePlaybackUi();

            // A paused service on this playlist makes the current time blink at once, the same as
            // a Paused broadcast would.
            if(audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinker != null) {
                    blinker.start();
                }
            }

            // We may have just bound and been told to autoplay - sync up our Playlist with the Service Playlist
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist. A non-empty service holding the same list
                // is adopted instead, so both sides share one object and the adapter shows the
                // service's copy with its current index. A service on any other list is left
                // alone.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 and auto advance off go with each handover of a playlist to the
                    // service in this class.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.matches(servicePlaylist)) {
                    // Take over the service playlist
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Now check autoPlay intents
                if(autoPlayTrack >= 0) {
                    // The pending track overrides the service only when it is stopped, preparing,
                    // or paused on another playlist. A track already playing, or paused on this
                    // list, keeps going. The request is consumed either way.
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if(autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }

            // Make sure the shuffle/repeat indicators are in the proper states
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy, so code
            // guarded only by audioService != null can still reach it after a disconnect.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it selects the shared cache file, folds this
     * activity's own cache file into it, and starts a CacheSyncTask so that row states match
     * storage.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            // The current cache file is set before the per-activity file is merged in, so the
            // merge has a target.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604227_cache.dat");
            // A fresh task is started on every connection. onStop cancels the current one and
            // drops it.
            cacheTask = new CacheSyncTask();
            cacheTask.audio = Audio604227.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The monitor belongs to the connection and is dropped with it.
        }
    };

    /**
     * Created on the main thread with the activity, so runnables posted from lookup callbacks
     * update dialogs and fields on that thread.
     */
    private final Handler handler = new Handler();

    // Blinks a TextView
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time label between visible and invisible. Ticks before
            // the label is looked up do nothing, and stopBlinking leaves it visible.
            if(currentTimeView != null) {
                if(blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service is playing, so it stops on pause or
     * stop without being removed.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returns quietly when the service or the seek bar is gone, which also ends the loop.
            if(audioService == null) {
                return;
            }
            if(seekBar == null) {
                return;
            }

            // A position of -1 means none is known. The label then shows 0:00 instead of a
            // formatted time.
            int pos = audioService.getPosition();
            if(pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            // Posted on the seek bar view. Once onStop clears the field, the next tick returns
            // early and the loop ends.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * The refresh item exists only after onCreateOptionsMenu. Until then progressWhenReady defers
     * the animation, and that method starts it.
     */
    private void startRefreshProgress() {
        // Animate the refresh icon
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a menu created later does not begin animating. Without a
     * menu item only that flag changes.
     */
    private void stopRefreshProgress() {
        // Stop animating refresh icon
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call, because onStop clears it. If the service is missing
     * or playing another list, everything resets to idle. The title is replaced only when nothing
     * or the placeholder is shown.
     */
    private void updatePlaybackUi() {
        // These are for the current track, so make sure it's in fact the current track
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null) {
            return;
        }
        // With no service, or with the service on another playlist, every control goes idle and
        // the list is repainted so no row keeps a playing state. The seek bar stays disabled until
        // this playlist is active.
        if(audioService == null || !isCurrentPlaylistActive()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        int pos, time;
        // Duration and position are read only once the service has prepared the track. Before that
        // the bar returns to 0 and the time labels keep their text.
        if(audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getTrackTitle();
                setTrackTitle(title);
            }

            pos = audioService.getPosition();
            if(pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            time = audioService.getDuration();
            if(time != -1) {
                setTotalTime(TimeFormatter.format(time));
            } else {
                setTotalTime("0:00");
            }

            // Starts the once-a-second progress loop while playing. The loop ends by itself when a
            // tick finds the service no longer playing.
            if(audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Not prepared
            seekBar.setProgress(0);
        }

        // The listener is set on every call. Dragging seeks only when this playlist is active, but
        // the time label follows the thumb either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {}

            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    if (audioService != null) {
                        if (isCurrentPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        // Show new time
                        setCurrentTime(TimeFormatter.format(progress));
                    }
                }
            }
        });

        // Synchronizes the play and pause buttons with the state
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * statusText keeps the shown title for onSaveInstanceState. The view is looked up lazily.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the label up on first use. The text is dropped if the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as setCurrentTime, for the total time label.
     */
    private void setTotalTime(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Acts only once the current time label has been looked up. Setting it VISIBLE undoes a tick
     * that left it hidden.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);    // turn time back on
        }
    }

    /**
     * The playlist cursor moves first so the service starts at the chosen index. Nothing plays
     * unless the adapter yields an item at that position and the service is already connected. If
     * it is started but not bound, a bind is requested.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            audioItem = adapter.getItem(position);
        }

        // When the adapter cannot resolve the position, only the moved playlist cursor remains and
        // nothing is sent to the service.
        if(audioItem != null) {
            // Set audio Service Playlist and play track at index
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                // The play action and the service class come from the bound instance. The index
                // extra tells it which track of the handed-over playlist to start.
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                startService(playIntent);
                // The title view is looked up again on the next update.
                trackTitleView = null;
                // If the connection is not live, binding again leads to onServiceConnected, which
                // refreshes the controls. Otherwise they are refreshed right away.
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Change Button states
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Builds the share text. With no title, the URL alone is used with no parentheses. Otherwise
     * present details are added in the order artist, album, year. For example, title "Intro",
     * artist "Band" and album "Live" give "Intro (Band, Live)", followed by a space and the URL
     * when the item has one.
     */
    private String getNowPlayingText(AudioItem item) {
        String title = "";
        if(item != null) {
            title = item.title;
            boolean haveTitle = title != null && title.length() > 0;
            if(!haveTitle) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                } else {
                    title = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Example: title "Intro" with only the year "1999" gives "Intro (1999)". With
                // album "Live" and year "1999" but no artist, it gives "Intro (Live, 1999)".
                if(haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if(haveArtist) {
                        title += artist;
                        if(haveAlbum) {
                            title += ", " + album;
                        }
                        if(haveYear) {
                            title += ", " + year;
                        }
                    } else if(haveAlbum) {
                        title += album;
                        if(haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        if(haveYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }

                // hasUrl decides the suffix. Its separating space is added only when some text
                // comes before it.
                if(item.hasUrl()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // The built text is passed into the listening_to string, so the result is that template
        // filled with the title.
        return getString(R.string.listening_to, title);
    }

    // Checks that a cached file is still present on storage
    private boolean isCachedFilePresent(String localPath) {
        // The stored file name is turned into a full path by the cache service before the
        // existence check. Without the service, or with a null or empty name, the file counts as
        // missing.
        return audioCacheService != null && localPath != null && localPath.length() > 0
                && new File(audioCacheService.getLocalPath(localPath)).exists();
    }

    /**
     * Background pass that brings each playlist track's cache state in line with what is on
     * storage and what the service is playing. The caller must set audio before execute. The
     * result is a Boolean that is true when any state changed. onPostExecute repaints the list
     * only for true, and only if the task was not cancelled. Cancellation is checked before each
     * track, so cancel(true) in onStop ends the loop at the next item.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set by the caller before execute. doInBackground reads its playlist and
         * both services from the background thread.
         */
        Audio604227 audio;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Read once at the start. A playlist swapped during the pass is seen only by the next
            // pass.
            Playlist currentPlaylist = audio.playlist;
            boolean dirty = false;
            if(currentPlaylist == null || audio.audioCacheService == null) {
                return dirty;
            }

            // Both settings are read once per pass, so a change made during the pass applies next
            // time.
            boolean autoCacheEnabled = CacheSettings.isEnabled();
            boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

            int count;
            AudioService player = audio.audioService;
            if(player != null) {
                // Worked out once per pass. isPlaying below can be true only for the track the
                // service is on, and only when that track is in this same playlist.
                boolean samePlaylist = currentPlaylist.matches(player.getPlaylist());
                // When the service is on another playlist, the empty item stands in for the
                // playing item so that isSameTrack matches no track here.
                AudioItem playingItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                count = currentPlaylist.size();
                for (int i = 0; i < count; i++) {
                    if(isCancelled()) {
                        return dirty;
                    }
                    AudioItem track = currentPlaylist.getItem(i);
                    if(track != null) {
                        String url = track.uri;
                        boolean isPlaying = track.matches(playingItem);
                        // Only tracks the cache service reports as downloaded have their entry
                        // inspected. Other tracks go straight to the live state check below.
                        if (audio.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                            // A pinned entry stays pinned only while auto caching is on and its
                            // local file still exists. Otherwise the pin is removed.
                            if(cacheItem.downloaded) {
                                // Unpin when the cached file is gone
                                if(!(autoCacheEnabled && audio.isCachedFilePresent(cacheItem.fileName))) {
                                    audio.audioCacheService.setDownloaded(url, false);   // removes pin
                                    dirty = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(autoCacheEnabled && audio.isCachedFilePresent(cacheItem.fileName)) {
                                    audio.audioCacheService.setDownloaded(url, true);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                            // Is it downloading? Or waiting to download?
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are re-queued only when auto download is on, and only
                            // for remote tracks that are not live streams.
                            if(autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if(track.isCacheable() && !track.type.isLiveStream()) {
                                    audio.audioCacheService.queueDownload(track.uri);
                                }
                            } else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if(!(samePlaylist && isPlaying)) {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }
                        // The track the service is on gets STREAMING, PLAYING or PAUSED from the
                        // live service state. This happens even if it was not downloaded.
                        if(samePlaylist && isPlaying) {
                            if(player.isPlaying()) {
                                if(player.isStreaming()) {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                dirty = true;
                            } else if(player.isPaused()) {
                                audio.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }
                }
            } else {
                // Without a service only the pin and DOWNLOADED checks run. Queue, play and pause
                // states are left as they are.
                count = currentPlaylist.size();
                for (int i = 0; i < count; i++) {
                    if(isCancelled()) {
                        return dirty;
                    }
                    AudioItem track = currentPlaylist.getItem(i);
                    if(track != null) {
                        String url = track.uri;
                        if (audio.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = audio.audioCacheService.getCacheItem(url);
                            if(cacheItem.downloaded) {
                                // Unpin when the cached file is gone
                                if(!(autoCacheEnabled && audio.isCachedFilePresent(cacheItem.fileName))) {
                                    audio.audioCacheService.setDownloaded(url, false);   // removes pin
                                    dirty = true;
                                }
                            } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if(autoCacheEnabled && audio.isCachedFilePresent(cacheItem.fileName)) {
                                    audio.audioCacheService.setDownloaded(url, true);
                                } else {
                                    audio.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                dirty = true;
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The background result is a boxed Boolean. Unboxing it below needs doInBackground to
            // return one on every path, which it does.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed) {
                if(audio.recyclerView != null) {
                    RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are dropped unless the service is playing this activity's playlist. Any other
     * playlist's events would otherwise overwrite this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events from AudioService not associated with our Playlist
            if(!isCurrentPlaylistActive()) {
                return;
            }

            // Only state changes repaint the list. Position, text and error broadcasts touch just
            // the controls.
            if("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name. valueOf throws on a
                // missing or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch(state) {
                    case Preparing:
                        // A preparing track shows its title and the pause button at once, and the
                        // time resets to 0:00 until playback reports progress.
                        if(audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // seekBar may be null here, for example when nothing has refreshed the
                        // controls since onStop cleared it, so it is looked up before use.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A title set by this screen is blanked on stop, but the no-track
                        // placeholder is left in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh picks up the duration and position and restarts the progress
                    // loop, then the buttons are set for playing.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the bar where it is and starts the time label blinking until
                    // the next state change stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows show per-track state, so the list is repainted after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are ignored until the seek bar has been found.
                if(seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    // Show new time
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");

                String text;
                // An empty text shows the placeholder. When the service is stopped, a real title
                // is replaced by blank text.
                if(title == null || title.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    text = title;
                    // If audioService is stopped don't show the text
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // The error text replaces the title and becomes statusText. A missing message
                // leaves the title as it is.
                String msg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Handles replies from Audio604227_PlaylistManager. A loaded or expanded playlist replaces the
     * local one and is handed to the service. A failed load starts an expansion, and an expansion
     * error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced below, so it compares the
                // service against the playlist that was showing until now. Moving it after the
                // assignment would compare against the newly loaded list instead.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Repeat and shuffle are read before the swap so the loaded list takes the modes
                // currently in effect, not whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // A null reply from the manager leaves the current playlist and controls
                // unchanged.
                Playlist loadedPlaylist = Audio604227_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    // Only copy over the repeat and shuffle mode
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //  Transfer playlist to audio service
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Restore repeat and shuffle indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist in case we get killed off
                    savePlaylist();

                    // When the service was on the old list or had none, it is given the new one
                    // here as well, with retryCount reset.
                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // After all the playlists and everything set up properly
                    updatePlaybackUi();

                    // As on connect, a service paused on this list makes the time blink once the
                    // controls are rebuilt.
                    if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is built by expansion. That also
                // starts the refresh animation, which the expanded or error reply stops.
                expandPlaylist();
            }  else if("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the loaded case: the comparison and the captured modes must come
                // before the playlist field changes.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604227_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    // Only copy over the repeat and shuffle mode
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //  Transfer playlist to audio service
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Restore repeat and shuffle indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh animation started by
                // expandPlaylist always stops.
                stopRefreshProgress();
            } else if("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if(statusString != null) {
                    // valueOf throws if the status extra is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Brings the service playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // When the service already holds this very object, only the state copy and the
                // handover below run.
                if(servicePlaylist != newPlaylist) {
                    // A list with different tracks leaves the service untouched: no index work, no
                    // state copy and no handover.
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the item being
                    // played. Otherwise the playing item is searched for in the new list, first as
                    // an item and then by URI. Example: the service's index 3 no longer holds the
                    // playing item, which sits at index 5 of the new list, so the new list's index
                    // becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if(playingItem != null) {
                            index = newPlaylist.indexOf(playingItem);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the list's current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied onto the new list so that saveScrollPosition and the
                // list rows keep showing the service's state after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // With no service playlist at all, the new list is handed over without any index
            // matching.
            audioService.setPlaylist(newPlaylist);
            // retryCount is reset with every handover, as everywhere else this class gives a
            // playlist to the service.
            audioService.retryCount = 0;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * a phone for ringtones. type must be a RingtoneManager type, or getSoundTypeName throws.
     */
    private void setAsRingtone(int type, int trackIndex) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                // An out-of-range index is treated as a missing item rather than passed to
                // getItem.
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Without a phone only the ringtone type is refused. Notification and alarm
                    // sounds still go ahead.
                    if(!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Kick off a Service to copy the file to the ringtone/notification sound/alarm directory.
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    ringtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(ringtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null TelephonyManager counts as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager service = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return service == null || service.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state passes. Read-only or missing storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * type is the context menu group (1 ringtone, 2 notification, 3 alarm). It is also the
     * permission request code, so onRequestPermissionsResult can map the answer back to a sound
     * type. The pending fields hold the request across the permission dialog and are reset to -1
     * once it is handled or refused.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;

        // Request Manifest.permission.WRITE_EXTERNAL_STORAGE permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {

                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions;
                                permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                // The listener fires later, so it uses the stored pending code
                                // rather than the type argument.
                                ActivityCompat.requestPermissions(Audio604227.this, permissions, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                // Cancel pending request
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancel
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, pendingPermissionRequest);
            }
        } else {
            // Already have the permission. Handle request now.
            switch(type) {
                case 1: setAsRingtone(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex); break;
                case 2: setAsRingtone(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex); break;
                case 3: setAsRingtone(RingtoneManager.TYPE_ALARM, pendingTrackIndex); break;
                default: break;
            }

            // Pop pending requests
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Below API 23 no grant is needed, so this is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    // Asks the user to allow modifying system settings before setting the sound
    private void setSoundAfterPermission(int type, int trackIndex) {
        pendingPermissionRequest = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen for this package. Returning lands in
                        // onActivityResult with REQUEST_WRITE_SETTINGS, which picks up the pending
                        // request again.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Fall through
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so quick toggles replace its text instead of queueing. Null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means take the text color from the toolbar theme. Without that theme, activeColor keeps
     * its previous value. The shuffle and repeat indicators use the inactive color.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // The inactive color starts equal to the active one and is replaced by the theme's
        // secondary text color when the toolbar theme resolves.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }
        // Each view is tinted only if the layout has it, so missing controls are skipped one by
        // one.
        ImageView play = (ImageView)findViewById(R.id.play);
        if(play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if(pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    protected final void applyColors(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background as it is.
        if(backgroundColor != -1) {
            controlsColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio604227_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604227");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After returning from the system settings screen, the sound request carries on only if
        // the grant was given and a request is still pending. Otherwise the pending request is
        // dropped.
        if(requestCode == REQUEST_WRITE_SETTINGS) {
            if(canWriteSettings()) {
                if(pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    // Re-entering requestWriteSettings checks the storage permission too, so both
                    // grants are needed before the sound is set.
                    requestWriteSettings(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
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
        return getString(R.string.Audio604227_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return featureCheck.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Click from a button
        if(view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the whole playlist to the service and resumes at its current index, or 0
        // without a playlist.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getString(R.string.Audio604227_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604227");
            }
        } else if(id == R.id.pause) {
            // Pause and stop go to whatever the service is playing, even a playlist other than
            // this one.
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if(id == R.id.prev) {
            // With this playlist active, the service moves tracks. Otherwise only the local cursor
            // moves and the list is repainted.
            if(isCurrentPlaylistActive()) {
                // isCurrentPlaylistActive being true implies audioService is non-null, so the
                // service is used here without a check.
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.next) {
            if(isCurrentPlaylistActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if(playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if(id == R.id.indicator_shuffle) {
            // Flip shuffle indicator
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            // Cycle repeat mode: off, one track, all tracks
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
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
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * True only when service and playlist both exist and the service's playlist matches this one.
     * Broadcast handling, button states, and previous and next all depend on it.
     */
    private boolean isCurrentPlaylistActive() {
        return (audioService != null && playlist != null ? playlist.matches(audioService.getPlaylist()) : false);
    }

    /**
     * The group id encodes the action and the item id encodes the track position.
     * onContextItemSelected decodes both. Ringtone is offered only on devices that report a phone.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // Track info is offered only for a real item. A null item still gets the sound and
            // share entries under a generic header.
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem selectedItem;
        Intent sendIntent;
        Intent audioIntent;

        // An item id of -1 carries no position, so it goes straight to super.
        int menuItemIndex = item.getItemId();
        if(menuItemIndex == -1) {
            return 	super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Groups 1 to 3 set sounds. When settings may be written they go straight to the storage
        // check, and otherwise through the system settings screen first. Each group honours its
        // feature switch.
        switch(groupId) {
            case 1: // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestWriteSettings(1, menuItemIndex);
                    } else {
                        setSoundAfterPermission(1, menuItemIndex);
                    }
                }
                break;
            case 2:	// Notification
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        requestWriteSettings(2, menuItemIndex);
                    } else {
                        setSoundAfterPermission(2, menuItemIndex);
                    }
                }
                break;
            case 3: // Alarm
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        requestWriteSettings(3, menuItemIndex);
                    } else {
                        setSoundAfterPermission(3, menuItemIndex);
                    }
                }
                break;
            case 4: // Share
                if(shareContextEnabled) {
                    String text;
                    if(playlist != null) {
                        selectedItem = playlist.getItem(menuItemIndex);
                        if (selectedItem != null) {
                            // Insert the Title and Artist
                            text = getNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            sendIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        sendIntent = null;
                    }
                    if(sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6: // Track Info Dialog display
                if(playlist != null) {
                    selectedItem = playlist.getItem(menuItemIndex);
                    if(selectedItem != null) {
                        // Stored before showDialog(3) because preparing dialog 3 reads it to start
                        // the lookup.
                        gettingTrackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Start the download and play it when complete
                if(playlist != null) {
                    selectedItem = playlist.getItem(menuItemIndex);
                    // Only items that are cacheable and not live streams qualify. Any other item
                    // is ignored.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Every PendingIntent built here gets its own request code. Android treats
                        // PendingIntents that differ only in extras as the same one, and with
                        // flags 0 it hands back the existing instance. A shared code would let the
                        // play intent for one track pick up the extras of another track's earlier
                        // request.
                        int requestCode = RequestCodes.next();  // every item has a distinct intent
                        PendingIntent startService;
                        String syncUrl;
                        Playlist list = playlist;
                        syncUrl = selectedItem.uri;
                        String title = selectedItem.title;

                        // Addressed to AudioService directly, so the cache service can fire it to
                        // start playback once the download completes. Its extras name the track,
                        // the playlist id and the manager prefix.
                        audioIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", menuItemIndex);
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", list.id);
                        }
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604227_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio604227_PlaylistManager.createLoadIntent(this, "Audio604227_playlist.json");
                        // The load intent goes into the play intent so the audio service can
                        // reload this activity's saved playlist file when playback starts after
                        // the download, even if this activity is gone by then.
                        audioIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        startService = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (startService != null) {
                            if (audioCacheService != null) {
                                // A bound cache service gets the request directly. Otherwise a
                                // DOWNLOAD intent starts it, carrying the PendingIntent to fire
                                // when done.
                                audioCacheService.download(syncUrl, false, true, startService);
                            } else {
                                // Tell the Service to download a file from this URI. When it is downloaded it will send the pending intent
                                Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", syncUrl);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", startService);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getString(R.string.Audio604227_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604227");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download a given URL and cache it
                if(playlist != null) {
                    selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        String syncUrl = selectedItem.uri;
                        // A bound cache service queues the download itself. Otherwise a DOWNLOAD
                        // intent with AUTOPLAY false starts the service, so no playback follows.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(syncUrl);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", syncUrl);
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service. Without it the request is dropped.
                if(playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(menuItemIndex);
                    if(selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both play the chosen track through playTrack.
                playTrack(menuItemIndex);
                getEventName();
                getString(R.string.Audio604227_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604227");
                break;
            case 16:    // Pause
                // Pause and stop act only when the service holds this playlist and the index is
                // playable.
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:    // Stop
                if(audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:    // Restart from the beginning
            {
                // Restarting resets the saved progress for the track even when it is not loaded in
                // the service. The list is repainted only if something was reset.
                boolean resetPosition = false;
                if (audioService != null && playlist != null) {
                    if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        }
                        resetPosition = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(menuItemIndex), 0);
                        resetPosition = true;
                    }
                    if(resetPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19:    // Get rid of local file
                if(playlist != null) {
                    selectedItem = playlist.getItem(menuItemIndex);
                    if (selectedItem != null) {
                        // Deleting works with or without a bound cache service, falling back to a
                        // DELETE intent.
                        if(audioCacheService == null) {
                            Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteDownload(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when its checks let nothing happen.
        return true;
    }

    /**
     * The static current playlist must be set before the service starts, because the manager saves
     * that object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.action.SAVE",
                null, this, Audio604227_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604227_playlist.json");
        Audio604227_PlaylistManager.setLastPlaylist(playlist);

        startService(intent);
    }

    /**
     * Each optional field shows or hides its heading, divider line and text together. Empty and
     * null values are both treated as absent.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {    // The dialog returned from onCreateDialog
                // trackInfoView exists only after dialog 2 has been built, and OK or cancel clears
                // the flag, so the view is filled only for an open request.
                if(infoDialogRequested && trackInfoView != null) {
                    TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(titleView != null) {
                        // An empty title shows the no-title string instead of hiding the section,
                        // unlike the other fields below.
                        titleView.setText((infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(infoArtist != null && infoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistView != null) {
                            artistView.setText(infoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(infoAlbum != null && infoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumView != null) {
                            albumView.setText(infoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(infoYear != null && infoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearView != null) {
                            yearView.setText(infoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(infoShoutcast != null && infoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastView != null) {
                            shoutcastView.setText(infoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(infoDescription != null && infoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionView != null) {
                            descriptionView.setText(infoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Dialog 3 is the progress dialog, and preparing it starts the lookup for
            // gettingTrackInfoItem. Each path ends by removing dialog 3 and showing dialog 2 from
            // the handler, on the main thread. With no item set, only the progress dialog is
            // removed.
            case 3: {
                if(gettingTrackInfoItem != null) {
                    final AudioItem item = gettingTrackInfoItem;
                    // A live stream whose URL equals lastBadHtml skips the network lookup and goes
                    // straight to the title-only display.
                    if(item.type.isLiveStream()) {
                        if(hasNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio604227_TrackInfoResultListener(this, item));
                            trackInfoTask = streamInfoTask;
                            // Returning skips the break, so a live stream never reaches the asset
                            // or remote lookups below.
                            streamInfoTask.execute(item.uri);
                            return;
                        }
                        // Same stream as the last failed lookup: show the track without metadata
                        onStreamInfoAvailable(item, LoadResult.empty());
                        return;
                    }
                    gettingTrackInfoItem = item;
                    TrackInfoListener provider = new Audio604227_TrackInfoLoadedListener(this, item);

                    // Local assets are read through a file descriptor. Their name is prefixed with
                    // the playlist folder when one is set, for example folder "a" and url "b.mp3"
                    // give "a/b.mp3".
                    if(item.isAsset()) {
                        AssetInfoTask localTrackInfoTask = new AssetInfoTask(provider);
                        trackInfoTask = localTrackInfoTask;

                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if(folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            // openFd throws IOException when the asset cannot be opened. The catch
                            // then shows the item without metadata instead of leaving the progress
                            // dialog up.
                            localTrackInfoTask.execute(getAssets().openFd(assetName));
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if(handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);   // Erase "Getting track info" dialog

                                        // Show info
                                        infoTitle = item.title != null ? item.title : "";
                                        infoShoutcast = "";
                                        infoArtist = "";
                                        infoAlbum = "";
                                        infoYear = "";
                                        infoDescription = item.description != null ? item.description : "";
                                        trackInfoScrollY = 0;
                                        infoDialogRequested = true;
                                        showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Items that are neither live streams nor assets are looked up remotely from
                    // their URI, through the same loaded listener as assets.
                    RemoteInfoTask remoteTrackInfoTask = new RemoteInfoTask(provider);
                    trackInfoTask = remoteTrackInfoTask;
                    remoteTrackInfoTask.execute(item.uri);
                } else if(handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);   // Erase "Getting track info" dialog
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    // Fills the track info fields for a live stream
    private void setStreamTrackInfo(AudioItem item, LoadResult info) {
        String text;
        // The shared empty result counts the same as null, so only the item's title and
        // description show.
        if (info != null && info != LoadResult.empty()) {
            String crLf = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune".
            if (info.getSongTitle().length() > 0) {
                infoTitle = item.title + crLf + crLf + info.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // The stream details are five lines joined by the platform line separator: online
            // state, current and unique listeners, peak listeners, maximum listeners and bitrate.
            text = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(crLf)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(crLf)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(crLf)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(crLf)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            // No metadata. Just display the title
            infoTitle = item.title;
            text = "";
        }
        infoShoutcast = text;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // The description is taken as is, null included. onPrepareDialog hides a null the same way
        // as an empty one.
        infoDescription = item.description;
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Used for live streams once info arrives or the lookup is skipped. The lookup state is
     * cleared at once, while the dialog swap is posted to the handler so it runs on the main
     * thread.
     */
    void onStreamInfoAvailable(final AudioItem item, final LoadResult info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);   // Erase "Getting track info" dialog
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    infoDialogRequested = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A null URL never counts as new. Any other URL does unless it equals lastBadHtml.
     */
    private boolean hasNewHtml(String url) {
        boolean hasNew = false;
        if(url != null) {
            hasNew = !url.equals(lastBadHtml);
        }
        return hasNew;
    }

    /**
     * Dialog ids: 2 shows the track info view, 3 shows the progress dialog. Cancelling 3 cancels
     * the running lookup, so its result never reaches the UI fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d;
        switch(id) {
            case 2: {    // Info dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated anew for each build, so trackInfoView always belongs to the current
                // dialog 2. discardTrackInfoDialog relies on this to get fresh views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the info dialog clears the flag that onSaveInstanceState
                                // stores. Otherwise the dialog would be rebuilt after recreation.
                                infoDialogRequested = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                infoDialogRequested = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                // Cancelling acts only while a task runs. It then stops the task, forgets the item
                // and removes the dialog, so the dialog is built anew next time.
                ProgressDialog progress = new ProgressDialog(this);
                d = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);   // Get rid of Progress dialog
                        }
                    }
                });
                break;
            }
            default:
                d = super.onCreateDialog(id);
                break;
        }
        return d;
    }

    /**
     * The music controls come from a ViewStub, so their views exist only after inflate(). Every
     * button lookup below must come after it. setInflatedId(NO_ID) stops the inflated layout from
     * taking the stub's id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604227_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if(view == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here and kept. updatePlayPauseButtons repeats the lookup
        // only if this found nothing.
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean neededTrackInfo = false;
        // Bundle keys must match onSaveInstanceState exactly, including "LastBad7Html". A stored
        // item still being looked up marks track info as needed for the reload below.
        if(savedInstanceState != null) {
            infoDialogRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfoItem != null) {
                neededTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start. After recreation the bundle's state wins
        // and autoPlayTrack stays -1.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If we're currently loading or expanding, just reconnect to that
        autoStartPending = false;
        if(!Audio604227_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604227_track_types, R.array.Audio604227_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                // Reload a fresh playlist only when track info is being shown or fetched
                long milliSecs = 86400000L;  // 24 hours
                // Example: a restore while dialog 2 was open passes 0 instead of 86400000.
                if(infoDialogRequested || neededTrackInfo) {
                    milliSecs = 0L;
                }
                loadPlaylist(milliSecs);
            } else {
                // A non-expandable playlist is built right away from the resource arrays. Its
                // storage key must match the one in expandPlaylist.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604227/playlist_133";
                expander = expander.fromResources(this, R.array.Audio604227_track_files, R.array.Audio604227_track_titles, R.array.Audio604227_track_descriptions, R.array.Audio604227_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();
                // Populate the view
                refreshPlaylistView();
            }
        } else {
            // Only set these when not restoring from a Bundle
            if(savedInstanceState == null) {
                // When restoring from a Bundle these two flags were already read from it, so they
                // are derived again only on a fresh start.
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604227_track_types, R.array.Audio604227_track_files);
            }

            // The manager's current playlist is shown while the manager works. Its loaded or
            // expanded broadcast replaces the list later.
            playlist = Audio604227_PlaylistManager.getLastPlaylist();
            if(playlist != null) {
                refreshPlaylistView();
            }

            if(Audio604227_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Get the initial rotation
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }

        // -1 takes the foreground color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Binds only if neither bound nor a bind already requested, so repeated onStart calls do not
     * stack bindings. The receivers are registered only while their fields are null. onStop
     * unregisters them and sets the fields back to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService
        if(!serviceBound && !bindRequested) {
            // Marked before bindService, so a second onStart before the connection arrives does
            // not bind again.
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if(audioServiceReceiver == null) {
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

        // Set up Ringtone receivers
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The controls are refreshed on every start. Until the service connects they show the idle
        // state.
        updatePlaybackUi();
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is stored only while dialog 2 is
     * requested and built, and otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if(gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", infoDialogRequested);
        if(infoDialogRequested && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshActionNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Scroll position, player state and current track are stored every time the activity leaves
     * the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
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
    protected void onUserLeaveHint() {}

    /**
     * The playlist is saved first, while it is still whole. A save is skipped while the manager is
     * saving or expanding. The cache task is then cancelled, and the service is unbound with
     * bindRequested reset so the next onStart binds again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist in case we are killed off
        if(playlistExpandable && !Audio604227_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if(bindRequested || serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These views are looked up again on demand. updatePlaybackUi and setTrackTitle find them
        // afresh after the activity comes back.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running lookup, drops the service reference and stops the blinker, so nothing
     * keeps toggling the label of a finished screen.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if(blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    /**
     * After a restart, an expandable playlist is expanded again or reloaded, based on the
     * manager's stored status. Any other status leaves the current list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus managerStatus = Audio604227_PlaylistManager.getStoredStatus(this);
            if(managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(managerStatus == PlaylistStatus.SAVED) {
                // A saved list is loaded with the same 86400000 ms age limit as in onCreate.
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed by requestWriteSettings. Pending fields
     * are cleared for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1:
                // Only a grant for the first permission counts. An empty result, as after an
                // interrupted request, is treated as a refusal.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(RingtoneManager.TYPE_RINGTONE, pendingTrackIndex);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(RingtoneManager.TYPE_NOTIFICATION, pendingTrackIndex);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(RingtoneManager.TYPE_ALARM, pendingTrackIndex);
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
     * The manager reads the static current playlist. A resource-free expander with this activity's
     * storage key, modes and owner is set there before the service starts. The resource ids tell
     * the service what to expand, and it saves the result afterwards.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio604227_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604227/playlist_133";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Audio604227_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604227_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604227_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604227_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604227_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604227_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshProgress();
	}

    /**
     * Asks the manager to load the saved playlist file with the given age limit. The reply arrives
     * at PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604227.PlaylistManager.action.LOAD", null, this, Audio604227_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604227_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, so the
     * RecyclerView keeps one adapter instance. The saved scroll position is restored after each
     * refresh.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }

        RecyclerView.Adapter rawAdapter = recyclerView.getAdapter();
        if (rawAdapter == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604227);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)rawAdapter;
            if(adapter != null) {
                adapter.setPlaylist(playlist);   // Make sure it has the list in question
            }
        }

        // Restore previous scroll position
        restoreScrollPosition();

        // Start playing a pending track
        if(playlist != null && audioService != null) {
            // A pending track starts only when the service is stopped or preparing, or is paused
            // on another playlist. autoPlayTrack is cleared whether or not it was played, so it is
            // tried at most once.
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoStartPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(audioService.isPreparing() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, return early and leave autoStartPending alone.
                return;
            }
            autoStartPending = false;
        }
    }

    /**
     * loadRepeatModePref is non-null whenever the prefs exist, since the stored value defaults to
     * OFF. The playlist and service fallbacks are used only without prefs. valueOf throws on an
     * unrecognised stored name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if(repeatMode == null) {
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
     * As for repeat: the stored value defaults to SEQUENTIAL, so the fallbacks are used only
     * without prefs.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if(shuffleMode == null) {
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
     * The mode prefs live in this fixed-name file, apart from the activity's own prefs used for
     * the scroll position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String pref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(pref);
        }
        return mode;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            String pref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(pref);
        }
        return mode;
    }

    /**
     * Stored in this activity's own preferences, separate from the mode prefs. A list with no
     * fully visible row stores 0.
     */
    private void saveScrollPosition() {
        if(layoutManager == null) {
            return;
        }
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", pos);
                if(playlist != null) {
                    // The player state name is stored next to the current track index, so
                    // playerState must be set on the playlist.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * Without a saved value the list scrolls to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Ours is reshuffled on every switch to shuffle. The service list is reshuffled only if its
     * tracks differ from ours. The mode is persisted for later launches.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the shuffle mode on the playlist and save it in the prefs
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Do the same for the AudioService
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service playlist unless it has the same tracks as ours
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Either way, we update the indicator and the shared pref
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE, the key loadShuffleModePref reads.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle keeps its current drawable and only the tint changes.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode instead of by editing its
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the repeat mode on the AudioService, the playlist, and the updated prefs
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        // Either way, we update the indicator and the shared pref
        updateRepeatIndicator(mode);
        // Stored under REPEAT_MODE, the key loadRepeatModePref reads.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain icon and differ
     * by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            int color;
            switch(mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this activity's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hidePlay;
        if(isPlaying && isCurrentPlaylistActive()) {
            hidePlay = true;
        } else {
            hidePlay = false;
        }

        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(hidePlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(hidePlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so startRefreshProgress can animate it. A start deferred before
        // the menu existed is run now.
        if(refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Ticks the submenu entries that match the current modes each time the menu opens. An unknown
     * shuffle mode ticks on, and an unknown repeat mode ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId;
                switch(shuffleMode) {
                    case SEQUENTIAL: itemId = R.id.shuffle_mode_off; break;
                    case SHUFFLE:
                    default: itemId = R.id.shuffle_mode_on; break;
                }
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if(shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch(repeatMode) {
                    case OFF:         itemId = R.id.repeat_mode_off; break;
                    case ONE_TRACK:   itemId = R.id.repeat_mode_single; break;
                    case ALL_TRACKS:  itemId = R.id.repeat_mode_all; break;
                    default:          itemId = R.id.repeat_mode_off; break;
                }
                MenuItem repeatItem = subMenu.findItem(itemId);
                if(repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Playlist list = playlist;
        switch (item.getItemId()){
            // Refresh saves the list position first, then rebuilds the playlist by expansion,
            // which starts the refresh animation.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604227_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604227");
                break;
            // Shuffle entries report unhandled so super also receives them. Repeat entries need a
            // playlist.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(list != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(list != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(list != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String text = "";

                // A prepared service supplies the title and URL. Otherwise getNowPlayingText
                // describes the playlist's current item.
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getTrackTitle();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if(trackItem != null && trackItem.hasUrl()) {
                            if(text.length() > 0) {
                                text += " ";
                            }
                            text += trackItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                // With no current text, a label is used instead.
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, lastIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.goto_current_track:
                // This entry always reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items, including the shuffle entries, go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }
}
