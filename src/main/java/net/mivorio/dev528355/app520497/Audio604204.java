/*
 * Plays a playlist of audio tracks from a list screen with a player bar: play, pause, previous,
 * next, shuffle and repeat buttons, a seek bar, and time and title texts. The playlist is either
 * built directly from resource arrays or, when it is expandable, loaded and expanded by
 * Audio604204_PlaylistManager, whose results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. Playback is handed to a bound AudioService through intents, and
 * AudioServiceReceiver mirrors its state, position and now-playing text back into the bar. A bound
 * AudioCacheService handles downloads, and CacheSyncTask reconciles its records with the files on
 * disk. onCreate sets up views and the playlist, onStart binds the services and registers the
 * receivers, and onStop saves state, unbinds and unregisters them again.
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
 * Acts as its own click listener for the player bar buttons. It is also the context menu and item
 * click listener that refreshPlaylistAdapter hands to PlaylistAdapter.
 */
public class Audio604204 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance; shouldShowAds asks it with the placement string "none".
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Last background color passed to applyColors other than -1; it is applied to the
     * music_controls layout when that layout exists.
     */
    private int backgroundColor;

    /**
     * Set once cacheConnection connects; until then the context actions fall back to starting
     * AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    /**
     * Set true as soon as bindService is called in onStart, not when the connection arrives, so
     * onStop unbinds even if onServiceConnected never ran.
     */
    private boolean cacheServiceBound;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * null field means it is not registered.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * All three receivers go through this manager, so only broadcasts sent inside this app's
     * process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * isNewHtml compares stream uris against this value; it is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the track info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog shows, applied after layout in onPrepareDialog, and
     * reset to 0 for each newly presented item.
     */
    int scrollY;

    /**
     * Background reconciliation pass started when the cache service connects; cancelled and
     * dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog and
     * onSaveInstanceState search it for its rows and scroll view.
     */
    private View trackInfoView;

    /**
     * True from presentTrackInfo until the info dialog is dismissed with OK or cancelled;
     * onPrepareDialog(2) fills the rows only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Values shown by the track info dialog, set by showTrackInfo and carried through the saved
     * instance state; a null or empty value hides its row.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Passed to TrackLabels.getLabel for the share text when no other text could be built.
     */
    int trackIndex = -1;

    // Item whose track info is being fetched; kept across configuration changes
    AudioItem infoItem;

    /**
     * Lookup started in onPrepareDialog(3); cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared when a result is presented.
     */
    TrackInfoTask infoTask;

    /**
     * What Playlist.isExpandable reports for the resource arrays; it decides between loading
     * through the playlist manager and building the playlist in place.
     */
    private boolean playlistExpandable;
    /**
     * When true, a service connection or an adapter refresh with the service present starts
     * playback at track 0; onCreate sets it false and each of those paths clears it when it acts.
     */
    private boolean pendingExpand;

    /**
     * Set when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view serves as the spinner; null when the menu has no
     * refresh item or has not been created yet.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for before refreshItem existed, so onCreateOptionsMenu can
     * start it later; it is saved across recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh action; it is set true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Playlist shown in the list. It may be replaced by the service's own matching playlist object
     * or by the one the playlist manager produced.
     */
    private Playlist currentPlaylist;

    private PendingTask pendingTask;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and list position waiting on a permission
     * flow; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Looked up again in refreshPlaybackUi and nulled in onStop, so position updates after onStop
     * find no bar to move.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new confirmation replaces the text of the one on screen
     * instead of creating another.
     */
    private Toast toast = null;

    /**
     * Tint for the play, pause, previous and next icons, the time and title texts, and active
     * shuffle and repeat indicators; replaced in applyThemeColors.
     */
    private int tintColor = 0xdfffffff;
    /**
     * Color for the shuffle and repeat indicators when they are off; applyThemeColors derives it
     * from tintColor.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;

    /**
     * When true the share item is pinned to the action bar with its icon; when false it is removed
     * from the menu.
     */
    private boolean showActionShare = true;

    /**
     * Text last given to setTitleText. Other methods compare it with the no_track string to decide
     * whether the title may be replaced or cleared, and it is saved across recreation.
     */
    private String nowPlayingText;

    /**
     * Visibility used by the next blink tick of the current time text; because it starts false,
     * the first tick hides the text.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; it
     * is played once, when both the playlist and the service are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    private boolean bindPending = false;

    /**
     * Bound player. Every playback command is sent as an intent whose action comes from this
     * object's get...Action methods and whose target is its own class.
     */
    private AudioService audioService;

    /**
     * Set on connection and cleared on disconnect or in onStop; playTrack binds again when it is
     * false.
     */
    private boolean serviceBound = false;
    private AudioServiceReceiver stateReceiver;

    // ====== ACTIVITY ======

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio604204_activity_title);
    }

    @Override
    protected boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void refreshAds() {
        super.refreshAds();
        // Reloads the banner into this screen's own ad container after the base refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void applyColors(int bkgndColor, int themeColor) {
        // A background of -1 keeps the current one. The theme color is always applied, and -1
        // there means resolve it from the toolbar theme.
        if (bkgndColor != -1) {
            backgroundColor = bkgndColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(themeColor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setActivityTitle(R.string.Audio604204_activity_title);

        // The player bar is inflated into the music_controls stub; if no stub is found,
        // findViewById returns null and this step is skipped.
        ViewStub bar = (ViewStub) findViewById(R.id.music_controls);
        if (bar != null) {
            bar.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id instead of taking the stub's.
            bar.setInflatedId(View.NO_ID);
            View inflated = bar.inflate();
            if (inflated == null) {
                // Inflate call failed. No music controls
                bar.setVisibility(View.GONE);
            }
        }

        // Each button lookup tolerates a layout without the player bar: a listener is attached
        // only when its view exists.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its contents, which lets it skip resizing
        // itself on adapter changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean shouldExpandPlaylist = false;

        // On recreation the track info state, status text and menu flags come back from the
        // bundle, so the dialogs, title and spinner can be rebuilt as they were.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved infoItem means a track info lookup was running when the previous instance
            // went away.
            shouldExpandPlaylist = (infoItem != null);
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            nowPlayingText = savedInstanceState.getString("StatusText");
            if (nowPlayingText != null) {
                // The restored now-playing text is put back into the title at once.
                setTitleText(nowPlayingText);
            }

            progressActive = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Autoplay is read from the intent only on a fresh start, so recreating the activity does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingExpand = false;

        // If the playlist manager is already working, the activity takes the manager's current
        // playlist instead of sending another request, and shows the spinner while the manager is
        // expanding.
        if (Audio604204_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604204_track_types,
                        R.array.Audio604204_track_files);
                // The menu flags are computed only on a fresh start; on recreation the saved
                // values stand.
                needRefreshAction = playlistExpandable;
            }
            currentPlaylist = Audio604204_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                refreshPlaylistAdapter();
            }
            if (Audio604204_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604204_track_types,
                        R.array.Audio604204_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean shouldSkipLoad = (showingTrackInfo || shouldExpandPlaylist);
                // With the info dialog showing or a lookup pending, a maximum age of 0 is passed;
                // otherwise one day, 24 * 60 * 60 * 1000 = 86,400,000 ms.
                long fileMaxAgeMillisecs = shouldSkipLoad ? 0 : (24 * 60 * 60 * 1000);
                requestPlaylistLoad(fileMaxAgeMillisecs);
            } else {
                // A non-expandable playlist is built synchronously from the files, titles,
                // descriptions and types arrays, with the stored shuffle and repeat modes, and
                // shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio604204/playlist_111";
                Playlist.PlaylistExpander tracks = builder.
                            fromResources(this,
                                    R.array.Audio604204_track_files,
                                    R.array.Audio604204_track_titles,
                                    R.array.Audio604204_track_descriptions,
                                    R.array.Audio604204_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = currentShuffleMode();
                tracks.repeatMode = currentRepeatMode();
                tracks.name = getClass().getName();
                Playlist manifest = tracks.build();
                currentPlaylist = manifest;
                refreshPlaylistAdapter();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Display rotation at creation time is kept in rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 resolves the tint from the toolbar theme rather than from a given color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (Audio604204.this.showActionShare) {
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

        // refreshItem is kept only when the menu keeps the refresh action. A spinner requested
        // before the menu existed (progressActive) is started now that the item is there.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Final menu setup is left to the base class's createOptionsMenu.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // *** playlist options
            case R.id.refresh:
                // The list scroll position is saved before expanding, so refreshPlaylistAdapter
                // can restore it when the expanded playlist arrives.
                saveListState();
                requestExpandPlaylist();
                eventName();
                getString(R.string.Audio604204_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604204");
                handled = true;
                break;

            case R.id.goto_current_track:
                // This item always answers with the no_current_track toast.
                String msg = getString(R.string.no_current_track);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle items leave handled false, so the base class also receives them; no
            // toast is shown because the confirmation is null.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items are acted on, and count as handled, only when there is a playlist.
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop goes to the service as an intent; without a bound service the item is still
                // consumed.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.share:
                // The share text comes from the service's title and the item uri in one branch, or
                // from the playlist's current item in the other. A label from TrackLabels is used
                // when both leave it empty.
                String trackTitle = "";
                if (audioService != null && audioService.isStopped()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0) {
                        final String title_no_track = getString(R.string.no_track);
                        if (!title.equals(title_no_track)) {
                            trackTitle = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isCacheable()) {
                            if (trackTitle.length() > 0) {
                                trackTitle += " ";
                            }
                            trackTitle += audioItem.uri;
                        }
                    }
                } else if (currentPlaylist != null &&
                        currentPlaylist.getCurrentIndex() != -1) {
                    AudioItem audioItem = currentPlaylist.getCurrentItem();
                    trackTitle = buildNowPlayingText(audioItem);
                }
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, trackIndex));
                }

                // Sent as plain text through ACTION_SEND, without a chooser.
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                this.startActivity(shareIntent);
                handled = true;
                break;
        }

        // Unhandled items go on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat submenu entries that match the current modes, so the radio
        // state reflects the preferences each time the menu opens.
        MenuItem itemShuffle = menu.findItem(R.id.shuffle_mode);
        if (itemShuffle != null) {
            SubMenu menuShuffle = itemShuffle.getSubMenu();
            if (menuShuffle != null) {
                int id = R.id.shuffle_mode_on;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem itemChecked = menuShuffle.findItem(id);
                if (itemChecked != null) {
                    itemChecked.setChecked(true);
                }
            }
        }

        MenuItem itemRepeat = menu.findItem(R.id.repeat_mode);
        if (itemRepeat != null) {
            SubMenu menuRepeat = itemRepeat.getSubMenu();
            if (menuRepeat != null) {
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode()) {
                    case OFF: id = R.id.repeat_mode_off; break;
                    case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                    case ONE_TRACK: id = R.id.repeat_mode_single; break;
                }
                MenuItem itemChecked = menuRepeat.findItem(id);
                if (itemChecked != null) {
                    itemChecked.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(
            int requestCode,
            int resultCode,
            Intent intent) {
        switch (requestCode) {
            // 50 is the request code used by requestWriteSettings. On return, a pending sound is
            // set only if write-settings access was granted; otherwise the pending request is
            // dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingTrack != -1) {
                        setSoundWithPermission(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the service this activity's playlist, then asks it to start
                    // at the playlist's current index, or at 0 without a playlist.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                            currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio604204_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604204");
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
                // While the service is on this playlist, previous and next go to the service.
                // Otherwise they only move the playlist's current index and redraw the list;
                // without a playlist a toast reports it.
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between the two modes and toasts the new state.
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode.
                switch (currentRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The group id selects the action and the item id carries the list position, as set by
        // onCreateItemContextMenu; an item id of -1 is left to the base class.
        boolean selected = item.getItemId() != -1;

        if (selected) {
            final int groupId = item.getGroupId();
            final int position = item.getItemId();
            AudioItem audioItem;
            Intent intent;
            Playlist parentPlaylist;
            String message;
            switch (groupId) {

                // Setting a sound needs write-settings access first. Without it,
                // requestWriteSettings asks for it and the sound is set from onActivityResult.
                case 1:
                    if (showRingtoneOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                case 2:
                    if (showNotificationOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                case 3:
                    if (showAlarmOption) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                // Share builds its text from the item at the pressed position, not from the
                // current one; failures show a toast instead of starting an activity.
                case 4:
                    if (showShareOption) {
                        intent = null;
                        if (currentPlaylist != null) {
                            audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String trackTitle = buildNowPlayingText(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                message = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Play after caching: a pending PLAY intent for this position is handed to the
                // cache service together with the download request. Live streams and items that
                // are not cacheable are ignored.
                case 11:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from
                            // RequestCodes.next(), because PendingIntents that differ only in
                            // their extras would otherwise be treated as the same one.
                            int requestCode = RequestCodes.next();
                            parentPlaylist = currentPlaylist;
                            String itemTitle = audioItem.title;

                            Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                    null, this, AudioService.class);

                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (parentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                        parentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio604204_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", itemTitle);
                            }
                            // The load intent for the saved playlist file travels as another
                            // PendingIntent extra of the play intent.
                            Intent loadIntent = Audio604204_PlaylistManager.createLoadIntent(this, "Audio604204_playlist.json");
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playIntentPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playIntentPending != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise the same request goes out as a DOWNLOAD
                                // intent carrying the uri, the autoplay flag and the pending play
                                // intent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playIntentPending);
                                } else {
                                    Intent cacheServiceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                    cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playIntentPending);
                                    startService(cacheServiceIntent);
                                }
                                eventName();
                                getString(R.string.Audio604204_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604204");
                            } else {
                                message = getString(R.string.error_unable_to_start_audio_service);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Download only: the same two paths as above, with autoplay false and no play
                // intent.
                case 12:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download works only through the bound cache service.
                case 13:
                    if (currentPlaylist != null && cacheService != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups play the pressed track.
                case 14:
                case 15:
                    playTrack(position);
                    eventName();
                    getString(R.string.Audio604204_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604204");
                    break;

                // Pause and stop act only when the service is on this playlist and the pressed
                // position is its current index; the retry count is reset and autoplay turned off
                // first.
                case 16:
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrent = currentPlaylist.matches(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrent = currentPlaylist.matches(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Resetting progress seeks the service to 0 when the pressed track is the current
                // one, and stores progress 0 for its uri whenever the cache service is bound. The
                // list is redrawn only if one of these happened.
                case 18:
                    if (audioService != null && currentPlaylist != null) {
                        boolean isCurrent = currentPlaylist.matches(audioService.getPlaylist())
                                && currentPlaylist.isCurrentIndex(position);
                        boolean progressCleared = false;
                        if (isCurrent) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress2(currentPlaylist.getUri(position), 0);
                            }
                            progressCleared = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(position), 0);
                            progressCleared = true;
                        }
                        if (progressCleared) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deleting a cached file goes through the bound service, or else through a DELETE
                // intent carrying the uri.
                case 19:
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Track info remembers the item and opens the progress dialog; onPrepareDialog(3)
                // then starts the lookup.
                case 6:
                    if (currentPlaylist != null) {
                        AudioItem audio = currentPlaylist.getItem(position);
                        if (audio != null) {
                            infoItem = audio;
                            showDialog(3); // GETTING_TRACK_INFO
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }

        // Any item with a real id counts as handled.
        return selected || super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // SHOW_TRACK_INFO
                LayoutInflater inflater = LayoutInflater.from(this);
                // The content view is kept in trackInfoView because onPrepareDialog fills its rows
                // later; both OK and cancel end showingTrackInfo.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio604204.this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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

            case 3: // GETTING_TRACK_INFO
                // An indeterminate progress dialog stays up while the lookup runs. Cancelling it
                // cancels the task, forgets the item and removes the dialog, so the next request
                // builds a fresh one.
                ProgressDialog processingDlg = new ProgressDialog(this);
                dialog = processingDlg;

                processingDlg.setMessage(getString(R.string.getting_track_info));
                processingDlg.setIndeterminate(true);
                processingDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // SHOW_TRACK_INFO
                // Rows are filled only while showingTrackInfo is true. Each optional row's
                // heading, divider and text are shown together or hidden together, depending on
                // whether the value is non-empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title text.
                        String value = (trackTitle != null && trackTitle.length() > 0)
                                ? trackTitle
                                : getString(R.string.track_has_no_title);
                        textView.setText(value);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, so it runs after
                            // the dialog has laid out the new description text.
                            final ScrollView scroll =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, scrollY);
                                    }
                                });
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

            case 3: // GETTING_TRACK_INFO
                // The lookup depends on the item type: live streams use StreamInfoTask, asset
                // items AssetInfoTask, and anything else RemoteInfoTask.
                if (infoItem != null) {
                    final AudioItem audioItem = infoItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoLoaded(final LoadResult result) {
                            presentTrackInfo(audioItem, result);
                        }
                    };
                    if (audioItem.type.isLiveStream()) {
                        // A stream uri equal to lastBadHtml skips the task and presents the empty
                        // result at once, which shows only the item's title and description.
                        if (isNewHtml(audioItem.uri)) {
                            infoItem = audioItem;
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        } else {
                            LoadResult difference = LoadResult.empty();
                            presentTrackInfo(audioItem, difference);
                        }
                    } else {
                        infoItem = audioItem;
                        if (audioItem.isAsset()) {
                            // Asset and remote lookups report to an
                            // Audio604204_TrackInfoLoadedListener for this activity and item, not
                            // to the local listener.
                            AssetInfoTask assetTask = new AssetInfoTask(new Audio604204_TrackInfoLoadedListener(this, audioItem));
                            infoTask = assetTask;
                            try {
                                String path = audioItem.uri;
                                // Asset paths are relative to the playlist's folder when one is
                                // set; for example, folder "music" and uri "a.mp3" open
                                // "music/a.mp3".
                                String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(audioItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio604204_TrackInfoLoadedListener(this, audioItem));
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the progress dialog is removed on a later turn of
                    // the message loop rather than while it is being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so restoreListIndex can return to it.
        saveListState();
        retaining = false;
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending stops a second bindService while the first connection is still pending. Both
        // flags are reset in onStop.
        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // Binding with BIND_AUTO_CREATE creates the service if needed and keeps it alive
                // while bound; the START action and player type ride along in the intent.
                Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START",
                        null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound once per start; its connection callback starts the cache
        // sync.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheServiceBound = true;
        }

        // Service state, ringtone results and playlist manager results are received only between
        // onStart and onStop.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                localBroadcastManager.registerReceiver(stateReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The bar is redrawn from whatever audioService currently holds; onServiceConnected
        // redraws it again.
        refreshPlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to a stopped activity, an expandable playlist is refreshed by its stored
        // status: EXPANDED triggers a new expansion, and SAVED a load with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604204_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestExpandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is written out through the manager unless a save is already running.
        if (playlistExpandable && !Audio604204_PlaylistManager.isSaving(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        // Unbinding covers a bind that is still pending as well as an established one.
        if (bindPending || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (stateReceiver != null) {
            localBroadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are nulled so the next refresh looks them up again.
        titleText = null;
        seekBar = null;

        // Ending the spinner also clears progressActive.
        hideRefreshSpinner();
    }

    @Override
    public void onDestroy() {

        // A running track info lookup is cancelled and the pending item forgotten before the
        // activity goes.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;

        if (blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being looked up is saved only while a lookup runs; onCreate treats its presence
        // as a lookup to resume.
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The open info dialog's scroll is read at save time so the same position can be restored.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                scrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", nowPlayingText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
        // This gets called when user chooses Home or Recent Apps
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes are the sound types passed by setSoundWithPermission, so 1, 2 and 3
        // map to ringtone, notification and alarm; the track comes from pendingTrack.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending state is cleared after any result, granted or not.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the playlist manager to expand the playlist from the four resource arrays and save it
     * to the playlist file afterwards. A fresh playlist with this id, name and the current modes
     * is placed in the manager first. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast.
     */
    private void requestExpandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio604204_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio604204/playlist_111";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.name = getClass().getName();
        Playlist manifest = builder.build();

        Audio604204_PlaylistManager.setCurrentPlaylist(manifest);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604204_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604204_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604204_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604204_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604204_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum file age in
     * milliseconds. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * leads to requestExpandPlaylist.
     */
    private void requestPlaylistLoad(long msMaxFileAge) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.action.LOAD",
                null,
                this,
                Audio604204_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604204_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
                msMaxFileAge);
        startService(intent);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener receives both buttons and tells them apart by the which argument; a
        // cancel from outside the buttons goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private SharedPreferences getPrefs() {
        // Private preferences file holding the shuffle and repeat modes, separate from the
        // activity preferences used for the list position.
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL; valueOf throws
     * IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode storedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String prefsValue = prefs.getString("PLAYLIST_MODE", defaultValue);
            mode = Playlist.ShuffleMode.valueOf(prefsValue);
        }

        return mode;
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF, with the same valueOf rule as
     * storedShuffleMode.
     */
    private Playlist.RepeatMode storedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String prefsValue = prefs.getString("REPEAT_MODE", defaultValue);
            mode = Playlist.RepeatMode.valueOf(prefsValue);
        }

        return mode;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's mode, then SEQUENTIAL
     * are used only when no preferences object is available.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = storedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same fallback order as currentShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = storedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Hands the current playlist to the manager and asks it to save the playlist to the playlist
     * file.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.action.SAVE",
                null,
                this,
                Audio604204_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
            "Audio604204_playlist.json");
        Audio604204_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Scrolls to the first fully visible position saved by saveListState, or to 0 if none was
     * saved.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first completely visible row (0 when none is) and, when there is a playlist, its
     * player state name and current index, committing synchronously.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in currentPlaylist, then restores
     * the saved scroll. With both a playlist and the service present it may start playback: a
     * pending autoPlayTrack plays if the service is stopped, or paused on another playlist, and is
     * then cleared.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    currentPlaylist,
                    R.layout.audio_list_row_audio604204);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListIndex();

        if (currentPlaylist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());

                boolean isStopped = audioService.isStopped();
                boolean trackIsDifferent = (!isSamePlaylist);
                // Example: with the service paused on another playlist, isStopped is false but it
                // is paused and the playlist differs, so the track plays; paused on this same
                // playlist, it does not.
                boolean shouldPlay = (isStopped || (audioService.isPaused() && trackIsDifferent));

                if (shouldPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Without autoplay, playback starts at track 0 only when pendingExpand is set,
                // under the same stopped-or-paused-elsewhere rule.
                if (!pendingExpand) {
                    return;
                }
                boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());

                boolean isStopped = audioService.isStopped();
                boolean trackIsDifferent = (!isSamePlaylist);
                boolean shouldPlay = (isStopped || (audioService.isPaused() && trackIsDifferent));

                if (shouldPlay) {
                    playTrack(0);
                }
            }
            pendingExpand = false;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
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
     * True only when the service is known and holds a playlist that matches currentPlaylist; it
     * says nothing about whether the service is actually playing.
     */
    private boolean isPlayingCurrent() {
        boolean isCurrent = false;

        if (audioService != null && currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist())) {
            isCurrent = true;
        }

        return isCurrent;
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain icon, both of the latter in the tint color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = indicatorColor;
            switch(repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service, the playlist, the indicator and the preferences in
     * that order, then shows the confirmation toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String confirmation) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String repeatString = repeat.name();
                editor.putString("REPEAT_MODE", repeatString);
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive color; SHUFFLE keeps the current icon and
     * only tints it.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color = indicatorColor;
            switch(shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = tintColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reshuffles the shown playlist when switching to SHUFFLE. The service's playlist is shuffled
     * separately only when it is not isSameAs currentPlaylist, so that playlist is not shuffled a
     * second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String confirmation) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (currentPlaylist == null || !playlist.isSameAs(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String shuffleString = shuffle.name();
                editor.putString("PLAYLIST_MODE", shuffleString);
                editor.commit();
            }
        }

        if (confirmation != null && confirmation.length() > 0) {
            showToast(confirmation);
        }
    }

    /**
     * Redraws the player bar from the service. When the service is on this playlist, the seek bar
     * is enabled, and unless the service is stopped its maximum, position and times come from the
     * service and a one-second update loop starts while it plays. Otherwise the bar is reset to
     * 0:00, no_track and the play button, blinking stops and the list is redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if (!audioService.isStopped()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is taken from the service when the title view is not cached yet,
                    // when nothing has been shown, or when the no_track text is shown.
                    if (titleText == null || nowPlayingText == null || nowPlayingText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTitle();
                        setTitleText(title);
                    }
                    int pos = audioService.getPosition();
                    String newTimeText = "0:00";
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        newTimeText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        newTimeText = "0:00";
                    }
                    setCurrentTimeText(newTimeText);
                    newTimeText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        newTimeText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(newTimeText);
                    if (audioService.isPlaying()) {
                        // positionUpdater reposts itself every 1000 ms while the service reports
                        // playing.
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only while it is on this playlist;
                // progress set from code is ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));

            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Puts the current time text back to visible, since a blink tick may have left it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Connection to the player service; once the service is known, it also reconciles the two
     * playlists.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // serviceRef.get() may yield null, which the later checks allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null) {
                boolean isPlayingCurrent = isPlayingCurrent();
                // A paused track on this playlist starts the time text blinking.
                if (isPlayingCurrent) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                // If the service already has a non-empty matching playlist, that object replaces
                // currentPlaylist, so the list shows the service's index and state.
                if (playlist != null && playlist.size() != 0) {
                    if (currentPlaylist.matches(playlist)) {
                        currentPlaylist = playlist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The Audio Service has no playlist yet, so give it ours without starting playback.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending autoplay takes priority over pendingExpand; each fires once and is
                // then cleared.
                if (autoPlayTrack >= 0) {
                    boolean isSamePlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingExpand = false;
                } else if (pendingExpand) {
                    playTrack(0);
                    pendingExpand = false;
                }
            }

            // The indicators are redrawn here because the mode fallbacks can depend on the
            // service.
            Playlist.ShuffleMode currentShuffle = currentShuffleMode();
            updateShuffleIndicator(currentShuffle);
            Playlist.RepeatMode currentRepeat = currentRepeatMode();
            updateRepeatIndicator(currentRepeat);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at audio_cache.dat and hands it Audio604204_cache.dat
            // through mergeAndDelete, then starts the reconciliation pass.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604204_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604204.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the current time text and then flips it, so consecutive
     * ticks alternate between hidden and shown.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                currentTimeText.setVisibility(visibility);

                blinkVisible = ! blinkVisible; // toggle blink state
            }
        }
    });


    /**
     * Moves the seek bar and time text to the service's position; a position of -1 shows 0:00. It
     * reposts itself after 1000 ms only while the service is playing, so the loop ends on pause or
     * stop.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfo() {
        infoTask = null;
        infoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        scrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void prepareTrackDialog() {
        removeDialog(2);
    }

    /**
     * Receives a finished lookup. The task and item are cleared at once, and the rest is posted to
     * the UI thread: remove the progress dialog, fill the info fields, reset the scroll, mark the
     * dialog as showing, then show dialog 2, whose onPrepareDialog fills the rows.
     */
    void presentTrackInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    showTrackInfo(item, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and an optional stream result. Without a result, or
     * with the empty one, only the title and description are set and the status is empty. With a
     * result, a non-empty song title is appended after two line separators; for example, "Station"
     * and "Song" give "Station", a blank line, then "Song". The status lists online state, current
     * and unique listeners, peak, maximum and bitrate on separate lines.
     */
    void showTrackInfo(AudioItem item, LoadResult sourceResult) {
        final String line_separator = System.getProperty("line.separator");

        String status = "";
        StringBuilder builder = null;
        if (sourceResult == null || sourceResult == LoadResult.empty()) {
            trackTitle = item.title;
        } else {
            trackTitle = (sourceResult.getSongTitle().length() > 0) ? item.title +
                    line_separator + line_separator + sourceResult.getSongTitle() :
                    item.title;
            final String online = getString((sourceResult.online != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            builder = new StringBuilder();
            builder.append(online);
            builder.append(line_separator);
            builder.append(getString(R.string.metadata_current_listeners,
                    sourceResult.currentListeners, sourceResult.uniqueListeners));
            builder.append(line_separator);
            builder.append(getString(R.string.metadata_peak_listeners,
                    sourceResult.peakListeners));
            builder.append(line_separator);
            builder.append(getString(R.string.metadata_max_listeners,
                    sourceResult.maxListeners));
            builder.append(line_separator);
            builder.append(getString(R.string.metadata_bitrate,
                    sourceResult.bitrate));
            status = builder.toString();
        }

        trackShoutcast = status;
        // Artist, album and year are always cleared, so those rows stay hidden.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        String label = "";

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return label;
    }

    /**
     * Below API 23 there is no separate write-settings permission, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Records the pending sound, then checks the storage write permission. If it is missing,
     * either a rationale dialog or a direct request follows, using the sound type as the request
     * code so onRequestPermissionsResult can finish the job, and the pending values stay set until
     * then. With the permission granted, the sound is set at once and the pending state cleared.
     */
    private void setSoundWithPermission(final int soundType, final int trackIndex) {
        pendingType = soundType;
        pendingTrack = trackIndex;
        // Without storage write permission, a rationale dialog is shown if the platform asks for
        // one, otherwise the permission is requested directly.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Confirming requests the permission with pendingType as
                                        // the request code; declining or cancelling drops the
                                        // pending sound.
                                        ActivityCompat.requestPermissions(Audio604204.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }

        // Types 1, 2 and 3 map to ringtone, notification and alarm; any other value does nothing.
        switch (soundType) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system page for this
     * package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {
        pendingType = soundType;
        pendingTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * True when the device reports a phone type, and also when no TelephonyManager is available.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * External storage must be mounted before a track can be set as a sound.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Looks the view up on first use and caches it; does nothing if the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Records the text in nowPlayingText even when no title view exists.
     */
    private void setTitleText(String title) {
        nowPlayingText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Checks, in order, that storage is mounted, that there is a playlist and a valid index, and
     * that the item is not a live stream. It then hands the item, the playlist folder and the type
     * to SetRingtoneService. A ringtone also needs telephony. SetRingtoneReceiver listens for the
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int track, int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(track)) {
                    item = currentPlaylist.getItem(track);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);

                    } else {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The pause button shows only when the service is playing this playlist; in every other case
     * the play button shows instead.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrent();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets tintColor from the given color, or from the toolbar theme's contrast color when -1 is
     * passed; if that theme attribute is missing, the previous tint stays. indicatorColor is then
     * derived as the theme's inactive variant of the tint, and every player bar icon and text is
     * recolored.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                int themeId = ThemeUtils.resolveStyle(this, themeAttr);
                tintColor = ThemeUtils.getContrastColor(themeId);
            }
        } else {
            tintColor = themeColor;
        }

        indicatorColor = tintColor;
        int indicatorThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (indicatorThemeAttr != 0) {
            int indicatorThemeId = ThemeUtils.resolveStyle(this, indicatorThemeAttr);
            indicatorColor = ThemeUtils.getInactiveColor(indicatorThemeId, tintColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(tintColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        timeText = (TextView) findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(tintColor);
        }
    }

    /**
     * Reconciles the cache service's records for every playlist item with the files on disk, off
     * the UI thread. It returns whether any record changed, and onPostExecute redraws the list
     * only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio604204 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // The playlist and player are read once at the start, so the whole pass works on the
            // same pair.
            Playlist playlist = currentPlaylist;
            AudioService player = audioService;
            boolean cachePlaylist = false;

            if (playlist != null && cacheService != null) {
                final boolean isCacheEnabled = CacheSettings.isEnabled();
                final boolean isPrefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                boolean isPlayingCurrentPlaylist = false;
                if (player != null) {
                    isPlayingCurrentPlaylist = playlist.matches(player.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so no
                    // item counts as current.
                    AudioItem currentItem = (isPlayingCurrentPlaylist) ? player.getCurrentItem() : AudioItem.empty();
                    int total = playlist.size();
                    for (int j = 0; j < total && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            boolean isCurrent = item.matches(currentItem);
                            String uri = item.uri;
                            // A downloaded record whose file is gone, or any downloaded record
                            // while caching is disabled, is marked not downloaded. Example: with
                            // caching off and a record saying downloaded, the file check is
                            // skipped, isFile stays false, and setDownloaded(uri, false) runs.
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isFile = false;
                                    if (isCacheEnabled &&
                                            cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String localPath = cacheService.getLocalPath(cacheItem.fileName);
                                        isFile = (new File(localPath)).exists();
                                    }
                                    if (!isFile) {
                                        cacheService.setDownloaded(uri, false);
                                        cachePlaylist = true;
                                    }
                                } else {
                                    // A record not flagged as downloaded but in state DOWNLOADED
                                    // is corrected: flagged as downloaded if its file exists,
                                    // otherwise reset to NONE.
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFile = false;
                                        if (isCacheEnabled &&
                                                cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localPath = cacheService.getLocalPath(cacheItem.fileName);
                                            isFile = (new File(localPath)).exists();
                                        }
                                        if (isFile) {
                                            cacheService.setDownloaded(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        cachePlaylist = true;
                                    }

                                }

                                // With auto download on, queued items that are cacheable and not
                                // live streams are downloaded now. A record still marked PLAYING
                                // or STREAMING that is not the current item of the playing
                                // playlist is set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (isPrefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        cacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingCurrentPlaylist || !isCurrent) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        cachePlaylist = true;
                                    }
                                }
                            }
                            // Independently of the cache record, the current item's status follows
                            // the player: STREAMING or PLAYING while it plays, PAUSED while it is
                            // paused.
                            if (isPlayingCurrentPlaylist && isCurrent) {
                                if (player.isPlaying()) {
                                    CacheItem.CacheState newState = (player.isStreaming()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    cacheService.setStatus(uri, newState);
                                    cachePlaylist = true;
                                } else if (player.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    cachePlaylist = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the on-disk checks run and no status is changed to
                    // follow playback.
                    int total = playlist.size();
                    for (int j = 0; j < total && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean isFile = false;
                                    if (isCacheEnabled &&
                                            cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String localPath = cacheService.getLocalPath(cacheItem.fileName);
                                        isFile = (new File(localPath)).exists();
                                    }
                                    if (!isFile) {
                                        cacheService.setDownloaded(uri, false);
                                        cachePlaylist = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFile = false;
                                        if (isCacheEnabled &&
                                                cacheService != null &&
                                                cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String localPath = cacheService.getLocalPath(cacheItem.fileName);
                                            isFile = (new File(localPath)).exists();
                                        }
                                        if (isFile) {
                                            cacheService.setDownloaded(uri, true);
                                        } else {
                                            cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        cachePlaylist = true;
                                    }

                                }
                            }
                        }
                    }
                }
            } else if (currentPlaylist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return cachePlaylist;
        }

        @Override
        protected void onPostExecute(Object arg) {
            Boolean cachePlaylist = (Boolean)arg;
            if (!isCancelled() && cachePlaylist) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            item = currentPlaylist.getItem(position);
            if (item != null) {
                String header = item.title;
                menu.setHeaderTitle(header);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption) {
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        eventName();
        getString(R.string.Audio604204_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604204");
    }

    /**
     * Moves the playlist's current index. Then, if the adapter has an item at that position and
     * the service is known, it gives the service the playlist, turns off autoplay and sends PLAY
     * with the position. Nothing plays while audioService is null.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : adapter.getItem(position);
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Class audioClass = audioService.getClass();
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioClass);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling the title view makes the next refresh look it up again. If the connection
            // was lost, the same intent is used to bind again, and its connection callback
            // refreshes the bar.
            titleText = null; // force refresh of playback UI
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Both ringtone result broadcasts are received but not acted on.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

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

    /**
     * Applies playlist manager results. For LOADED and EXPANDED, the manager's playlist becomes
     * currentPlaylist with the stored modes, keeps the service's current track through
     * syncPlaylist, is shown, and goes to the service when the service had no playlist or a
     * matching one. NOT_LOADED turns into an expansion request.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service follows this playlist is decided before currentPlaylist is
                // replaced, so it is compared with the old one; a service without a playlist
                // counts as following.
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    isPlayingCurrentPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                }
                final Playlist.RepeatMode repeat = currentRepeatMode();
                final Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist playlist = Audio604204_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncPlaylist(currentPlaylist); // so that current item stays the same
                    refreshPlaylistAdapter(); // so that the updated playlist is visible to the user.
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Only the loaded branch saves the playlist again through the manager.
                    savePlaylistState();
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestExpandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrentPlaylist = false;
                if (audioService != null) {
                    isPlayingCurrentPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().matches(currentPlaylist));
                }
                final Playlist.RepeatMode repeat = currentRepeatMode();
                final Playlist.ShuffleMode shuffle = currentShuffleMode();
                Playlist playlist = Audio604204_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeat;
                    currentPlaylist.shuffleMode = shuffle;
                    syncPlaylist(currentPlaylist); // so that current item stays the same
                    refreshPlaylistAdapter(); // so that the updated playlist is visible to the user.
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    if (isPlayingCurrentPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner ends whether or not the manager had a playlist to give.
                hideRefreshSpinner();
            } else if ("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action
            } else if ("net.mivorio.dev528355.app520497.Audio604204.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status ends the spinner, and other statuses are ignored;
                // valueOf throws on a name that is not a PlaylistStatus.
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's playing item over to the new playlist and hands the playlist to
         * the service. If the service's playlist differs in state from currentPlaylist but does
         * not match the new one, the method returns and the service keeps its own. Otherwise the
         * index is kept when the service playlist's index still points at the service's current
         * item, else the item is searched in the new playlist with indexOf and then indexOfUri.
         * Example: service index 3 points at the playing item, so the new playlist gets index 3 if
         * it is valid there.
         */
        private void syncPlaylist(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null) {
                    Playlist.prepare();
                    if (!audioPlaylist.isEqualTo(currentPlaylist)) {
                        if (!audioPlaylist.matches(playlist)) {
                            return;
                        }
                        // The playlists represent the same thing, but not the same state,
                        // so carry the playing item over to the new one.
                        boolean wasIndexRestored = false;
                        int currentIndex = audioPlaylist.getCurrentIndex();
                        if (currentIndex != -1) {
                            AudioItem item = audioPlaylist.getItem(currentIndex);
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (AudioItem.areSame(item, currentItem)) {
                                wasIndexRestored = true;
                            }
                        }
                        if (!wasIndexRestored) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentIndex = playlist.indexOf(currentItem);
                                if (currentIndex == -1) {
                                    String vUri = currentItem.uri;
                                    currentIndex = playlist.indexOfUri(vUri);
                                }
                            } else {
                                currentIndex = -1;
                            }
                        }
                        if (playlist.isValidIndex(currentIndex)) {
                            playlist.setCurrentIndex(currentIndex);
                        }
                    }
                    // The playback state is copied whenever the service has a playlist.
                    playlist.playerState = audioService.getState();
                }
                // When the service had no playlist at all, the new one is given to it directly.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
            }
        }
    }

    /**
     * Expands the refresh action view as a spinner if the item exists; otherwise it remembers the
     * request in progressActive for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        boolean needsInflater = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needsInflater = false;
        }
        progressActive = needsInflater;
    }

    /**
     * Collapses the spinner and drops any remembered request.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * Mirrors AudioService broadcasts into the player bar, but only while the service is on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingCurrentPlaylist = isPlayingCurrent();
            if (!isPlayingCurrentPlaylist) {
                // if this item isn't showing the current track, we don't need to refresh it.
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact PlaybackState name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
                switch (state) {

                    // Preparing shows the pause button and resets the time to 0:00 before playback
                    // begins. Playing redraws the whole bar, and Paused starts the blinking.
                    // Stopped resets the bar and clears the title unless it already shows
                    // no_track.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getTitle();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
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
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (nowPlayingText != null && !nowPlayingText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates arrive in the SEEK_POSITION extra, defaulting to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. When the service is stopped and the bar shows a
                // real title, the text is blanked instead.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null){
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && nowPlayingText != null &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTitleText(msg);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)){
                // No action
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // An error replaces the title with the service's message.
                String errorMsg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTitleText(errorMsg);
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
     * Builds the share text: the title, then whichever of album, artist and year are present in
     * parentheses, comma-separated, then the uri for cacheable items; without a title, just the
     * uri. Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". The
     * result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        String title = "";
        if (item != null) {
            boolean hasTitle = item.title != null && item.title.length() > 0;
            if (hasTitle) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                title = item.title;
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += trackAlbum;
                        if (hasArtist) {
                            title += ", " + trackArtist;
                        }
                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        title += trackArtist;
                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        title += trackYear;
                    }
                    title += ")";
                }

                // A cacheable item's uri is appended after a space.
                if (item.isCacheable()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }

            trackTitle = title;
        }

        return getString(R.string.listening_to, trackTitle);
    }
}
