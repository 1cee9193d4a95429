/*
 * Shows a playlist of audio tracks with transport controls and drives a separate audio playback
 * service. It binds to that service in onStart and unbinds in onStop. Playback commands go out as
 * intents started on the service. State, position and now-playing text come back as local
 * broadcasts to AudioServiceReceiver, which updates the seek bar, time labels, title and
 * play/pause buttons. The track list is either built directly from resource arrays in onCreate or,
 * when expandable, loaded or expanded by a playlist manager service whose results arrive through
 * PlaylistManagerReceiver. A second bound cache service is reconciled with the list by
 * CacheSyncTask. Context menu entries set sounds after a settings-then-storage permission chain,
 * show track info dialogs, share, or manage downloads.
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
 * Acts as the adapter's item click and context menu listener and as the click listener for every
 * transport button; onClick tells the buttons apart by view id.
 */
public class Audio602953 extends MivorioActivity implements PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener, View.OnClickListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The list this activity shows. It is replaced by the service's own instance when
     * onServiceConnected finds both equivalent, and by the manager's list on every load or
     * expansion, so object identity with it changes over time.
     */
    private Playlist playlist;
    /**
     * True when the track resources need the playlist manager to load or expand them. It decides
     * whether onStop saves the list and whether onRestart reloads or re-expands it, and it is kept
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Index handed to TrackLabels when no share text could be built; it keeps its initial -1
     * within this class, since mergePlaylistWithService uses a local of the same name.
     */
    int trackIndex = -1;
    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Request to start track 0 once both a playlist and a bound service exist. onCreate sets it
     * false, and onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean playFirstPending = false;
    /**
     * Compared with a live stream's URI before fetching stream info; an equal URI skips the fetch
     * and shows the dialog with empty results. It is saved and restored across recreation, and
     * volatile makes writes from any thread visible to readers.
     */
    volatile String lastBadHtml;

    /**
     * Records that refresh progress should start once the refresh menu item exists;
     * toggleRefreshProgress sets it when the item is missing and onCreateOptionsMenu replays it.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it only for expandable
     * playlists, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Each receiver field below is non-null only between its registration in onStart and its
     * unregistration in onStop, and onStart registers only when the field is null, so no receiver
     * is registered twice.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Content view of the track info dialog (id 2). onCreateDialog inflates it, onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Texts and scroll offset of the track info dialog, set by showTrackInfo and saved and
     * restored across recreation so a visible dialog comes back with the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the info dialog should be showing; its OK and cancel handlers clear it, and
     * showTrackInfo sets it just before showDialog(2).
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). Non-null means a fetch
     * is wanted or running; it is saved so a recreated activity starts the fetch again when that
     * dialog is prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    private static boolean sInitialized = true;
    /**
     * Shared by all instances; shouldShowAds asks it with the key "none".
     */
    private static MivorioActivity.AdPolicy sAdGate = new MivorioActivity.AdPolicy();

    /**
     * Colors of the control bar. 0xDFFFFFFF is white with alpha 0xDF and applies until
     * applyThemeColors assigns values from the theme or caller.
     */
    private int backgroundColor;
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single reused toast, so showToast updates and reshows one object rather than creating one
     * per message.
     */
    private Toast toast = null;
    /**
     * Flags gating the context menu entries and the share action; onCreateItemContextMenu and
     * onContextItemSelected both check the context flags.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareContextOption = true;
    private boolean showShareMenu = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A backgroundColor of -1 leaves the control bar background as it is; the accent value goes on
     * to applyThemeColors, where -1 means taking it from the toolbar theme.
     */
    @Override
    protected final void applyColors(int backgroundColor, int accentColor) {
        if (backgroundColor != -1) {
            this.backgroundColor = backgroundColor;
            // The control bar may not be inflated yet, in which case the background step is
            // skipped and only the stored color changes.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.backgroundColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    // An accent color of -1 means the color is taken from the toolbar theme.
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            // When the theme attribute resolves to 0 the accent keeps its previous value,
            // initially 0xDFFFFFFF.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        // The secondary color starts equal to the accent and is replaced by the theme's inactive
        // color only when a toolbar theme resolves. The shuffle and repeat indicators use it for
        // their off state.
        this.secondaryColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), this.accentColor);
        }

        // Each control is looked up fresh and skipped when absent, so this method can run at any
        // point in the lifecycle without failing on missing views.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask pendingRequest;
    /**
     * Taken from the binder's serviceRef.get(), which may yield null, so every use checks it. It
     * is set to null in onDestroy and kept when the service disconnects.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true only in onServiceConnected. bindingInProgress marks a bindService
     * call that may still be unanswered, so onStart does not bind again and onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Connection to the audio service; on connect it syncs controls, reconciles playlists, handles
     * pending auto-play and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, which requires the
            // service to run in this process.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed first so the seek bar and buttons show the service's state
            // before the playlists are reconciled.
            updatePlayerControls();
            if(audioService != null) {
                // A service paused on this list restarts the blinking time label, as the Paused
                // broadcast does while connected.
                if(isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if(state == AudioService.PlaybackState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if(playlist != null && audioService != null) {
                // Since the playlist may have changed while the audio service was unbound, it is possible
                // the audio service playlist may be different than the current playlist.
                // Try to find it in the current playlist so state is preserved.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list or an empty one receives the activity's list; a non-empty
                // different list is left untouched.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds an equivalent list, the activity adopts the service's
                    // instance so both share one current index and order, and the adapter is
                    // switched to it.
                    if(playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    // First time playing.  Assign the current playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // autoPlayTrack from the launching intent takes priority over playFirstPending.
                // Both are cleared so the play is not repeated on a later rebind. As in refreshList,
                // the track starts only when the service is stopped, or paused on another list.
                if(autoPlayTrack >= 0) {
                    // Java's && binds tighter than ||, which gives exactly the stopped, or
                    // paused-on-another-list, grouping described above.
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if(playFirstPending) {
                    // Unlike the auto-play branch and refreshList, this starts track 0 without
                    // checking the service's state.
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // The indicators are redrawn even when audioService came back null, using saved
            // preferences first.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its old reference until a later
            // connect replaces it or onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Starts refresh progress: with a menu item it expands the item's action view and clears the
     * pending flag; without one it sets refreshSpinning so onCreateOptionsMenu starts it later.
     */
    private void toggleRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view when the item exists and clears the pending flag either way, so a
     * menu created later does not start progress again.
     */
    private void stopRefreshProgress() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Refreshes the seek bar and current time, then re-posts itself every 1000 ms through the seek
     * bar only while the service reports playing, so the loop ends once playback pauses or stops.
     * It is posted from here and from updatePlayerControls.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    // getPosition returns -1 when no position is available, and the label then
                    // reads 0:00.
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        // TimeFormatter formats the same position units that the seek bar's
                        // progress and maximum use.
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(seekPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds the control bar from the service: when the service plays this list, an enabled seek
     * bar with duration, position and title; otherwise a disabled bar, zeroed times and the
     * no-track title. Callers are onServiceConnected, onStart, playTrack while bound,
     * PLAYLIST_LOADED and the Playing broadcast.
     */
    private void updatePlayerControls() {
        // The seek bar is looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when nothing meaningful is shown: no cached title
                    // view, no status text or the no-track placeholder. playTrack nulls
                    // trackTitleView to force this rewrite.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPos;
                    seekPos = audioService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00, matching the position handling above.
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Posting only while playing starts the once-per-second refresh loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is reattached on every call. It reacts only to user drags, seeking
                // the service when it plays this list and otherwise only moving the time label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }
                });

                // audioService cannot be null here because isPlayingThisPlaylist checked it in the
                // enclosing condition.
                boolean playing;
                playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                // setTrackTitle also sets statusText to the no-track string, which later lets the
                // title be overwritten from the service.
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                // The rows are redrawn so their appearance follows the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
     * permission dialogs and the system settings screen. Both go back to -1 when a request
     * completes, is declined or is cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Run by BlinkTimer while paused; each tick flips the current-time label. stopTimeBlink stops
     * it and forces the label visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Last text passed to setTrackTitle, compared with the no-track string to decide whether the
     * title may be overwritten; it is saved across recreation.
     */
    private String statusText;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
     * once, by whichever of onServiceConnected or refreshList first sees both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;

    /**
     * "Audio".toLowerCase() plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    @Override
    protected final boolean shouldShowAds() {
        return sAdGate.isAllowed(this, "none");
    }

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // The banner is reloaded into the content ad container after the base class refresh.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602953_activity_title);
    }

    /**
     * These named preferences hold the shuffle and repeat modes. The list scroll uses
     * getPreferences, a different file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode returns null only when no preferences object exists; otherwise its
     * default is OFF. The playlist and service values are therefore reached only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if(repeatMode == null) {
            repeatMode = playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same resolution as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if(shuffleMode == null) {
            shuffleMode = playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
        // constant.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by saveListScroll, or to row 0 when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's player state and current index. commit writes synchronously on the calling
     * thread.
     */
    private void saveListScroll() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Negative indexes are ignored here, before playTrack would set them as the playlist's current
     * index.
     */
    @Override
    public final void onItemClick(int index) {
        if(index < 0) return;
        playTrack(index);
        getAnalyticsEvent();
        getString(R.string.Audio602953_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602953");
    }

    /**
     * True only with a bound service and a playlist that isSameAs accepts as the service's, which
     * need not be the same object.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Only SHUFFLE uses the accent color; that case keeps whatever drawable the button already
     * has.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, shuffling each for
     * SHUFFLE, redraws the indicator, stores it under PLAYLIST_MODE and toasts a non-empty
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist(): null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no local list or hasSameOrder
                // reports it differs from the freshly shuffled local one, so a list shared by both
                // is not shuffled a second time.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF and unknown modes use the plain icon in the secondary color, ONE_TRACK uses the
     * single-repeat icon in the accent color, and ALL_TRACKS uses the plain icon in the accent
     * color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service through its setter, not onto its playlist.
     * The mode is then mirrored to the local list, drawn and stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Caches the view on first lookup; while it cannot be found the call does nothing.
     */
    private void setTotalTime(String timeString) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Caches the time view on first lookup; stopTimeBlink and the blinker rely on this field being
     * set.
     */
    private void setCurrentTime(String timeString) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, so later no-track comparisons see the
     * intended title.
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
     * Pause shows only while playing and while the service plays this list. Whenever both buttons
     * are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean shouldShowPause = playing && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if (shouldShowPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (shouldShowPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing while the time label has not been looked up yet.
     */
    private void stopTimeBlink() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the local current index, then hands the whole list to the service and sends a play
     * intent carrying TRACK_INDEX. If the service is unbound it binds with the same intent,
     * otherwise it refreshes the controls. The current index changes even when no intent is sent
     * because the service reference is null or the adapter has no item there.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if(item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                startService(intent);

                // Nulling the cached title view makes updatePlayerControls rewrite the title from
                // the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindingInProgress = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerControls();
                }
            }
        }
    }

    /**
     * Formats an item for sharing as title, then artist, album and year in parentheses separated
     * by commas, then the URI for URL items. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)" inside the listening_to string. With no title only the URI is
     * used, and with neither the format argument is empty.
     */
    private String buildListeningText(AudioItem item) {
        String audioName = "";
        if(item != null) {
            String listeningString = item.title;
            if (listeningString != null && listeningString.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    listeningString += " (";
                    if (hasArtist) {
                        listeningString += artist;
                        if (hasAlbum) {
                            listeningString += ", " + album;
                        }
                        if (hasYear) {
                            listeningString += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            listeningString += album;
                            if (hasYear) {
                                listeningString += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                listeningString += year;
                            }
                        }
                    }
                    listeningString += ")";
                }
                // A URL-backed item gets its URI appended after one space; the length check holds
                // here because the title is non-empty.
                if (item.hasUrl()) {
                    if (listeningString.length() > 0) {
                        listeningString += " ";
                    }
                    listeningString += item.uri;
                }
                audioName = listeningString;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    audioName = item.uri;
                }
            }
        }
        audioName = getString(R.string.listening_to, audioName);
        return audioName;
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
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
     * Both buttons call okCallback, which tells them apart by the DialogInterface.BUTTON_ id it
     * receives; back or an outside touch goes to cancelCallback.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCallback,
                        DialogInterface.OnCancelListener cancelCallback) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okCallback)
                .setNegativeButton(android.R.string.cancel, okCallback)
                .setOnCancelListener(cancelCallback)
                .create()
                .show();
    }

    /**
     * Stores the pending request and asks before opening the system write-settings screen for this
     * package with request code 50. onActivityResult then checks the grant and continues into
     * checkStoragePermission; declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int method, int trackPosition) {
        pendingRequestCode = method;
        pendingTrackPosition = trackPosition;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        );
    }

    /**
     * Last step of the sound-setting chain. With storage permission it applies the sound at once
     * and clears the pending values. Otherwise it requests the permission, showing an explanation
     * dialog first when the platform suggests one. method serves as the request code so
     * onRequestPermissionsResult knows which sound type to set.
     */
    private void checkStoragePermission(int method, int trackPosition) {
        pendingRequestCode = method;
        pendingTrackPosition = trackPosition;

        int permissionCheck;
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from pendingRequestCode, which
                                        // holds method from the top of this call unless it was
                                        // reset meanwhile.
                                        ActivityCompat.requestPermissions(Audio602953.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        method);
            }
        }
        else {
            // Codes 1, 2 and 3 are the context menu group ids for ringtone, notification and
            // alarm.
            switch (method) {
                case 1:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The request code is the method passed to requestPermissions. The track comes from
     * pendingTrackPosition because the result does not carry it. Both pending values are cleared
     * for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int method, String[] permissions, int[] results) {
        switch (method) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(method, permissions, results);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Request code 50 returns from the write-settings screen. The grant is read again through
     * canWriteSettings rather than from resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
            {
                boolean granted = canWriteSettings();
                if (granted) {
                    // Both pending values must still be set; a dialog cancelled in between would
                    // have reset them to -1.
                    if(pendingRequestCode != -1 && pendingTrackPosition != -1) {
                        checkStoragePermission(pendingRequestCode, pendingTrackPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE, a device
     * without a telephony radio, returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int id;
        switch(type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * Checks in order that external storage is mounted, that the index is valid, that the item is
     * not a live stream and, for ringtones, that phone service exists, toasting the first failure.
     * It then hands the item, playlist folder and type to SetRingtoneService, whose outcome comes
     * back as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int position, int type) {
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Prefers the service's now-playing text plus the current item's URI when the service is
     * prepared, otherwise formats the list's current item, and finally falls back to a TrackLabels
     * label. Example: now-playing "Song" and a URL item give the listening_to text for "Song", a
     * space, then the URI.
     */
    private void shareCurrentSong() {
        String shareText = "";
        if(audioService != null && audioService.isPrepared()) {
            String listeningString = audioService.getNowPlayingText();
            if (listeningString != null && listeningString.length() > 0 &&
                    !listeningString.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, listeningString);
            }
            AudioItem item = audioService.getCurrentItem();
            if(item != null) {
                if(item.hasUrl()) {
                    if(shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += item.uri;
                }
            }
        } else {
            if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem item = playlist.getCurrentItem();
                shareText = buildListeningText(item);
            }
        }
        if(shareText.length() == 0) {
            // Reached when the service text was the no-track placeholder and the item had no URL,
            // or when nothing is current.
            shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, this.trackIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
    }

    /**
     * Binds the audio service with a START action and player type 0, binds the cache service
     * (whose connection starts CacheSyncTask), registers the three local receivers and refreshes
     * the controls. Each step has a guard, so a repeated onStart without onStop does not repeat
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // cacheServiceBound is set right after bindService, before the connection answers, so
            // onStop unbinds even if onServiceConnected never ran.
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
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is busy, cancels the cache
     * sync, unbinds both services and unregisters the receivers. The view fields are nulled so the
     * next onStart looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio602953_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // A binding still in progress is unbound too, since bindService was already called for it.
        if (bindingInProgress || serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * The list travels through a static setter on the manager, not through the intent; the intent
     * only names the target file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.action.SAVE",
                null, this, Audio602953_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602953_playlist.json");
        Audio602953_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground and clears
     * retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListScroll();
        retainingInstance = false;
    }

    private boolean retainingInstance;

    /**
     * Marks that the activity is being kept through a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable lists, a manager status of EXPANDED triggers a fresh expansion and SAVED a
     * reload that accepts a file up to 86400000 ms old, which is 24 × 60 × 60 × 1000, one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio602953_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Hands the manager a playlist built from an expander carrying id, modes and class name, then
     * starts an EXPAND that reads the four track resource arrays and saves the result to the
     * playlist file. Completion arrives as PLAYLIST_EXPANDED or ERROR, both of which stop the
     * spinner started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio602953_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio602953/playlist_44";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.name = getClass().getName();
        Audio602953_PlaylistManager.setPlaylist(playlistExpander.build());

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602953_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602953_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602953_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602953_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602953_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        toggleRefreshProgress();
    }

    /**
     * maxAge is in milliseconds; onCreate passes 0 when restoring track info state and one day
     * otherwise. The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.action.LOAD",
                null, this, Audio602953_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602953_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Removes share when showShareMenu is off. The refresh item exists only when needRefreshAction
     * is set, and a refresh started before the menu existed is replayed through refreshSpinning.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                toggleRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each time the menu opens, checks the submenu entries matching the currently resolved shuffle
     * and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int id;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if(subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shuffle choices leave handled false and so also reach super. Repeat choices count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // Saving the scroll first lets refreshList restore the same rows when the expanded
            // list arrives.
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                getAnalyticsEvent();
                getString(R.string.Audio602953_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602953");

                handled = true;
                break;
            // Only shows a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.share:
                shareCurrentSong();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * recycler is set up before any refreshList, and saved state is restored before the playlist
     * load picks its maxAge.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602953_activity_title);

        // The stub shares the music_controls id. setInflatedId(NO_ID) lets the inflated root keep
        // the id from its own layout instead of taking one from the stub.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when an info dialog or fetch was active before recreation; it forces a maxAge of 0
        // on the playlist load below.
        boolean wasGrabInfo = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            wasGrabInfo = this.showingTrackInfo;
            // This key must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) wasGrabInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent;
        intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreated activity does not play
        // it again.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // While the playlist manager is still busy from an earlier instance, no new load is
        // started; the activity shows the playlist it holds and waits for its broadcasts.
        if(!Audio602953_PlaylistManager.isActive(this)) {
            // Non-expandable resources become a playlist right here and are shown at once.
            // Expandable ones get the refresh action and an asynchronous load answered by
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602953_track_types, R.array.Audio602953_track_files);
            if(!playlistExpandable) {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio602953/playlist_44";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio602953_track_files, R.array.Audio602953_track_titles,
                        R.array.Audio602953_track_descriptions, R.array.Audio602953_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.name = getClass().getName();
                playlist = playlistExpander.build();

                refreshList();
            } else {
                needRefreshAction = true;
                // Example: recreated with the info dialog open, showingTrackInfo is true and
                // maxAge is 0L; a normal start passes 86400000L, one day.
                loadPlaylist(!showingTrackInfo && !wasGrabInfo ? 86400000L : 0L);
            }
        } else {
            // Only a fresh start recomputes expandability; a recreated activity keeps the restored
            // flag.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602953_track_types, R.array.Audio602953_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows whatever list the busy manager currently holds, if any; its broadcasts replace
            // it later.
            playlist = Audio602953_PlaylistManager.getPlaylist();
            if(playlist != null) {
                refreshList();
            }
            if(Audio602953_PlaylistManager.isExpanding(this)) {
                toggleRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the accent color from the toolbar theme, now that the controls are inflated.
        applyThemeColors(-1);
    }

    /**
     * Stores every value that onCreate reads back. The info scroll offset is taken from the live
     * dialog only while it shows; otherwise no offset is written and it restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if(pendingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Id 2 builds the track info dialog around a freshly inflated trackInfoView, which
     * onPrepareDialog fills. Id 3 is an indeterminate progress dialog shown during a fetch.
     * Cancelling it cancels the task and removes the dialog so it is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Context context = this;
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(context);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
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
            case 3: {
                final Context dialogContext = this;
                final ProgressDialog progress = new ProgressDialog(dialogContext);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showDialog. Id 2 fills each section and hides its heading, divider and
     * text when the value is empty. Id 3 starts the fetch that fits the pending item, so each show
     * of the progress dialog starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2 :
                // Fields are filled only while showingTrackInfo is set and the view has been
                // inflated.
                if(!showingTrackInfo || trackInfoView == null) break;
                TextView infoTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (infoTitle != null) {
                    String title = trackInfoTitle;
                    // An empty or missing title shows a placeholder instead of a blank line.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    infoTitle.setText(title);
                }

                TextView infoArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                View infoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View infoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (infoArtistHeading != null) {
                        infoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoArtistLine != null) {
                        infoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (infoArtist != null) {
                        infoArtist.setText(trackInfoArtist);
                        infoArtist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoArtistHeading != null) {
                        infoArtistHeading.setVisibility(View.GONE);
                    }
                    if (infoArtistLine != null) {
                        infoArtistLine.setVisibility(View.GONE);
                    }
                    if (infoArtist != null) {
                        infoArtist.setVisibility(View.GONE);
                    }
                }

                TextView infoAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                View infoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                View infoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (infoAlbumHeading != null) {
                        infoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbumLine != null) {
                        infoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (infoAlbum != null) {
                        infoAlbum.setText(trackInfoAlbum);
                        infoAlbum.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoAlbumHeading != null) {
                        infoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (infoAlbumLine != null) {
                        infoAlbumLine.setVisibility(View.GONE);
                    }
                    if (infoAlbum != null) {
                        infoAlbum.setVisibility(View.GONE);
                    }
                }

                TextView infoYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                View infoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                View infoYearLine = trackInfoView.findViewById(R.id.year_line);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (infoYearHeading != null) {
                        infoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoYearLine != null) {
                        infoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (infoYear != null) {
                        infoYear.setText(trackInfoYear);
                        infoYear.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoYearHeading != null) {
                        infoYearHeading.setVisibility(View.GONE);
                    }
                    if (infoYearLine != null) {
                        infoYearLine.setVisibility(View.GONE);
                    }
                    if (infoYear != null) {
                        infoYear.setVisibility(View.GONE);
                    }
                }

                /* ShoutCast metadata */
                TextView infoShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                View infoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View infoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (infoShoutcastHeading != null) {
                        infoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoShoutcastLine != null) {
                        infoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (infoShoutcast != null) {
                        infoShoutcast.setText(trackInfoShoutcast);
                        infoShoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoShoutcastHeading != null) {
                        infoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (infoShoutcastLine != null) {
                        infoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (infoShoutcast != null) {
                        infoShoutcast.setVisibility(View.GONE);
                    }
                }

                TextView infoDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                View infoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View infoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (infoDescriptionHeading != null) {
                        infoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (infoDescriptionLine != null) {
                        infoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (infoDescription != null) {
                        infoDescription.setText(trackInfoDescription);
                        infoDescription.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scroll to previous position after the UI has updated.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (infoDescriptionHeading != null) {
                        infoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (infoDescriptionLine != null) {
                        infoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (infoDescription != null) {
                        infoDescription.setVisibility(View.GONE);
                    }
                }
                break;
            case 3 :
                final AudioItem item = pendingTrackInfoItem;
                // With no pending item there is nothing to fetch, so removal of the progress
                // dialog is posted to run after this preparation returns.
                if(item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                if(item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml skips the network fetch and shows the
                    // dialog with empty results.
                    if(differsFromLastBad(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new Audio602953_TrackInfoResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                }
                else {
                    pendingTrackInfoItem = item;
                    TrackInfoListener listener = new Audio602953_TrackInfoLoadedListener(this, item);
                    // Asset items open a descriptor from the app's assets, prefixed with the
                    // playlist folder when set: folder "music" and uri "a.mp3" open "music/a.mp3".
                    // An IOException clears the fetch state and posts removal of the progress
                    // dialog.
                    if(item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String filename = item.uri;
                            String filefolder = playlist != null ? playlist.folder : null;
                            if(filefolder != null && !"".equals(filefolder)) {
                                filename = filefolder + "/" + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch(IOException ioExc) {
                            ioExc.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
                    else {
                        // Non-asset files are read from their URI by RemoteInfoTask, reporting
                        // back through the same listener type.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Called by the fetch listeners with their result. It clears the fetch state at once and posts
     * the rest to the UI thread, where the progress dialog is replaced by the info dialog. Album,
     * artist and year are set empty here, and a stream result adds a song title under the item
     * title plus a status block.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String title = item.title;
                    String albumName = "";
                    String artistName = "";
                    String genreYear = "";
                    String shoutcastDescription = "";

                    // LoadResult.empty() is compared by reference, so only that exact instance
                    // counts as no data.
                    if(result != null && result != LoadResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" become "Radio", two
                        // line separators, then "Tune".
                        if (result.getSongTitle().length() > 0) {
                            title += separator + separator + result.getSongTitle();
                        }
                        // Any non-zero online value counts as online; the listener, peak, maximum
                        // and bitrate lines follow, each ending before the next separator.
                        shoutcastDescription += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastDescription += separator;
                        shoutcastDescription += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        shoutcastDescription += separator;
                        shoutcastDescription += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        shoutcastDescription += separator;
                        shoutcastDescription += getString(R.string.metadata_max_listeners, result.maxListeners);
                        shoutcastDescription += separator;
                        shoutcastDescription += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoAlbum = albumName;
                    trackInfoArtist = artistName;
                    trackInfoYear = genreYear;
                    trackInfoShoutcast = shoutcastDescription;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio602953.this.showDialog(2);

                    String url = item.uri;
                    differsFromLastBad(url);
                }
            });
        }
    }

    /**
     * A null URL counts as not differing, so a stream without a URI skips the fetch.
     */
    private boolean differsFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    // Empties the track info dialog contents, so a new track keeps no values of the last one.
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    // The track info dialog shows newly assigned contents from the top.
    void refreshTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    // Drops the track info dialog, so the next showDialog creates it and fills it anew.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Play sends the current index (0 without a playlist) and player type 0; unlike playTrack it
     * neither binds nor changes the current index. Prev and next go to the service only when it
     * plays this list; otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v) {
        if(v == null) return;
        int id = v.getId();
        if(id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEvent();
                getString(R.string.Audio602953_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602953");
            }
        }
        else if(id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if(id == R.id.prev) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Tapping toggles between SEQUENTIAL and SHUFFLE starting from the resolved mode, with
            // a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item id carries the track index, which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if(playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with phone service, the same test setAsSound
            // applies.
            if(showRingtoneOption && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(showNotificationOption) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(showAlarmOption) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareContextOption) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Compares with the platform's "mounted" state string, so read-only or absent storage returns
     * false.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * An item id of -1 carries no track index and goes to super. Sound entries check
     * canWriteSettings first: if granted they go straight to the storage check, otherwise the
     * write-settings dialog runs first and resumes through onActivityResult.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        if(itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        final int itemGroupId = item.getGroupId();
        switch(itemGroupId) {
            // Stores the item and shows the progress dialog; its onPrepareDialog starts the fetch.
            case 6: {   // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;
            case 1:     // Ringtone
                if(!showRingtoneOption) {
                    break;
                }

                if(canWriteSettings()) {
                    checkStoragePermission(itemGroupId, itemIndex);
                } else {
                    requestWriteSettingsPermission(itemGroupId, itemIndex);
                }
                break;
            case 2:     // Notification sound
                if(!showNotificationOption) {
                    break;
                }

                if(canWriteSettings()) {
                    checkStoragePermission(itemGroupId, itemIndex);
                } else {
                    requestWriteSettingsPermission(itemGroupId, itemIndex);
                }
                break;
            case 3:     // Alarm sound
                if(!showAlarmOption) {
                    break;
                }

                if(canWriteSettings()) {
                    checkStoragePermission(itemGroupId, itemIndex);
                } else {
                    requestWriteSettingsPermission(itemGroupId, itemIndex);
                }
                break;
            case 4:     // Share
                if (!showShareContextOption) {
                    break;
                }
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        String shareText = buildListeningText(audioItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, TrackLabels.getLabel(this, this.trackIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            // Builds a PendingIntent that has AudioService play this index of this playlist and
            // carries a second PendingIntent that reloads the playlist file. The cache service
            // fires it after downloading; without a bound cache service the same request is sent
            // as a DOWNLOAD intent. Separate RequestCodes.next() values keep the two
            // PendingIntents distinct.
            case 11:    // Download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        PendingIntent afterDownloadPendingIntent = null;
                        // Create an intent to play the track after downloading and pass it to
                        // AudioCacheService
                        int requestCode = RequestCodes.next();
                        String displayTitle = audioItem.title;
                        Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, Audio602953.this, AudioService.class);
                        downloadIntent.putExtra(
                                "net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemIndex);
                        downloadIntent.putExtra(
                                "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        downloadIntent.putExtra(
                                "net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602953_PlaylistManager.getPrefix());
                        if (displayTitle != null && !displayTitle.isEmpty()) {
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", displayTitle);
                        }
                        Intent loadIntent = Audio602953_PlaylistManager.createLoadIntent(this, "Audio602953_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                loadIntent, 0);
                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        afterDownloadPendingIntent = PendingIntent.getService(this, requestCode,
                                downloadIntent, 0);
                        if (afterDownloadPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadAndPlay(audioItem.uri, false, true, afterDownloadPendingIntent);
                            } else {
                                // Start the cache service and download the item.  Include the intent to play the
                                // item after it downloads.
                                Intent downloadServiceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        audioItem.uri);
                                downloadServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                        true);
                                downloadServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                        afterDownloadPendingIntent);
                                startService(downloadServiceIntent);
                            }
                            getAnalyticsEvent();
                            getString(R.string.Audio602953_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602953");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download of a cacheable, non-live item without playing it, directly or
            // through a DOWNLOAD intent.
            case 12: // Download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            // Start the cache service and download the item.
                            Intent downloadServiceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    audioItem.uri);
                            downloadServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                    false);
                            startService(downloadServiceIntent);
                        }
                    }
                }
                break;
            // Needs a bound cache service; without one nothing happens.
            case 13:    // Delete from cache (regardless of status)
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if(audioItem != null) {
                        cacheService.removeFromCache(audioItem.uri);
                    }
                }
                break;
            // Both entries play the track, as a row click does.
            case 14:    // Play (if available)
            case 15:    // Download and play
            {
                playTrack(itemIndex);

                getAnalyticsEvent();
                getString(R.string.Audio602953_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602953");
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service
            // plays.
            case 16: // Pause
                if(audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17: // Stop
                if(audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the service's current track the service seeks to 0 and the cache position is
            // reset; for any other track only the cache position is reset, and only a bound cache
            // service counts as an update that redraws the rows.
            case 18: // Mark played
                boolean updated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        updated = true;
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                        }
                    } else {
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(itemIndex), 0);
                            updated = true;
                        }
                    }
                    if(updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the downloaded file for the item, directly through the bound cache service
            // or through a DELETE intent.
            case 19: // Delete File
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if(cacheService != null) {
                            cacheService.deleteDownload(audioItem.uri);
                        }
                        else {
                            // Start the cache service and delete the item.
                            Intent deleteIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Creates the adapter on first use or gives it the current list, restores the saved scroll
     * and, with a bound service, consumes a pending auto-play or play-first request. Either
     * request starts only when the service is stopped, or paused on another list.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio602953));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if(playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSameList) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    private CacheSyncTask cacheTask;

    /**
     * Runs off the UI thread over every playlist item, reconciling the cache service's records
     * with files on disk and with what the player is doing. It returns whether anything changed so
     * onPostExecute can redraw the list. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio602953 owner;
        @Override
        protected final Boolean doInBackground(Object[] arg) {
            Playlist currentPlaylist = owner.playlist;
            boolean cacheChanged = false;
            if(currentPlaylist != null && owner.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                AudioService player = owner.audioService;
                if (player != null) {
                    boolean isSamePlaylist = currentPlaylist.isSameAs(player.getPlaylist());
                    // When the service plays another list, isServiceTrack is decided against
                    // AudioItem.empty().
                    AudioItem servicePlaylistItem = isSamePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++ i) {
                        // The loop checks for cancellation on each item, so onStop's cancel stops
                        // it between items.
                        if(isCancelled()) break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            boolean isServiceTrack = item.matches(servicePlaylistItem);
                            if(owner.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(audioUrl);
                                if(cacheItem.downloaded) {
                                    // The media item is cached
                                    boolean exists = cacheEnabled && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if(!exists) {
                                        // It no longer exists.  Invalidate it.
                                        owner.cacheService.setCached(audioUrl, false);
                                        cacheChanged = true;
                                    }
                                }
                                else {
                                    // The media item is not cached.
                                    if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // It says it is downloaded.  Check if it is really downloaded.
                                        boolean exists = cacheEnabled && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists());
                                        if(exists) {
                                            // The file actually exists.  Mark it cached.
                                            owner.cacheService.setCached(audioUrl, true);
                                        }
                                        else {
                                            // The file doesn't exist.  Set its state to none.
                                            owner.cacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading when auto-download is on. A
                                // PLAYING or STREAMING record for any track that is not the
                                // service's current track from this list is set to STOPPED.
                                if(autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(item.isCacheable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri);
                                    }
                                }
                                else if((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isServiceTrack)) {
                                    owner.cacheService.setState(audioUrl, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The service's current track from this list is then marked STREAMING,
                            // PLAYING or PAUSED to match the player, even when the cache had no
                            // record for it.
                            if(isSamePlaylist && isServiceTrack) {
                                if(player.isPlaying()) {
                                    if(player.isStreaming()) {
                                        owner.cacheService.setState(audioUrl, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.cacheService.setState(audioUrl, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if(player.isPaused()) {
                                    owner.cacheService.setState(audioUrl, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a player only the file checks run and the play states stay as they
                    // are.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String audioUrl = item.uri;
                            if (owner.cacheService.hasItem(audioUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(audioUrl);
                                if (cacheItem.downloaded) {
                                    // The media item is cached
                                    boolean exists = cacheEnabled && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists());
                                    if (!exists) {
                                        // It no longer exists.  Invalidate it.
                                        owner.cacheService.setCached(audioUrl, false);
                                        cacheChanged = true;
                                    }
                                } else {
                                    // The media item is not cached.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // It says it is downloaded.  Check if it is really downloaded.
                                        boolean exists = cacheEnabled && (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists());
                                        if (exists) {
                                            // The file actually exists.  Mark it cached.
                                            owner.cacheService.setCached(audioUrl, true);
                                        } else {
                                            // The file doesn't exist.  Set its state to none.
                                            owner.cacheService.setState(audioUrl, CacheItem.CacheState.NONE);
                                        }
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if(owner.playlist != null) {
                AudioCacheService cacheService = owner.cacheService;
            }

            return Boolean.valueOf(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // A task cancelled by onStop skips the redraw.
            if (isCancelled()) return;
            if (cacheChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    /**
     * On connect, switches the cache service to the audio_cache.dat file, calls mergeAndDelete
     * with this activity's own cache file, then starts a new CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602953_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Audio602953.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Cancels any info fetch, drops the service reference and stops the blinker before the base
     * teardown.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if(blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Ignores every broadcast unless the service plays this list. STATE_CHANGED drives the
     * controls per state and redraws the rows, POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED updates the title, and ERROR shows the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch(state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopping blanks the title unless it already reads no track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing shows the pause button before playback starts and resets the
                    // position to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while the seek bar has not been looked up yet.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            }
            else if("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String listeningText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked when the service is stopped and a title other than
                // no-track is shown. Empty or missing text becomes the no-track string.
                if(listeningText != null && listeningText.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        listeningText = "";
                    }
                } else {
                    listeningText = getString(R.string.no_track);
                }
                setTrackTitle(listeningText);
            }
            else if("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes.
            }
            else if("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's list, keep the
     * resolved modes, reconcile it with the service and redisplay it; LOADED also saves it again
     * and refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: the service is given
                // the new list if it had none or held one equivalent to the old list.
                boolean compareIndices = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                // Modes are resolved before the swap, so the user's saved choices override those
                // stored in the loaded file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602953_PlaylistManager.getPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the merged list, with the modes just applied, back to the playlist
                    // file.
                    savePlaylist();

                    if(compareIndices) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerControls();
                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if(state == AudioService.PlaybackState.Paused) {
                                if(blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED, computed before the expanded list replaces the old
                // one.
                boolean compareIndices = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602953_PlaylistManager.getPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylistWithService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(compareIndices) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if("net.mivorio.dev528355.app520497.Audio602953.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING stops the spinner,
                // and an unknown name makes valueOf throw.
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if(errorMessage != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMessage);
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

        /**
         * Aligns the loaded list's current index with the track the service plays, when isSameAs
         * accepts the service's list as the same. It copies the service's playback state into the
         * loaded list and then gives the service that list. If the service holds a different list
         * it returns early and keeps its own; if it holds none, it just receives the loaded list.
         */
        private void mergePlaylistWithService(Playlist loadedPlaylist) {
            if(audioService != null && loadedPlaylist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null) {
                    Playlist.prepare();

                    // isEqualTo is checked against the playlist field, which at both call sites
                    // already refers to the loaded list.
                    if(!servicePlaylist.isEqualTo(playlist)) {
                        if(!servicePlaylist.isSameAs(loadedPlaylist)) {
                            return;
                        }

                        // The current track in the initial playlist may be different from the current track
                        // in the loaded playlist since the loaded playlist may have a different order
                        // and/or have deleted or moved tracks.  Update the loaded playlist's current track
                        // with the current track from the service.
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // The service's own index is trusted only if both lists are in the same
                        // order and it still points at the item the service is playing. Otherwise
                        // the item is searched for in the loaded list, first as an item and then
                        // by URI. For example, if the service plays X from index 3 and the loaded
                        // list has X at index 1, the loaded list's current index becomes 1. If the
                        // item is not found, the index is left at -1, which the validity check
                        // below skips.
                        if(trackIndex == -1 || !servicePlaylist.matches(loadedPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if(currentItem != null) {
                                // Try to find the current track in the current playlist
                                trackIndex = loadedPlaylist.indexOf(currentItem);
                                if(trackIndex == -1) {
                                    trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }
                        if(loadedPlaylist.isValidIndex(trackIndex)) {
                            loadedPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The playback state is copied even when the current index was left unchanged.
                    loadedPlaylist.playerState = audioService.getState();
                }
                // Also reached when the service had no list, which hands it the loaded one.
                audioService.setPlaylist(loadedPlaylist);
                audioService.retryCount = 0;
            }
        }
    }
}
