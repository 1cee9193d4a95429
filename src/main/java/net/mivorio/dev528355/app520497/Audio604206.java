/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, with an
 * AudioCacheService bound alongside it for downloads and stored progress. onStart binds both
 * services and registers three local broadcast receivers. Those receivers feed player state,
 * position and now-playing text back into the controls, and receive playlist load and expand
 * results. The playlist is either built directly from resource arrays or requested from
 * Audio604206_PlaylistManager through startService, and the finished playlist is picked up from
 * that class's static holder when a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast arrives.
 * Shuffle and repeat modes are kept in shared preferences and copied into both the activity's
 * playlist and the service's playlist. onStop saves an unsaved expandable playlist, cancels the
 * cache sync, unbinds and unregisters everything.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the transport buttons, and the PlaylistAdapter calls
 * back into it for row clicks and for building each row's context menu. Context menu items carry
 * the row position as their item id and the action as their group id, which onContextItemSelected
 * switches on.
 */
public class Audio604206 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Registered on the local broadcast manager in onStart and set back to null in onStop, so the
     * null check in onStart keeps it from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Overwritten from PodcastPreferences on every onStart. The intents built in this class put 0
     * into the PLAYER_TYPE extra themselves.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean trackingEnabled = true;
    /**
     * Static, so all instances of this activity share it. shouldShowAds asks it with the key
     * "none".
     */
    private static MivorioActivity.AdPolicy adManager = new MivorioActivity.AdPolicy();

    /**
     * True when Playlist.isExpandable reports that the resource track arrays need expanding
     * through the playlist manager. The value survives recreation through the saved state, and it
     * decides whether onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the playlist and the service are both available. onCreate
     * resets it to false, so only a later assignment can turn it on.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * progressWhenReady records that refresh progress was requested before the Refresh menu item
     * existed; onCreateOptionsMenu starts the progress once the item is there. needRefreshAction
     * decides whether the Refresh item stays in the options menu at all. Both are saved across
     * recreation.
     */
    private boolean progressWhenReady, needRefreshAction;
    /**
     * Null until onCreateOptionsMenu finds the Refresh item, and stays null when the item is
     * removed, so startRefreshProgress and stopRefreshProgress must check it.
     */
    private MenuItem refreshMenuItem;
    private PendingTask serviceJob;

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track description is
     * available; it starts at -1.
     */
    int selectedIndex = -1;
    /**
     * Which sound to set (1 ringtone, 2 notification, 3 alarm) while the write-settings screen or
     * a storage permission request is pending; -1 means nothing is pending. Together with
     * pendingTrackIndex it carries the request across onActivityResult and
     * onRequestPermissionsResult, and both are reset to -1 once the request is handled or
     * declined.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    private Toast toast = null;
    /**
     * Both tint colours start as the same translucent white and are replaced by applyThemeColors.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int controlsBackgroundColor;
    /**
     * Set to true as soon as bindService is called, not when the connection completes, so onStop
     * unbinds a binding that is still being set up.
     */
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound becomes true in onServiceConnected, while bindingStarted marks a bind request
     * that has been issued. onStart binds only when neither is set, and onStop unbinds when either
     * is set, so one bind is never issued twice or left open.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * The last text put into the title view. It is kept even when the view is missing, written to
     * the saved state, and compared with the no_track string to decide whether the service's
     * now-playing text may replace it.
     */
    private String statusText;
    private boolean notificationMenuEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each titleBlinker tick so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted to it touch dialogs and
     * views on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * launch. It is reset to -1 once it has been acted on, so the track is auto-played at most
     * once.
     */
    private int autoPlayTrack = -1;
    /**
     * Text shown in the track info dialog (id 2). These fields are filled by showTrackInfo,
     * written to the saved state, and read back in onCreate, so an open dialog shows the same
     * content after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri compared by isNewBadHtml; a live-stream lookup is started only for a uri
     * different from this one. It is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * A primary colour other than white becomes the background of the inflated controls bar. The
     * accent colour is passed on, and applyThemeColors treats white as "derive the colour from the
     * toolbar theme".
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != Color.WHITE) {
            controlsBackgroundColor = primaryColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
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

    /**
     * Negative positions are ignored. Otherwise the row's track is played through playTrack and a
     * "Play" analytics event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        String eventName = getEventName();
        String label = getString(R.string.Audio604206_activity_title);
        String analyticsKey = "Audio";
        Analytics.logEvent(analyticsKey, "Play", "Audio604206");
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio604206_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adManager.isAllowed(this, "none");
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted and a sound request is
     * still pending, the flow continues with the storage permission check for the same type and
     * track; if it is not granted, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                        this.checkStoragePermission(this.pendingPermissionType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingTrackIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // The service gets this playlist before the PLAY intent is sent, so the
                    // TRACK_INDEX extra refers to it. The index is the playlist's current index,
                    // or 0 when there is no playlist.
                    this.audioService.setPlaylist(playlist);
                    this.audioService.retryCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    if (playlist != null) {
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", 0);
                    }
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    String eventName = getEventName();
                    String label = getString(R.string.Audio604206_activity_title);
                    String analyticsKey = "Audio";
                    Analytics.logEvent(analyticsKey, "Play", "Audio604206");
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, the service moves to the previous
                // track itself. Otherwise only the playlist's current index moves and the list is
                // redrawn to show the new selection, without starting playback.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (playlist != null) {
                    // Same as the previous button, but the move goes forward and is reported to
                    // the playlist as a manual advance.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between two modes: SEQUENTIAL turns into SHUFFLE, and any other mode
                // turns into SEQUENTIAL.
                Playlist.ShuffleMode currentMode = this.getCurrentShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = this.getCurrentRepeatMode();
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a
                // toast for each new mode.
                switch (mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:     // ringtone
                // Setting a system sound needs two permissions in sequence: write-settings, which
                // canWriteSettings reports as already held below API 23, and then the storage
                // permission. Without write-settings the request is parked in the pending fields
                // while the settings screen opens.
                if (this.ringtoneMenuEnabled) {
                    int index = item.getItemId();
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:     // notification
                if (this.notificationMenuEnabled) {
                    int index = item.getItemId();
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:     // alarm
                if (this.alarmMenuEnabled) {
                    int index = item.getItemId();
                    if (this.canWriteSettings()) {
                        this.checkStoragePermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            case 4:     // share
                // The share text comes from buildTrackDescription for the chosen row. An empty
                // result falls back to a label from TrackLabels. No chooser is started when the
                // playlist or the item is missing; a toast explains why instead.
                if (this.contextShareEnabled) {
                    int index = item.getItemId();
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildTrackDescription(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            case 6:   // show track info
                // Only records the item and opens the progress dialog (id 3). onPrepareDialog for
                // id 3 picks the lookup task from the item's type and starts it.
                if (this.playlist != null) {
                    int index = item.getItemId();
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        this.gettingTrackInfoItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            case 11:   // download and play
                // Download-then-play applies only to cacheable items that are not live streams. A
                // PLAY intent for this track is wrapped in a PendingIntent that the cache service
                // can fire once the download completes. The intent also carries the playlist id,
                // the manager prefix and a second PendingIntent that loads the saved playlist
                // file, so the service can rebuild the playlist even if this activity is gone.
                if (this.playlist != null) {
                    int index = item.getItemId();
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next(). Android
                        // treats PendingIntents with equal intents and equal request codes as the
                        // same one, so distinct codes keep one download request from replacing
                        // another.
                        int requestCode = RequestCodes.next();
                        Playlist prevPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (prevPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", prevPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604206_PlaylistManager.getPrefix());
                        if (title != null && ! title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604206_PlaylistManager.createLoadIntent(this, "Audio604206_playlist.json");
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingResult = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingResult != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with autoplay enabled starts the service, which then receives
                            // the same uri and PendingIntent as extras.
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, pendingResult);
                            } else {
                                Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingResult);
                                this.startService(serviceIntent);
                            }

                            String eventName = getEventName();
                            String label = getString(R.string.Audio604206_activity_title);
                            String analyticsKey = "Audio";
                            Analytics.logEvent(analyticsKey, "Play", "Audio604206");
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:   // download
                // Plain download with no autoplay, limited to cacheable items that are not live
                // streams, either through the bound service or through a DOWNLOAD intent with
                // AUTOPLAY set to false.
                if (this.playlist != null) {
                    int index = item.getItemId();
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && ! audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            case 13:   // cancel download
                // Cancelling needs a bound cache service; without one the item does nothing.
                if (this.playlist != null && this.cacheService != null) {
                    int index = item.getItemId();
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:   // play track
                {
                    int index = item.getItemId();
                    this.playTrack(index);
                    String eventName = getEventName();
                    String label = getString(R.string.Audio604206_activity_title);
                    String analyticsKey = "Audio";
                    Analytics.logEvent(analyticsKey, "Play", "Audio604206");
                }
                break;
            case 16:   // pause
                // Pause is sent only when the service is playing this playlist and the chosen row
                // is its current track, so pausing from another row's menu has no effect.
                // Auto-resume is turned off first, so the pause sticks.
                if (this.audioService != null && this.playlist != null && (this.playlist.hasSameOrder(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId()))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:   // stop
                // Same guard as pause: the stop is sent only for the current track of the playlist
                // the service is playing.
                if (this.audioService != null && this.playlist != null && (this.playlist.hasSameOrder(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId()))) {
                    this.audioService.retryCount = 0;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:   // reset position
                // For the track that is currently playing, the player seeks to 0 and the stored
                // progress in the cache service is also cleared. For any other track only the
                // stored progress is cleared, which needs a bound cache service. The list is
                // redrawn only when one of these changes was made.
                if (this.audioService != null && this.playlist != null) {
                    boolean updateAdapter = false;
                    if (this.playlist.hasSameOrder(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(item.getItemId())) {
                        this.audioService.retryCount = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress2(this.playlist.getUri(item.getItemId()), 0);
                        }
                        updateAdapter = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress2(this.playlist.getUri(item.getItemId()), 0);
                        updateAdapter = true;
                    }
                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:   // delete cache item
                // Deletes the cached copy of the row's uri through the bound cache service, or
                // through a DELETE intent when the cache service is not bound.
                if (this.playlist != null) {
                    int index = item.getItemId();
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            this.startService(serviceIntent);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio604206_activity_title);

        // After inflation the bar keeps the music_controls id from its own layout, which is how
        // applyColors later finds it by the same id as a LinearLayout. A null inflation result
        // hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout instead of taking a new one.
            controls.setInflatedId(View.NO_ID);
            View view = controls.inflate();
            if (view == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // their visibility often. The other buttons only need their listener set.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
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

        this.trackList = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout of itself when the adapter contents
        // change.
        this.trackList.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.layoutManager);

        // Becomes true when the saved state held an item whose track info was being fetched; this
        // and an open info dialog force a max age of 0 for the playlist load below.
        boolean hadDialog = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                hadDialog = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // The auto-play request is read only on a fresh launch, so recreating the activity after a
        // rotation does not start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;

        if (! Audio604206_PlaylistManager.hasPlaylist(this)) {
            // An expandable playlist is loaded from the saved file, and the Refresh action is
            // enabled so the user can expand it again. 86400000 ms is 24 hours; while a track info
            // lookup or dialog was active, 0 is passed instead. The manager answers with
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604206_track_types, R.array.Audio604206_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge = ((! this.showingTrackInfo) && (! hadDialog)) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the title,
                // description, file and type arrays. It takes the id, the name and the persisted
                // shuffle and repeat modes, and is shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604206/playlist_113";
                expander = expander.fromResources(this, R.array.Audio604206_track_files, R.array.Audio604206_track_titles, R.array.Audio604206_track_descriptions, R.array.Audio604206_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getCurrentShuffleMode();
                expander.repeatMode = this.getCurrentRepeatMode();
                expander.name = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is recomputed; after recreation it was
                // already restored from the saved state and is not overwritten here.
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604206_track_types, R.array.Audio604206_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            this.playlist = Audio604206_PlaylistManager.getPlaylist();
            if (this.playlist != null) {
                this.refreshPlaylistView();
            }
            // An expansion still running in the manager keeps the Refresh spinner going. If the
            // menu does not exist yet, startRefreshProgress only sets progressWhenReady.
            if (Audio604206_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front, even when
        // nothing is playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // Passing white makes applyThemeColors derive the active colour from the toolbar theme
        // instead of using an accent colour.
        this.applyThemeColors(Color.WHITE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its fields and its scroll position. OK and cancel
                // both clear showingTrackInfo, so the dialog is not treated as open when the state
                // is saved.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(this.trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(this.getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup, forgets its item, and
                // removes the dialog. The cleanup runs only when a task exists; with no task, the
                // cancel only dismisses the dialog.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // remove the Refresh action if we don't need it
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfoItem = null;
        this.audioService = null;
        if (this.titleBlinker != null)
            this.titleBlinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        // This item shows the no_current_track toast whatever the playback state is.
        if (itemId == R.id.goto_current_track) {
            android.widget.Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            // The list position is saved first, so refreshPlaylistView can scroll back to it when
            // the expanded playlist arrives.
            handled = true;
            this.saveListPosition();
            this.expandPlaylist();
            String eventName = getEventName();
            String label = getString(R.string.Audio604206_activity_title);
            String analyticsKey = "Audio";
            Analytics.logEvent(analyticsKey, "Refresh", "Audio604206");
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.share) {
            // The share text comes from the first available source. A prepared service gives
            // "listening to" plus its now-playing text, with the current item's url appended.
            // Otherwise the description of the playlist's current item is used. If the text is
            // still empty, the TrackLabels fallback is used.
            String shareText = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
                String current = this.audioService.getNowPlayingText();
                if (current != null && current.length() > 0 && ! current.equals(this.getString(R.string.no_track))) {
                    shareText = this.getString(R.string.listening_to, current);
                }
                AudioItem trackItem = this.audioService.getCurrentItem();
                if (trackItem != null && trackItem.hasUrl()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += trackItem.uri;
                }
            } else if (this.playlist != null) {
                int currentIndex = this.playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    AudioItem current = this.playlist.getCurrentItem();
                    shareText = this.buildTrackDescription(current);
                }
            }
            if (shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
            }
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sendIntent);
            handled = true;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row, the player state and the current track index are saved
        // whenever the activity leaves the foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:         // track info
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or missing title is replaced by the track_has_no_title string
                        // instead of leaving the field blank.
                        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text.setText(this.trackInfoTitle);
                        } else {
                            text.setText(this.getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackInfoArtist);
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
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackInfoAlbum);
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
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackInfoYear);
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
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackInfoShoutcast);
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
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The restore is posted, because the scroll view has no laid-out
                                // content yet while the dialog is being prepared, and a direct
                                // scrollTo would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                break;
            case 3:     // getting track info
                AudioItem item = this.gettingTrackInfoItem;
                if (item != null) {
                    // Tracks that are not live streams are looked up either from the bundled asset
                    // or remotely. Live streams are queried through StreamInfoTask, but only when
                    // their uri differs from lastBadHtml; for the same uri the dialog opens at
                    // once with an empty result.
                    if (! item.type.isLiveStream()) {
                        this.gettingTrackInfoItem = item;
                        final AudioItem finalItem = item;
                        TrackInfoListener callback = new Audio604206_TrackInfoLoadedListener(this, finalItem);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.trackInfoTask = task;
                            try {
                                String path = item.uri;
                                // Asset paths are resolved relative to the playlist folder when
                                // one is set. For example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3", while an empty or null folder opens "a.mp3"
                                // directly.
                                String playlistFolder = this.playlist != null ? this.playlist.folder : null;
                                if (playlistFolder != null && ! "".equals(playlistFolder)) {
                                    path = playlistFolder + '/' + path;
                                }
                                AssetFileDescriptor descriptor = this.getAssets().openFd(path);
                                task.execute(descriptor);
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfoItem = null;
                                if (this.handler != null) {
                                    final AudioItem failedItem = item;
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(failedItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            this.trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    } else if (this.isNewBadHtml(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        final AudioItem finalItem = item;
                        StreamInfoTask.ResultListener callback = new Audio604206_TrackInfoResultListener(this, finalItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        this.showTrackInfo(item, LoadResult.empty());
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            android.widget.Toast.makeText(Audio604206.this, R.string.error_unable_to_start_audio_service, android.widget.Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem itemShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (itemShuffleMode != null) {
            SubMenu submenu = itemShuffleMode.getSubMenu();
            if (submenu != null) {
                MenuItem item = null;
                Playlist.ShuffleMode mode = this.getCurrentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    item = submenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = submenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int subMenuItem = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = this.getCurrentRepeatMode();
                switch (mode) {
                    case OFF:
                        subMenuItem = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subMenuItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuItem = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuItem = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = submenu.findItem(subMenuItem);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:     // ringtone
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:     // notification
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:     // alarm
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    this.setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604206_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        if (this.gettingTrackInfoItem != null) {
            savedInstance.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }
        savedInstance.putString("LastBad7Html", lastBadHtml);
        savedInstance.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                savedInstance.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstance.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstance.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstance.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstance.putString("TrackInfoYear", this.trackInfoYear);
        savedInstance.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstance.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstance.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstance.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstance.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstance.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // The bind is skipped while one is already bound or in progress. bindingStarted is set
        // before bindService so a second onStart before the connection completes does not bind
        // again.
        if ((! this.serviceBound) && (! this.bindingStarted)) {
            this.bindingStarted = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // These receivers are registered on LocalBroadcastManager, so they only hear broadcasts
        // sent inside this app's process. The filters list the state, text, position, track and
        // error actions the service sends.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        this.refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.playlistExpandable && ! Audio604206_PlaylistManager.isSaved(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds even if the connection never completed, because the bind request alone counts;
        // both flags are reset so the next onStart binds again.
        if (this.bindingStarted || this.serviceBound) {
            this.unbindService(audioConnection);
            this.serviceBound = false;
            this.bindingStarted = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;

        this.stopRefreshProgress();
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The adapter is created only on the first call; later calls swap in the current playlist.
     * After restoring the scroll position, a pending auto-play request is carried out once the
     * service is bound; without a service the request stays pending for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.trackList == null) {
            return;
        }
        if (this.trackList.getAdapter() == null) {
            this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio604206));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            // if AUTO_PLAY_TRACK is set, it overrides AUTO_PLAY_FIRST_TRACK
            if (this.autoPlayTrack >= 0) {
                boolean currentPlaylist = this.playlist.hasSameOrder(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! currentPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayFirstTrack) {
                boolean currentPlaylist = this.playlist.hasSameOrder(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && ! currentPlaylist)) {
                    this.playTrack(0);
                }
            } else {
                // With no auto-play request there is nothing to clear, so the method returns here.
                return;
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * The new mode goes to the service, the activity's playlist, the indicator and the
     * preferences. commit writes synchronously, so a following getCurrentRepeatMode sees the
     * value. The options menu passes null and shows no toast; the repeat button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }
    }

    /**
     * The preference wins whenever getPrefs returns an object, because loadRepeatMode then
     * defaults to OFF. The playlist, then the service, then OFF are used only when it returns
     * null.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon in
        // the active colour, and ALL_TRACKS the plain icon in the active colour. Any other mode is
        // drawn like OFF.
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same lookup order as getCurrentRepeatMode. The stored preference wins, since loadShuffleMode
     * defaults to SEQUENTIAL whenever the preferences object exists.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreListPosition() {
        // getPreferences stores values in a file private to this activity class, separate from the
        // file returned by getPrefs. A missing "listIndex" scrolls to row 0.
        SharedPreferences state = this.getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            int index = state.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example in an empty list, so 0 is stored instead.
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            // save state
            SharedPreferences state = this.getPreferences(Context.MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (this.playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found yet, so the text survives into the
     * saved state and into later comparisons with no_track. The view is looked up lazily and
     * cached.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * A "playing" request is shown only if the service is playing this playlist, so another
     * playlist playing in the service leaves the play button visible. Exactly one of the play and
     * pause buttons is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        if (playing) {
            playing = this.isPlayingPlaylist();
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml(String videoUri) {
        return (videoUri != null && ! videoUri.equals(this.lastBadHtml));
    }

    // true if the cache service knows the given file and it exists on disk
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * The service counts as playing this playlist when its playlist has the same order as the
     * activity's, which is compared through hasSameOrder and not by identity.
     */
    private boolean isPlayingPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.hasSameOrder(this.audioService.getPlaylist()));
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed over through the
     * manager's static setter before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.action.SAVE", null, this, Audio604206_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604206_playlist.json");
        Audio604206_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file cannot
     * be used within the given age; PlaylistManagerReceiver then starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.action.LOAD", null, this, Audio604206_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604206_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Hands the manager a template playlist carrying the id, the name and the current modes, plus
     * the resource ids of the track arrays to expand. SAVE_AFTER_EXPANDING asks the manager to
     * store the result itself. The Refresh spinner runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio604206_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604206/playlist_113";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getCurrentShuffleMode();
        expander.repeatMode = this.getCurrentRepeatMode();
        expander.name = this.getClass().getName();
        Audio604206_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604206_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604206_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604206_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604206_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604206_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Expands the Refresh item's action view as the progress indicator. Without the menu item the
     * request is recorded in progressWhenReady and replayed in onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /** Forgets the running track info lookup and the item it was for. */
    void resetTrackInfoFields() {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void prepareTrackInfoDialog() {
        this.removeDialog(2);
    }

    /**
     * Called when a lookup finishes, and with a null or empty result when none is available. The
     * task and item fields are cleared at once; the dialog work is posted to the handler, so
     * callers on other threads never touch the dialogs directly.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // LoadResult.empty() is compared by reference, so only that shared instance
                    // counts as no result. With a song title "Song" for an item titled "Radio",
                    // the title becomes "Radio", two line separators, then "Song". The five stream
                    // lines show online status, current and unique listeners, peak and max
                    // listeners, and bitrate.
                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = ((result.getSongTitle().length() > 0) ? item.title + newline + newline + result.getSongTitle() : item.title);
                        StringBuilder shoutcastText = new StringBuilder();
                        shoutcastText.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        shoutcastText.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).append(newline);
                        shoutcastText.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newline);
                        shoutcastText.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newline);
                        shoutcastText.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = shoutcastText.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // The artist, album and year fields are left empty in both cases, so
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Below API 23 there is no separate write-settings permission, so it is always reported as
     * held.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then asks for confirmation. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult continues from there.
     * Cancel, any other button and dismissing the dialog all clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * When the storage permission is already granted, the sound is set right away and the pending
     * fields are cleared. Otherwise a rationale dialog is shown first if Android asks for one, and
     * the permission request then uses the sound type as its request code.
     * onRequestPermissionsResult finishes the job using pendingTrackIndex.
     */
    private void checkStoragePermission(int type, int index) {
        this.pendingPermissionType = type;
        this.pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio604206.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:     // ringtone
                    this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:     // notification
                    this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:     // alarm
                    this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Each failed check ends with a toast and no change: external storage not mounted, no
     * playlist, an invalid index or missing item, a live stream, or a ringtone on a device without
     * telephony. A request that passes goes to SetRingtoneService with the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setAsSound(int currentIndex, int type) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(currentIndex)) {
                    audioItem = this.playlist.getItem(currentIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The same click listener serves both buttons, and the which argument tells it whether OK or
     * cancel was pressed. Cancel covers dismissal without pressing a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * This named preferences file holds REPEAT_MODE and PLAYLIST_MODE, so the modes survive
     * restarts and are shared by everything that opens this name.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a reported PHONE_TYPE_NONE gives
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * One Toast instance is reused, so quickly toggling shuffle or repeat replaces the visible
     * text instead of queuing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * White as the argument means no accent colour was given, so the active colour comes from the
     * foreground colour of the toolbar theme, if one resolves. The inactive colour is that theme's
     * secondary text colour derived from the active one. The transport buttons and time texts take
     * the active colour; the shuffle and repeat indicators start inactive until their update
     * methods recolour them by mode.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor != Color.WHITE) {
            this.activeColor = accentColor;
        } else {
            int decorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (decorTheme != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, decorTheme));
            }
        }
        this.inactiveColor = this.activeColor;
        int decorTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (decorTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, decorTheme), this.activeColor);
        }
        ImageView playTintView = (ImageView) findViewById(R.id.play);
        if (playTintView != null) {
            playTintView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseTintView = (ImageView) findViewById(R.id.pause);
        if (pauseTintView != null) {
            pauseTintView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        ImageView prevTintView = (ImageView) findViewById(R.id.prev);
        if (prevTintView != null) {
            prevTintView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextTintView = (ImageView) findViewById(R.id.next);
        if (nextTintView != null) {
            nextTintView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleTintView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleTintView != null) {
            shuffleTintView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatTintView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatTintView != null) {
            repeatTintView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * The seek bar is looked up again each time because onStop clears it. When the service is
     * playing this playlist, the bar is enabled, set to the duration and position in milliseconds,
     * and refreshed every 1000 ms while playback runs. Otherwise every control is reset to the
     * idle state and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        int position;
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service's now-playing text replaces the title only when there is no
                    // title view or status yet, or when the status is still the no_track message,
                    // so an error or other status text is kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        String info = this.audioService.getNowPlayingText();
                        this.setTrackTitle(info);
                    }
                    position = this.audioService.getPosition();
                    // A position of -1 from the service is shown as progress 0 and time "0:00"; a
                    // duration of -1 is shown as "0:00" in the same way.
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        this.setCurrentTime(text);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        String text = TimeFormatter.format(totalTime);
                        this.setTotalTime(text);
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist.
                        // Progress set from code, such as the updater's, therefore never seeks.
                        // The time label follows the drag in both cases.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();

                // In the idle state the list is redrawn so rows no longer show a playing or paused
                // marker.
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears only the current position and time; the total time and title are left as they are.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTime("0:00");
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Stops the blinker and makes the current-time view visible again, because a blink may have
     * left it invisible. Nothing happens when either the blinker or the view is missing.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible. The blinker is
     * started when playback enters the Paused state and stopped by stopTitleBlink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Builds "listening to" text from the item. A non-empty title is followed by the non-empty
     * artist, album and year in parentheses, then a space and the uri if the item has a url. For
     * example "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a title the uri
     * alone is used, and a null item gives the template with an empty string.
     */
    private String buildTrackDescription(AudioItem item) {
        String otherInfo = "", shoutcastArtist, shoutcastAlbum, shoutcastYear;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                shoutcastArtist = item.artist;
                shoutcastAlbum = item.album;
                shoutcastYear = item.year;
                boolean hasArtist = shoutcastArtist != null && shoutcastArtist.length() > 0;
                boolean hasAlbum = shoutcastAlbum != null && shoutcastAlbum.length() > 0;
                boolean hasYear = shoutcastYear != null && shoutcastYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {

                    title += " (";

                    if (hasArtist) {
                        title += shoutcastArtist;
                        if (hasAlbum) {
                            title += ", ";
                            title += shoutcastAlbum;
                        }
                        if (hasYear) {
                            title += ", ";
                            title += shoutcastYear;
                        }
                    } else if (hasAlbum) {
                        title += shoutcastAlbum;
                        if (hasYear) {
                            title += ", ";
                            title += shoutcastYear;
                        }
                    } else if (hasYear) {
                        title += shoutcastYear;
                    }

                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                otherInfo = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    otherInfo = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, otherInfo);
    }

    /**
     * Re-posts itself on the seek bar every 1000 ms while the service reports playing, and stops
     * when it is not. A paused or stopped player therefore ends the loop until refreshPlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String value = TimeFormatter.format(position);
                        setCurrentTime(value);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // hands the newly loaded playlist to the service, keeping its current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist. When the service has no playlist
        // yet, the new one is simply set; otherwise the current track index and the player state
        // are carried over before the swap.
        if (this.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = this.audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // At both call sites this.playlist has already been replaced by newPlaylist. The
                // carry-over is attempted only when the service's playlist differs from it, and it
                // stops here without touching the service when the two do not have the same order.
                if (! oldPlaylist.isEqualTo(this.playlist)) {
                    if (! oldPlaylist.hasSameOrder(newPlaylist)) {
                        return;
                    }
                    int oldTrackIndex = oldPlaylist.getCurrentIndex();
                    // The old index is kept when the item at it is still the service's current
                    // item. Otherwise the current item is searched in the new playlist by item and
                    // then by uri. An index that cannot be found or is out of range leaves the new
                    // playlist's index as it is.
                    if (oldTrackIndex == -1 || ! AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem oldTrack = this.audioService.getCurrentItem();
                        if (oldTrack != null) {
                            oldTrackIndex = newPlaylist.indexOf(oldTrack);
                            if (oldTrackIndex == -1) {
                                oldTrackIndex = newPlaylist.indexOfUri(oldTrack.uri);
                            }
                        } else {
                            oldTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(oldTrackIndex)) {
                        newPlaylist.setCurrentIndex(oldTrackIndex);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the files on disk, on a background
     * thread. It also marks the current track as playing, streaming or paused in the cache
     * service. The result tells whether any record changed, and onPostExecute redraws the list
     * only then. The loops check isCancelled so onStop can end the sync early.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604206 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            AudioService player = this.activity.audioService;
            boolean updated = false;

            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean cacheQueued = CacheSettings.isAutoDownloadEnabled();
                AudioItem currentItem;
                boolean queueEnabled;
                if (player != null) {
                    // Current-track states are only applied when the service plays this playlist.
                    // Otherwise each item is compared against AudioItem.empty().
                    queueEnabled = currentPlaylist.hasSameOrder(player.getPlaylist());
                    currentItem = queueEnabled ? player.getCurrentItem() : AudioItem.empty();
                    int numItems = currentPlaylist.size();
                    for (int i = 0; i < numItems && ! this.isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // A record flagged as downloaded is cleared when caching is
                                // disabled or its file is gone. A record in the DOWNLOADED state
                                // without the flag gets the flag if the file exists, and is reset
                                // to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (! (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are cacheable and not
                                // live streams are handed to downloadFile. PLAYING or STREAMING
                                // states left on items other than the current track are reset to
                                // STOPPED.
                                if (cacheQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && ! item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    if (! queueEnabled || ! isCurrent) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's state is taken from the player: streaming or
                            // playing while it plays, PAUSED while it is paused. Any other player
                            // state leaves the record unchanged.
                            if (queueEnabled && isCurrent) {
                                AudioCacheService cacheService;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        cacheService = this.activity.cacheService;
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService = this.activity.cacheService;
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (player.isPaused()) {
                                    cacheService = this.activity.cacheService;
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are reconciled with the files on
                    // disk; no playback states are touched.
                    int numItems = currentPlaylist.size();
                    for (int i = 0; i < numItems && ! this.isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (! (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }
            return updated;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            Boolean updated = (Boolean) result;
            if (! this.isCancelled() && updated && (this.activity.trackList != null)) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a state name that is not a
                // PlaybackState constant. Stopped resets progress, buttons and blinking, and
                // clears the title unless it shows the no_track message. Preparing shows the
                // now-playing text and the pause button. Playing runs a full refresh, and Paused
                // starts the blinker. Every state change then redraws the list.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String info = audioService.getNowPlayingText();
                            setTrackTitle(info);
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. A stopped service blanks any other
                // text unless the title already shows no_track.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && ! statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }
                setTrackTitle(msg);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Loaded and expanded playlists go through the same steps. audioPlaying is computed
            // before the playlist is replaced: it is true when the service has no playlist or
            // plays the old one, and it can only be true when audioService is non-null. The user's
            // current modes are captured first and applied to the new playlist; the service is
            // then synced and the list and indicators are refreshed.
            if ("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean audioPlaying = false;
                if (audioService != null) {
                    audioPlaying = (audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameOrder(playlist);
                }
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio604206_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    // A loaded playlist is saved again at once. The expanded branch below skips
                    // this because the manager saves on its own after expanding.
                    savePlaylist();
                    // A service that was on the old playlist, or had none, is pointed at the new
                    // one directly, after syncServicePlaylist has carried over its current track.
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by a fresh expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean audioPlaying = false;
                if (audioService != null) {
                    audioPlaying = (audioService.getPlaylist() == null) || audioService.getPlaylist().hasSameOrder(playlist);
                }
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio604206_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getCurrentShuffleMode());
                    updateRepeatIndicator(getCurrentRepeatMode());
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The Refresh spinner stops even when the manager returned no playlist.
                stopRefreshProgress();
            } else if ("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio604206.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING is acted on, by stopping the Refresh spinner. valueOf
                // throws IllegalArgumentException for an unknown status name.
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    boolean samePlaylist = playlist.hasSameOrder(currentPlaylist);
                    if (samePlaylist) {
                        playlist = currentPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Same rule as in refreshPlaylistView: the requested track is played only if the
                // service is stopped, or paused on another playlist, and the request is consumed
                // either way. autoPlayFirstTrack plays track 0 here without that check.
                if (autoPlayTrack >= 0) {
                    boolean isCurrent = playlist.hasSameOrder(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrack(0);
                    autoPlayFirstTrack = false;
                }
            }

            updateShuffleIndicator(getCurrentShuffleMode());
            updateRepeatIndicator(getCurrentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604206_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604206.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag so the next onStart binds again.
            cacheBound = false;
            serviceJob = null;
        }
    };

    /**
     * SHUFFLE keeps the current drawable and takes the active colour. SEQUENTIAL and any other
     * mode set the shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleInd = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleInd != null) {
            int color = this.inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleInd.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    shuffleInd.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
            }
            shuffleInd.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling reorders the activity's playlist first. The service's playlist is shuffled only if
     * it does not already have the same order as ours after that shuffle, so a service playlist
     * that matches is not shuffled a second time. The mode is stored under "PLAYLIST_MODE" with a
     * synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean different = true;
                if (this.playlist != null) {
                    different = ! currentPlaylist.hasSameOrder(this.playlist);
                }
                if (different) {
                    currentPlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastString != null && toastString.length() > 0) {
            this.showToast(toastString);
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Sets the playlist's current index, then fetches the item through the adapter, so nothing
     * plays without an adapter or an item at that position. With a service, the service gets the
     * playlist and a PLAY intent for the index. The cached title view is cleared so the next
     * refresh looks it up again.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        // play the current track
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {

            if (this.audioService != null) {
                this.audioService.setPlaylist(playlist);
                this.audioService.retryCount = 0;
                this.audioService.setAutoResume(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                this.startService(intent);
                this.trackTitleView = null;

                // Without a bound service, the same PLAY intent is used to bind, and
                // onServiceConnected refreshes the controls; a bound service refreshes them right
                // away.
                if (! this.serviceBound) {
                    // will update UI controls in onServiceConnected()
                    this.bindingStarted = true;
                    this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }
        }
    }

}
