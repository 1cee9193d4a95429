/*
 * Shows a playlist of audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps each track's cache status in step through a bound AudioCacheService. In
 * onCreate the playlist is either built at once from resource arrays or, when the arrays call for
 * expansion, loaded or expanded in the background by Audio604163_PlaylistManager, whose broadcasts
 * reach PlaylistManagerReceiver and replace the playlist field. onStart binds both services and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them
 * again. Playback state comes back through AudioServiceReceiver and a one-second poller, which
 * update the seek bar, time labels, title and play/pause buttons. Menu actions start services with
 * action intents, and setting a track as a ringtone, notification or alarm sound first passes a
 * write-settings check and a storage permission request. Shuffle and repeat modes are kept in
 * shared preferences so they outlive the playlist.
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
 * Activity that owns the playlist screen; it is its own click listener for the control buttons and
 * the adapter's item-click and context-menu listener, so the adapter calls back into onItemClick
 * and onCreateItemContextMenu with list positions.
 */
public class Audio604163 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean debugEnabled = true;
    /**
     * File name under which the playlist manager saves and loads this playlist; the same name goes
     * into the SAVE, LOAD and EXPAND intents and into the load intent handed to the service for
     * background play, so all of them must agree.
     */
    private static final String playlistFilename = "Audio604163_playlist.json";
    /**
     * Name of the shared preferences file that holds only the repeat and shuffle modes; list
     * scroll position and player state go to the activity's own getPreferences file instead.
     */
    private static final String audioStatePrefs = "net.mivorio.dev528355.app520497.AudioActivity";
    /**
     * Key for the saved repeat mode, stored as the enum name; an unknown stored name would make
     * RepeatMode.valueOf throw when the mode is read.
     */
    private static final String repeatModePrefKey = "REPEAT_MODE";
    /**
     * Key for the saved shuffle mode, stored as the enum name and read back with
     * ShuffleMode.valueOf, defaulting to SEQUENTIAL when the key is absent.
     */
    private static final String shuffleModePrefKey = "PLAYLIST_MODE";
    /**
     * Passed to TrackLabels.getLabel to build share text when no title or URI gives any.
     */
    int trackIndex = -1;
    /**
     * True when the track resource arrays describe a playlist that the playlist manager has to
     * expand; it decides whether onStop saves the playlist, whether onRestart reloads it and
     * whether the refresh action is shown, and it is kept across recreation in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Playlist shown in the list; null until it is built or loaded, and it can be swapped for the
     * service's own instance in onServiceConnected or for the manager's instance when a load or
     * expansion finishes.
     */
    private Playlist playlist;
    /**
     * When set, track 0 is played once both the playlist and the service are available;
     * updatePlaylistView and onServiceConnected clear it after acting on it.
     */
    private boolean autoPlayPending;
    private int backgroundColor;
    /**
     * Colour used for the buttons, time labels, title and active mode indicators; applyColorTheme
     * replaces this initial value when a toolbar theme resolves or an explicit colour is given.
     */
    private int primaryColor = -536870913;
    /**
     * Colour for inactive shuffle and repeat indicators; applyColorTheme sets it to primaryColor
     * and then to the theme's secondary text colour when a toolbar theme resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitleText; it is saved in the instance state and compared with
     * the no_track string to decide whether now-playing text may replace what is shown.
     */
    private String statusText;
    /**
     * Refresh action whose action view is expanded to show progress; null before the options menu
     * exists or when the refresh item was removed, in which case animation requests are remembered
     * in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to start the refresh animation that arrived before the menu item existed,
     * so onCreateOptionsMenu can start it; it is saved in the instance state too.
     */
    private boolean startProgressWhenReady;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Set once the audio service connection reports in; together with bindingPending it keeps
     * bindService from being called twice and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called for the audio service, before the connection arrives,
     * so onStart does not bind again while a bind is still under way.
     */
    private boolean bindingPending = false;
    /**
     * Bound audio service; null until the connection arrives and again after onDestroy, so every
     * use checks it first.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set right after bindService is called for the cache service, not when it connects, so it
     * also means that a bind is outstanding and onStop must unbind.
     */
    private boolean cacheServiceBound;
    private PendingTask cacheStatusListener;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The following fields contain information about the track information dialog.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is showing; saved so the dialog's scroll position is
     * captured, and cleared by the dialog's OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied when the description is shown; showTrackInfo resets it to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * This and the following strings hold the text shown in the info dialog; showTrackInfo or the
     * asset-failure path fills them, onPrepareDialog reads them, and all of them survive
     * recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is under way; non-null means a lookup is pending, and it is saved as
     * a Parcelable so onCreate can restore it.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup, kept so it can be cancelled from the progress dialog or in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value skips the network lookup in isNewHtml and gets an
     * empty result at once; it is volatile and is saved in the instance state.
     */
    volatile String lastBadHtml;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Sound action, given as a menu group value, that is waiting for a permission result; -1 means
     * none, and each result or refusal resets it.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting for a permission result; -1 means none and it is
     * reset together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Background cache reconciliation started when the cache service connects; onStop cancels it.
     */
    private TrackCacheTask cacheTask;
    /**
     * These flags decide which entries the context and options menus offer; each starts as true.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * These view references are looked up lazily and cached; onStop clears seekBar and
     * trackTitleView so they are looked up again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility for the next blinker tick; each tick flips it, so the current time label
     * alternates between shown and hidden.
     */
    private boolean titleVisible = false;
    /**
     * Blinks the current-time label while playback is paused: each tick applies titleVisible and
     * flips it; stopBlinking stops the timer and makes the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Handler created with the activity, so runnables posted to it run on the thread that created
     * the activity; used to do dialog work after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service for the playback position and moves the seek bar and current-time label;
     * it reschedules itself only while the service is playing, so polling ends on pause or stop
     * until updatePlaybackUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int newPosition = audioService.getCurrentPosition();
            // The service reports -1 when it has no position, and the label then shows 0:00
            // instead of a formatted time.
            if (newPosition != -1) {
                seekBar.setProgress(newPosition);
                setCurrentTimeText(TimeFormatter.format(newPosition));
            } else {
                seekBar.setProgress(newPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000); // Restart timer for another update
            }
        }
    };

    /**
     * Called with -1 as the colour when the background is to stay unchanged; the control bar
     * background and the tint colours are handled separately.
     */
    @Override
    protected final void applyColors(int color, int primaryColor) {
        if (color != -1) {
            backgroundColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        // Passing primaryColor through makes applyColorTheme derive it from the toolbar theme when
        // it is -1.
        applyColorTheme(primaryColor);
    }

    /**
     * Display rotation read in onCreate; -1 until then or when no display is available.
     */
    private int displayRotation = -1;
    /**
     * Static, so every instance of this activity shares one ad policy.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Expands the refresh action view as a progress indicator; without a menu item yet it only
     * sets startProgressWhenReady, which onCreateOptionsMenu checks.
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
     * Collapses the refresh action view when it exists and always clears the pending request, so a
     * later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the activity class list from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No playlist or a position outside it leaves the menu empty.
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);

        // The track info entry is offered only when the item exists; otherwise the header shows a
        // generic title.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title); // Item title
            menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only on devices with telephony, the same test setTrackAsSound
        // repeats before acting.
        if (showRingtoneOption && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption) {
            menu.add(MENU_GROUP_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption) {
            menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean trackPlayed = false;

        int id = item.getItemId();
        // Items without an id do not belong to the track menu, so the base class handles them.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_TRACK_INFO:
                // Setting trackInfoItem before showing the progress dialog is required, because
                // onPrepareDialog starts the lookup only when that field is non-null.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        trackInfoItem = audioItem;

                        // The track info is obtained in onPrepareDialog
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case MENU_GROUP_SET_RINGTONE:
                if (showRingtoneOption) {
                    // Below Android M canWriteSettings is always true; otherwise the user is first
                    // sent to the system screen and the action resumes in onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, id);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, id);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(MENU_GROUP_SET_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(MENU_GROUP_SET_ALARM, id);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (showShareOption) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            // buildListeningToText always wraps its text in the listening_to
                            // string, so the length check below catches only a format that comes
                            // out empty.
                            String text = buildListeningToText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                            }

                            // Share text
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(Audio604163.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio604163.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case MENU_GROUP_BACKGROUND_PLAY_TRACK:
                // Background play: the track is downloaded first and the cache service fires a
                // PLAY pending intent afterwards, so only cacheable, non-live tracks qualify.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code is drawn for each PendingIntent, because
                        // PendingIntents that differ only in their extras would otherwise share
                        // one record and the later ones would carry the first one's extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", id);
                        // Player type 0 is the value every PLAY and START intent in this class
                        // sends.
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604163_PlaylistManager.getIntentPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }

                        // Lets the service reload the saved playlist when it is started later
                        Intent loadIntent = Audio604163_PlaylistManager.createLoadIntent(this, playlistFilename);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        // A null PendingIntent means nothing can be played, so the user is told
                        // and the download is not requested.
                        if (autoPlayPendingIntent != null) {
                            // When the cache service is bound the download is requested directly;
                            // otherwise the service is started with a DOWNLOAD intent carrying the
                            // same URI and autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent cacheServiceIntent =
                                        new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(cacheServiceIntent);
                            }

                            trackPlayed = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_BACKGROUND_DOWNLOAD_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // An unbound cache service is reached by starting it with a DOWNLOAD
                        // intent after the switch; a bound one is asked directly.
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case MENU_GROUP_BACKGROUND_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAYLIST_PLAY_TRACK:
                // playTrackAt selects the position and asks the service to play it; the analytics
                // event follows after the switch.
                playTrackAt(id);
                trackPlayed = true;
                break;

            case MENU_GROUP_SERVICE_PAUSE_TRACK:
                // Pause and stop apply only when the service is playing this playlist and the
                // chosen row is its current track; other rows are ignored.
                if (audioService != null && playlist != null) {
                    if (isServicePlayingPlaylist() && playlist.isCurrentIndex(id)) {
                        // Retries are reset and autoplay is turned off before the pause intent, so
                        // the service does not restart playback on its own.
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    }
                }
                break;

            case MENU_GROUP_SERVICE_STOP_TRACK:
                if (audioService != null && playlist != null) {
                    if (isServicePlayingPlaylist() && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    }
                }
                break;

            case MENU_GROUP_SERVICE_RESTART_TRACK: {
                // Restart seeks the service to 0 when it is on this very track, and in every case
                // resets the cache service's saved position for the track's URI to 0, so the next
                // play starts from the beginning.
                boolean positionReset = false;

                if (audioService != null && playlist != null) {
                    boolean isServicePlayingPlaylist = playlist.matches(audioService.getPlaylist());
                    if (isServicePlayingPlaylist && playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(id), 0);
                        }

                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(id), 0);

                        positionReset = true;
                    }

                    // The list is redrawn only when a position was actually reset, so the rows
                    // show the new resume point.
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_BACKGROUND_DELETE_TRACK:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        // Deleting goes through a DELETE intent when the cache service is not
                        // bound, otherwise through a direct call.
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            // Unknown groups are left to the base class and their result is returned unchanged.
            default:
                return super.onContextItemSelected(item);
        }

        if (intent != null) {
            startService(intent);
        }

        // Only the play actions set trackPlayed, so each of them logs one play event.
        if (trackPlayed) {
            getEventName();
            getString(R.string.Audio604163_activity_title);
            Analytics.logEvent("Audio", "Play", "Audio604163");
        }

        return true;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604163_activity_title);

        // The music controls stub is inflated here; setInflatedId(View.NO_ID) leaves the inflated
        // root with the id its layout defines, and a null result hides the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them often; the other buttons only need their click listener.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, which lets it skip relayout when the
        // adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showInitialTrackInfo = false;

        // Restores what onSaveInstanceState wrote, under the same keys; a restored trackInfoItem
        // means a lookup was interrupted.
        if (savedInstanceState != null) {
            showInitialTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showInitialTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showInitialTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is put back on the title view at once so the control bar
            // does not flash the default.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent i = getIntent();
        if (i != null) {
            // A track position passed by the caller is played once the service and playlist are
            // ready; -1 when the extra is absent.
            autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = i.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading, for example after a rotation, the activity reuses
        // its current playlist instead of starting a second load.
        boolean isLoadingPlaylist = Audio604163_PlaylistManager.isLoading(this);
        if (!isLoadingPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604163_track_types, R.array.Audio604163_track_files);

            // Expandable playlists come from the saved file; if that file is not usable the
            // manager answers PLAYLIST_NOT_LOADED and the receiver starts an expansion.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Accept a saved playlist up to a day old unless track info is being shown
                long maxAge = showingTrackInfo ? 0 : showInitialTrackInfo ? 0 : 86400000; // 86400000 is milliseconds in a day
                loadPlaylistFromFile(maxAge);
            } else {
                // Non-expandable playlists are built at once from the files, titles, descriptions
                // and types arrays, with the saved shuffle and repeat modes applied.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio604163/playlist_71";
                Playlist.PlaylistExpander trackBuilder = builder.fromResources(this,
                        R.array.Audio604163_track_files, R.array.Audio604163_track_titles,
                        R.array.Audio604163_track_descriptions, R.array.Audio604163_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.name = getClass().getName();
                playlist = trackBuilder.build();
                updatePlaylistView();
            }
        } else {
            // With a saved bundle these values were already restored, so they are worked out again
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604163_track_types, R.array.Audio604163_track_files);

                needRefreshAction = playlistExpandable;
            }

            playlist = Audio604163_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                updatePlaylistView();
            }

            // If an expansion is running, the refresh animation is started so the user sees it
            // continuing.
            if (Audio604163_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the tint colours from the toolbar theme.
        applyColorTheme(-1);
    }

    private void savePlaylistToFile() {
        // Save the playlist to a file in the internal app storage
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.action.SAVE",
                null, this, Audio604163_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", playlistFilename);
        Audio604163_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces the field
     * and is pushed to the list, indicators and service; a failed load starts an expansion; an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // holds no playlist or one that matches the old one.
                boolean setService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                // The modes are read before the loaded playlist replaces the field, and they
                // overwrite the loaded playlist's own modes, so the user's saved choices win over
                // what the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604163_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded playlist is saved again straight away, so the file reflects the
                    // modes and index that were just applied.
                    savePlaylistToFile();

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // If the service is paused on this playlist, the time label starts blinking,
                    // the same as after a fresh bind.
                    if (audioService != null && isServicePlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is expanded from the resource arrays; the answer
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean setService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604163_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updatePlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (setService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The animation stops even when no playlist came back, so it never keeps running
                // after the manager has answered.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // PlaylistStatus.valueOf throws for a name that is not an enum constant; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus ps = PlaylistStatus.valueOf(statusCode);
                    switch (ps) {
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
     * Hands the new playlist to the service, keeping the service's current track selected when it is the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without both a service and a playlist; when the service already holds a
        // playlist that does not match, it also returns without changing the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very instance, no index needs reconciling
                // and only the playback state is copied.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // If track index is changed or is mismatched, try to find the track that is playing or selected
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one out of range, leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playlist carries the service's playback state, which saveListState later
                // writes under "playerState".
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Retries are reset whenever the service gets a new playlist, so attempts on the
            // previous list do not carry over.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Context menu group ids; they must stay distinct, and the three sound groups also serve as
     * permission request codes that onRequestPermissionsResult switches on.
     */
    private final static int MENU_GROUP_SET_RINGTONE = 1;
    private final static int MENU_GROUP_SET_NOTIFICATION = 2;
    private final static int MENU_GROUP_SET_ALARM = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_TRACK_INFO = 6;
    private final static int MENU_GROUP_BACKGROUND_PLAY_TRACK = 11;
    private final static int MENU_GROUP_BACKGROUND_DOWNLOAD_TRACK = 12;
    private final static int MENU_GROUP_BACKGROUND_CANCEL_DOWNLOAD = 13;
    private final static int MENU_GROUP_PLAY_TRACK = 14;
    private final static int MENU_GROUP_PLAYLIST_PLAY_TRACK = 15;
    private final static int MENU_GROUP_SERVICE_PAUSE_TRACK = 16;
    private final static int MENU_GROUP_SERVICE_STOP_TRACK = 17;
    private final static int MENU_GROUP_SERVICE_RESTART_TRACK = 18;
    private final static int MENU_GROUP_BACKGROUND_DELETE_TRACK = 19;

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getString(R.string.Audio604163_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604163");
    }

    private void playTrackAt(int position) {
        // Selecting the row in the playlist first lets the adapter and the service both see the
        // new current index.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        // Without a bound service or a row item only the selection changes; nothing is played.
        if (audioItem == null || audioService == null) {
            return;
        }

        // The service gets this playlist and a clean retry and autoplay state before the play
        // intent arrives, so the index in the intent refers to this list.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
        startService(intent);

        // With the reference cleared, updatePlaybackUi's title check passes and it writes the
        // service's now-playing text, and setTrackTitleText looks the view up again.
        trackTitleView = null; // clear cached reference if service not already started
        if (!serviceBound) {
            bindingPending = true;
            // Binding with the play intent brings the connection in; onServiceConnected then
            // refreshes the UI, while an existing binding refreshes it right away.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // The START intent binds with BIND_AUTO_CREATE, which creates the service if needed
        // without delivering a command.
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag is set right after the call, so onStop unbinds even if the connection never
        // arrived.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Receivers are created only when their field is null; onStop unregisters them and sets
        // the field back to null, which keeps register and unregister paired.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls now; if the service is not bound yet they show the idle state
        // until onServiceConnected runs.
        updatePlaybackUi();
    }

    private void loadPlaylistFromFile(long maxAgeMilliseconds) {
        // Asks the manager to load the saved playlist, passing the age limit in milliseconds; the
        // answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent i = new Intent("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.action.LOAD",
                null, this, Audio604163_PlaylistManager.class);
        i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", playlistFilename);
        i.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(i);
    }

    private boolean isServicePlayingPlaylist() {
        // True only when both the service and the playlist exist and the playlist matches the
        // service's; most controls and broadcasts act only in that case.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Looked up again on each call because onStop clears the cached seek bar.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Two states: the service on this playlist gets an enabled seek bar scaled to the
            // track, anything else resets the controls to 0:00 and the no_track title.
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The maximum is the track length, in the same unit as getCurrentPosition, so
                    // positions map straight onto progress.
                    seekBar.setMax(audioService.getDuration());      // the track duration
                    // The title is replaced only when no view is cached, no status is set, or the
                    // status is still the no_track placeholder, so other text already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int newPosition = audioService.getCurrentPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTimeMilli = audioService.getDuration();
                    // A duration of -1 means unknown and shows as 0:00.
                    setTotalTimeText(totalTimeMilli != -1 ? TimeFormatter.format(totalTimeMilli) : "0:00");

                    // Restarts the one-second poller, which stopped itself when playback paused.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek; the poller's setProgress calls report fromTouch as
                        // false and are ignored here, so they do not feed back into the service.
                        if (fromTouch && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                // Blinking stops and the list is redrawn so no row keeps showing a play state.
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void expandPlaylist() {
        // Seeds the manager with an empty playlist that already carries the id, name and current
        // modes, then passes the four resource array ids and asks it to save after expanding; the
        // answer is PLAYLIST_EXPANDED or ERROR.
        final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604163.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio604163_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio604163/playlist_71";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        Audio604163_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604163_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604163_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604163_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604163_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING reaches the
        // receiver.
        startRefreshAnimation();
    }

    private void updatePlaylistView() {
        // Creates the adapter on the first call and only swaps its playlist later, then restores
        // the saved scroll position and handles any pending autoplay.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604163));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Autoplay waits for both the playlist and the service, so onServiceConnected covers the
        // case where the service comes second.
        if (playlist == null || audioService == null) {
            return;
        }

        // && binds tighter than ||, so the track plays when the service is stopped, or when it is
        // paused on a different playlist; a service paused on this playlist is left alone.
        if (autoPlayTrack >= 0) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrackAt(autoPlayTrack);
            }

            // The requested track is consumed once whether or not it played, so a later list
            // update does not replay it.
            autoPlayTrack = -1; // reset after playing requested track
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());

            if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                playTrackAt(0);
            }
        } else {
            // Neither kind of autoplay is pending, so nothing more is done.
            return;
        }

        autoPlayPending = false;
    }

    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(audioStatePrefs, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // Falls back to the OFF name when nothing is saved; null is returned only if no
        // preferences object is available.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(repeatModePrefKey, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Order of sources: the saved preference, then the playlist's mode, then the service's,
        // then OFF.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        // Same as the repeat mode, with SEQUENTIAL as the default name when nothing is saved.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(shuffleModePrefKey, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order of sources: the saved preference, then the playlist's mode, then the service's,
        // then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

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

    private void restoreListScroll() {
        // Reads the first fully visible row that saveListState stored in the activity's private
        // preferences, 0 if none was stored, and scrolls there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int desiredListIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(desiredListIndex);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void saveListState() {
        // Stores the first fully visible row, with the player state and current index, so the list
        // opens at the same place next time.
        if (layoutManager == null) return;

        int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION, for example with an empty list or no row fully visible, is stored as 0.
        if (firstVisibleItem == RecyclerView.NO_POSITION) {
            firstVisibleItem = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstVisibleItem);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before the activity goes
                // on pausing.
                editor.commit();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved on every pause, not only when leaving, so a recreation
        // restores it.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog scroll offset is read from the live view only while the dialog is showing;
        // otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollview = trackInfoView.findViewById(R.id.scrollview);

                if (scrollview != null) {
                    trackInfoScrollY = scrollview.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio604163_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the playlist to a file in the internal app storage unless a save is already running
            if (!Audio604163_PlaylistManager.isSaving(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // bindingPending covers a bind whose connection has not arrived yet, which still has to be
        // unbound.
        if (bindingPending || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The views are looked up again after restart, and a null trackTitleView makes
        // updatePlaybackUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        // Stopped here so it does not keep running while the screen is hidden; onRestart may start
        // a new expansion.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        blinker.stop();
        super.onDestroy();
    }

    @Override
    protected final boolean shouldShowAds() {
        // The base activity asks whether ads may be shown; the shared policy decides.
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is loaded again into the content layout after the base refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604163_activity_title);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int shuffleMode = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(shuffleMode);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatSetting = getRepeatMode();
                int repeatMode = R.id.repeat_mode_off;

                switch (repeatSetting) {
                    case ONE_TRACK:
                        repeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(repeatMode);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareMenu) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // Keeping the item lets startRefreshAnimation expand it later, and a request made
            // before the menu existed is carried out now.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;

            case R.id.share:
                String text = "";

                // With a prepared service the text is "listening to" plus its now-playing text,
                // unless that is empty or the no_track placeholder, followed by the item's URL
                // when it has one; for example title text T and URL U give the listening_to text
                // for T, a space, then U.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            text += text.length() > 0 ? " " : "";
                            text += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildListeningToText(audioItem);
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                success = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items do not set success, so the base class also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                // Repeat items act only when a playlist exists; otherwise the base class gets the
                // item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first so the expanded list reopens at the same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604163_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604163");
                success = true;
                break;
        }

        return success || super.onOptionsItemSelected(item);
    }

    private String buildListeningToText(AudioItem audioItem) {
        // Formats an item for sharing: the title, then album, artist and year in brackets as far
        // as they are present, then the URL when hasUrl is true; an item without a title uses its
        // URI; the result is always wrapped in the listening_to string.
        String trackInfo = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;

                // Worked example: title "A", album "B", no artist, year "1999" gives "A (B,
                // 1999)"; only artist "C" gives "A (C)"; with no album, artist or year the title
                // stays bare.
                trackInfo = !showAlbum && !showArtist && !showYear ? title
                        : title + " ("
                        + (showAlbum ? album
                        + (showArtist ? ", " + artist : "")
                        + (showYear ? ", " + year : "")
                        : showArtist ? artist
                        + (showYear ? ", " + year : "")
                        : showYear ? year : "")
                        + ")";

                // The URI follows after a space, or with no space if the text were still empty.
                trackInfo += audioItem.hasUrl() ? (trackInfo.length() > 0 ? " " : "") + audioItem.uri : "";
            } else {
                String filename = audioItem.uri;

                if (filename != null && filename.length() > 0) {
                    trackInfo = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);

    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMessage) {
        // Sets the mode on the local playlist, shuffling it when turned on, then on the service's
        // playlist, persists the choice and shows the optional toast.
        if (playlist != null) {
            playlist.shuffleMode = newMode;

            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = newMode;

                // The service's list is shuffled only when hasSameOrder reports that it does not
                // already have the local order, so a list shared with the activity is not shuffled
                // twice.
                if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                    if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(newMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under the shuffle key, from which getShuffleMode reads it first.
                editor.putString(shuffleModePrefKey, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        // Applies the mode to the service and to the playlist, redraws the indicator, persists the
        // name for getRepeatMode and shows the optional toast.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        updateRepeatIndicator(newMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(repeatModePrefKey, newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service is playing and on this playlist; in every
        // other case the play button shows.
        boolean playingPlaylist = isPlaying && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleSetting) {
        // SEQUENTIAL shows the plain shuffle icon in the secondary colour and SHUFFLE tints it in
        // the primary colour; any other value falls back to the plain icon in the secondary
        // colour.
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (img != null) {
            int fg;

            switch (shuffleSetting) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    fg = secondaryColor;
                    break;
                case SHUFFLE:
                    fg = primaryColor;
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatSetting) {
        // OFF shows the repeat icon in the secondary colour; ONE_TRACK shows the repeat-one icon
        // and ALL_TRACKS the repeat icon, both in the primary colour.
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        int fg = secondaryColor;

        if (img != null) {
            switch (repeatSetting) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    fg = primaryColor;
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    fg = primaryColor;
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int pc = ThemeUtils.resolveColor(Audio604163.this, R.attr.colorPrimary);
                    img.setColorFilter(pc);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
                    return;
            }

            img.setColorFilter(fg, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Managed dialog ids for showDialog: one shows the collected track info, the other is the
     * progress dialog during a lookup.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Leaving the dialog by OK or by cancelling clears the flag, so a
                                // recreation does not reopen it.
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
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the lookup and removes the dialog, so the
                        // next request builds a fresh one and starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                // The track info task itself is started in onPrepareDialog()
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Content is filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a rule line and a text view, all shown
                    // when the value is non-empty and all hidden otherwise; album, year, stream
                    // statistics and description follow the same pattern.
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistField = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistField != null) {
                            artistField.setText(trackInfoArtist);
                            artistField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistField != null) {
                            artistField.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumField = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumField != null) {
                            albumField.setText(trackInfoAlbum);
                            albumField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumField != null) {
                            albumField.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearField = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearField != null) {
                            yearField.setText(trackInfoYear);
                            yearField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearField != null) {
                            yearField.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastField = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setText(trackInfoShoutcast);
                            shoutcastField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastField != null) {
                            shoutcastField.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionField != null) {
                            descriptionField.setText(trackInfoDescription);
                            descriptionField.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the description has been
                                // laid out; otherwise there is not yet enough content to scroll to
                                // the saved offset.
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
                        if (descriptionField != null) {
                            descriptionField.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Without a pending item there is nothing to look up and the progress dialog is
                // dismissed through the handler.
                if (trackInfoItem != null) {
                    final AudioItem currentItem = trackInfoItem;

                    // Live streams get network statistics from StreamInfoTask unless their URI
                    // equals lastBadHtml, in which case an empty result is shown at once.
                    if (currentItem.type.isLiveStream()) {
                        if (isNewHtml(currentItem.uri)) {
                            trackInfoItem = currentItem;

                            TrackInfoTask.Listener getStreamInfo = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoLoaded(LoadResult result) {
                                    showTrackInfo(currentItem, result);
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(getStreamInfo);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{currentItem.uri});
                        } else {
                            showTrackInfo(currentItem, LoadResult.empty());
                        }
                    } else {
                        // Get some of the track info from the metadata in the file or on the web
                        trackInfoItem = currentItem;

                        // Other tracks read their metadata: assets through a file descriptor,
                        // anything else through a remote task, both reporting to the same
                        // listener.
                        TrackInfoListener getMetadata = new Audio604163_TrackInfoLoadedListener(this, currentItem);

                        if (currentItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(getMetadata);
                            trackInfoTask = assetInfoTask;

                            try {
                                // The playlist folder is put in front of the asset name when it is
                                // set; for example folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folder = playlist != null && playlist.folder != null && !"".equals(playlist.folder) ? playlist.folder + "/" : "";
                                String path = folder + currentItem.uri;
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                // Posted so the dialog swap happens after onPrepareDialog has
                                // returned, not while the progress dialog is still being prepared.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = currentItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = currentItem.description;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(getMetadata);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{currentItem.uri});
                        }
                    }
                } else {
                    // Posted for the same reason: removing the dialog that is being prepared is
                    // deferred until preparation returns.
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

    /** Forgets the finished track info lookup and the item it was for. */
    void clearTrackInfoTask() {
        // With both fields cleared, onSaveInstanceState stores no item and onCreate no longer
        // counts a lookup as pending.
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so that showDialog builds it for the new item. */
    void discardTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Shows a lookup result: clears the pending task and item at once, then on the handler thread
     * swaps the progress dialog for the info dialog filled from the item and the result.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The result is compared to LoadResult.empty() by reference, so only that
                    // exact empty result skips the statistics.
                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");

                        // A song title from the stream goes below the item title after a blank
                        // line; for example "Station", two line separators, then "Song".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // Any non-zero online value counts as online, followed by listener counts,
                        // peak, maximum and bitrate, one per line.
                        sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(newline);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // True only for a non-null URI that differs from lastBadHtml; null counts as not new, so
        // such a stream gets an empty result.
        if (html != null) {
            if (!html.equals(lastBadHtml)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it must
     * differ from the menu group values used as permission request codes.
     */
    private static final int REQUEST_CODE_MODIFY_SYSTEM_SETTINGS = 50;

    // Sound types handed to SetRingtoneService
    private static final int SOUND_RINGTONE = 1;
    /**
     * The sound types are 1, 2 and 4 and getSoundTypeName maps exactly these three to names; any
     * other value makes it throw.
     */
    private static final int SOUND_NOTIFICATION = 2;
    private static final int SOUND_ALARM = 4;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MODIFY_SYSTEM_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, SOUND_RINGTONE);
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, SOUND_NOTIFICATION);
                }
                break;

            case MENU_GROUP_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, SOUND_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, including ones the base class handles.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean canWriteSettings() {
        // Write-settings permission exists only from Android M; earlier versions are always
        // treated as allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // No TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on a device
        // without a phone radio, counts as none.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(final int permissionType, final int trackIndex) {
        // The action is remembered before the settings screen opens, because the result arrives
        // later in onActivityResult.
        pendingPermissionType = permissionType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen where the user can allow this package to
                                // modify system settings; the result comes back with
                                // REQUEST_CODE_MODIFY_SYSTEM_SETTINGS.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, REQUEST_CODE_MODIFY_SYSTEM_SETTINGS);
                                break;

                            default:
                                // Declining or cancelling drops the pending action so a later
                                // result does not act on it.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void setSoundWithPermission(final int requestType, final int trackIndex) {
        // The second step of setting a sound: without storage permission it asks for it,
        // explaining first when the system suggests so, with the menu group as request code; with
        // permission it sets the sound at once.
        pendingPermissionType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously; the permission is requested
                // only after the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio604163.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
                // Result will be passed to onRequestPermissionsResult().
            }
        } else {
            // Maps the menu group to a sound type; for example MENU_GROUP_SET_ALARM (3) becomes
            // SOUND_ALARM (4).
            switch (requestType) {
                case MENU_GROUP_SET_RINGTONE:
                    setTrackAsSound(trackIndex, SOUND_RINGTONE);
                    break;

                case MENU_GROUP_SET_NOTIFICATION:
                    setTrackAsSound(trackIndex, SOUND_NOTIFICATION);
                    break;

                case MENU_GROUP_SET_ALARM:
                    setTrackAsSound(trackIndex, SOUND_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void setTrackAsSound(int trackIndex, int soundType) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and telephony for ringtones; each failure shows a toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                            Toast.LENGTH_LONG).show();

                    return;
                }

                if (!hasTelephony() && soundType == SOUND_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService receives the item, the playlist folder and the sound type,
                // and its result comes back as RINGTONE_SET or ERROR broadcasts.
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // Only the fully mounted state counts; read-only and other states report false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String getSoundTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
            case SOUND_RINGTONE:
                resId = R.string.ringtone;
                break;

            case SOUND_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case SOUND_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                // Only the three sound constants have names; setTrackAsSound passes these only.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resId);
    }

    private void showToast(String message) {
        // One Toast is reused and its text replaced, so quick repeated taps update the message
        // shown instead of queueing toasts.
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

    /**
     * Checks in the background each playlist entry in the cache against the files on disk and,
     * when a player is bound, against what is playing; it returns true when any status changed so
     * the list is redrawn.
     */
    final class TrackCacheTask extends AsyncTask<Void, Void, Boolean> {
        Audio604163 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean cachedListView = false;

            // Without a playlist or a cache service nothing can be checked and the result is
            // false.
            if (currentPlaylist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }

                return cachedListView;
            }

            // When the main cache is disabled, every downloaded entry counts as missing, because
            // the exists checks below require allowMainCache.
            boolean allowMainCache = CacheSettings.isEnabled();
            boolean allowQueueRefresh = CacheSettings.isAutoDownloadEnabled();

            if (player != null) {
                boolean isServicePlaylist = currentPlaylist.matches(player.getPlaylist());
                // When the service is on another playlist the current track is the empty item, so
                // no row here should count as current.
                AudioItem currentTrack = isServicePlaylist ? player.getCurrentItem() : AudioItem.empty();

                for (int i = 0, count = currentPlaylist.size(); (i < count) && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);

                    if (item != null) {
                        String filename = item.uri;
                        boolean isCurrent = item.matches(currentTrack);

                        if (activity.audioCacheService.hasEntry(filename)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(filename);

                            // An entry marked downloaded whose file is gone, or whose main cache
                            // is disabled, loses the mark.
                            if (ci.downloaded) {
                                // Keep the cached state only while the cached file can still be played
                                boolean exists = allowMainCache && activity.audioCacheService != null
                                        && ci.fileName != null && ci.fileName.length() > 0
                                        && new File(activity.audioCacheService.getLocalPath(ci.fileName)).exists();

                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    cachedListView = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = allowMainCache && activity.audioCacheService != null
                                        && ci.fileName != null && ci.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getLocalPath(ci.fileName)).exists());

                                if (exists) {
                                    activity.audioCacheService.setDownloaded(filename, true);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }

                                cachedListView = true;
                            }

                            // If queued, make sure the file is actually downloading
                            CacheItem.CacheState cs = ci.state;

                            // With auto-download on, queued cacheable tracks are asked to download
                            // again so a queued entry does not sit idle.
                            if (allowQueueRefresh && cs == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if (cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING) {
                                // Only the service's current track may be shown as playing
                                if (!isServicePlaylist || !isCurrent) {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    cachedListView = true;
                                }
                            }

                        }

                        // The current track's status follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves it
                        // unchanged.
                        if (isServicePlaylist && isCurrent) {
                            if (player.isPlaying()) {
                                if (player.isStreaming())
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);

                                cachedListView = true;
                            } else if (player.isPaused()) {
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);

                                cachedListView = true;
                            }
                        }
                    }
                }

            } else {
                // Without a bound player only the downloaded-file checks run; playback statuses
                // are not touched.
                for (int i = 0, count = currentPlaylist.size(); (i < count) && !isCancelled(); i++) {
                    AudioItem item = currentPlaylist.getItem(i);

                    if (item != null) {
                        String filename = item.uri;

                        if (activity.audioCacheService.hasEntry(filename)) {
                            CacheItem ci = activity.audioCacheService.getCacheItem(filename);

                            if (ci.downloaded) {
                                boolean exists = allowMainCache && activity.audioCacheService != null
                                        && ci.fileName != null && ci.fileName.length() > 0
                                        && new File(activity.audioCacheService.getLocalPath(ci.fileName)).exists();

                                if (!exists) {
                                    activity.audioCacheService.setDownloaded(filename, false);
                                    cachedListView = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = allowMainCache && activity.audioCacheService != null
                                        && ci.fileName != null && ci.fileName.length() > 0
                                        && (new File(activity.audioCacheService.getLocalPath(ci.fileName)).exists());

                                if (exists) {
                                    activity.audioCacheService.setDownloaded(filename, true);
                                } else {
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }

                                cachedListView = true;
                            }
                        }
                    }
                }
            }

            return cachedListView;
        }

        @Override
        protected final void onPostExecute(final Boolean cacheChanged) {
            if (isCancelled() || !cacheChanged.booleanValue() || activity.recyclerView == null) {
                return;
            }

            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                Intent intent;

                // Play hands this playlist to the service and plays its current index, or 0
                // without a playlist, so the button works even after the service played another
                // list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getString(R.string.Audio604163_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604163");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next go to it; otherwise only the
            // highlighted row moves and nothing plays.
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isServicePlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggle between sequential and shuffled playback
            Playlist.ShuffleMode shuffle = getShuffleMode();

            // Any mode other than SEQUENTIAL is turned off, so the button toggles between the two.
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode loop = getRepeatMode();

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (loop) {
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

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            //get service
            audioService = (AudioService) b.service.get();

            serviceBound = true;
            updatePlaybackUi();

            // If the service is paused on this playlist the time label starts blinking at once.
            if (audioService != null && isServicePlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with a non-empty matching playlist keeps it and the activity adopts
                // that instance, so both see the same index and order; a service with no tracks
                // gets the activity's playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay has the same rule as in updatePlaylistView: play when stopped, or when
                // paused on another playlist, and consume the request either way.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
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

            // Setting indicators here just in case it has to wait for service
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheServiceBound = true;
            audioCacheService.setCacheFilename("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604163_cache.dat");
            cacheTask = new TrackCacheTask();
            cacheTask.activity = Audio604163.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The binding itself stays in place, so onStop still unbinds only when the flag is
            // set.
            cacheServiceBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * Track position requested through the launch intent; -1 means none, and it is reset once
     * acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Registered in onStart for the ringtone result and error broadcasts; both are received
     * without any action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                //Are we playing or paused
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // While preparing, the controls already show the pause button and a zero
                        // position, and the title shows what is being loaded.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi reads duration and position and restarts the poller.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Pausing shows the play button and starts blinking the time label.
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // The seek bar may have been cleared in onStop, so it is looked up again
                        // before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is emptied unless it already shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates pushed by the service move the seek bar at once,
                    // independently of the poller.
                    int newPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormatter.format(newPosition));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the status text unless stopped and track title already describes state.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track placeholder; a non-empty
                // text is blanked while the service is stopped and the title is not the
                // placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitleText(nowPlayingText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // A service error is shown in place of the track title until the next status text
                // replaces it.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    private void stopBlinking() {
        // Does nothing until the time label has been looked up; it always leaves the label visible
        // so a stop in mid-blink cannot leave it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String timeText) {
        // Looks the label up once and caches it; if the layout has no such view the text is
        // dropped.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        // Same lazy lookup for the total time label.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so saved state and the placeholder
        // checks see the latest text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private Toast toast = null;

    private void applyColorTheme(int textColor) {
        // With -1 the primary colour comes from the toolbar theme's text colour and stays
        // unchanged when no toolbar theme resolves; any other value is used as it is.
        if (textColor == -1) // Derive the text color from the toolbar theme
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        // The secondary colour starts equal to the primary and is replaced by the theme's
        // secondary text colour, derived from the primary, when a toolbar theme exists.
        secondaryColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        // The play, pause, previous and next buttons and the title and time labels take the
        // primary colour; the shuffle and repeat indicators start in the secondary colour until
        // their update methods recolour them.
        ImageView i = (ImageView) findViewById(R.id.play);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.pause);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        i = (ImageView) findViewById(R.id.prev);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.next);
        if (i != null) {
            i.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.indicator_shuffle);
        if (i != null) {
            i.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        i = (ImageView) findViewById(R.id.indicator_repeat);
        if (i != null) {
            i.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        t = (TextView) findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
    }
}
