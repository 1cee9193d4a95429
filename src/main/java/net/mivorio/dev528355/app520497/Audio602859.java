/*
 * Shows a list of audio tracks with playback controls and drives playback through a bound
 * AudioService, while an AudioCacheService keeps per-track download records. The playlist is built
 * straight from resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio602859_PlaylistManager through LOAD, EXPAND and SAVE intents. The manager's answers come
 * back as local broadcasts to PlaylistManagerReceiver, which replaces the playlist and passes it
 * on to the service. Playback state comes back the same way to AudioServiceReceiver, which updates
 * the seek bar, times, title and play/pause buttons. Row context menus start track-info lookups
 * shown in managed dialogs, set a track as ringtone, notification or alarm sound after permission
 * checks, share, and manage cache downloads. Shuffle and repeat modes are stored in shared
 * preferences and applied to both the local playlist and the service's playlist.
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
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for the playlist adapter. Service references, the playlist, dialog state
 * and pending permission requests are all kept in fields and shared by the callbacks, so most
 * methods first check that audioService and playlist are non-null.
 */
public class Audio602859 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound assignment once the user comes back.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These two keys are used in the activity's own getPreferences file rather than the
     * saved-instance bundle: saveScrollPosition writes them and restoreScrollPosition reads the
     * list index back.
     */
    private static final String STATE_LIST_INDEX = "listIndex";
    private static final String STATE_PLAYER_STATE = "playerState";

    /**
     * Keys for the saved-instance bundle, written in onSaveInstanceState and read back in
     * onCreate, so the track-info dialog contents, its scroll offset, the title text and the
     * refresh-menu flags survive recreation.
     */
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Stores the parcelable pendingTrackItem; finding it on restore marks a track-info lookup as
     * still pending.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_TITLE_TEXT = "StatusText";

    private static boolean sEnabled = true;
    /**
     * Static, so one ad policy object is shared by every instance of this activity; shouldShowAds
     * asks it with the key "none".
     */
    private static MivorioActivity.AdPolicy sAdsHelper = new MivorioActivity.AdPolicy();

    /**
     * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy; until the
     * first connection it is null, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * Item whose track info is being fetched. The context menu sets it before showing
     * DIALOG_PROGRESS, onPrepareDialog reads it to start the lookup, and it is cleared when the
     * result is shown or the lookup is cancelled. It is saved in the bundle so a restored progress
     * dialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Cache service reference, set when cacheServiceConnection connects; the context menu falls
     * back to starting the service with an intent while this is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Set to true right after bindService in onStart, before the connection arrives, so onStop
     * unbinds exactly once per bind.
     */
    private boolean cacheServiceBound;
    /**
     * Background pass started once the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * The running info lookup (stream, asset or remote). Cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI for which a live-stream lookup is skipped: isDifferentFromLastBad compares against it,
     * and a match shows an empty result at once. It is kept in the bundle, and volatile makes a
     * value written on any thread visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private PendingTask cacheConnectionTask;
    /**
     * Passed to TrackLabels.getLabel to build fallback share text when no track description is
     * available.
     */
    int selectedIndex = -1;

    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so quick successive mode changes replace the shown text
     * instead of stacking messages.
     */
    private Toast toast = null;
    /**
     * Default tint until applyThemeColors runs; the primary color tints the transport icons, time
     * and title text, and marks an active shuffle or repeat mode.
     */
    private int primaryColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state, derived from the toolbar
     * theme's secondary text color.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * Becomes true only in onServiceConnected; together with bindingInProgress it keeps onStart
     * and playTrack from binding a second time.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on them; shareActionEnabled controls the share action in the
     * options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Visibility the next blink tick applies to the current-time text; each tick applies it and
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted here (dialog removal,
     * showing track info, error toasts) run on the UI thread.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create.
     * Whichever of refreshPlaylistView or onServiceConnected first has both a playlist and a
     * service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Each tick shows or hides the current-time text, so the time blinks while playback is paused.
     * It starts when the service reports Paused for this playlist, and stopBlinking stops it and
     * forces the text visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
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
        return getString(R.string.Audio602859_activity_title);
    }

    /**
     * Delegates to the shared static policy object.
     */
    @Override
    protected final boolean shouldShowAds() {
        return sAdsHelper.isAllowed(this, "none");
    }

    /**
     * Negative positions, such as a row no longer in the adapter, are ignored; otherwise the
     * tapped row is played and a "Play" analytics event is logged.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getString(R.string.Audio602859_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602859");
    }

    /**
     * Shows the refresh spinner by expanding the refresh action view. If the options menu has not
     * been created yet, refreshMenuItem is null, so progressWhenReady is set instead and
     * onCreateOptionsMenu starts the spinner once the item exists.
     */
    private void startRefreshProgress() {

        boolean delayUntilReady = true;

        if (refreshMenuItem != null) {
            delayUntilReady = false;
            MenuItemCompat.expandActionView(refreshMenuItem);
        }

        progressWhenReady = delayUntilReady;
    }

    /**
     * Collapses the refresh action view if it exists and clears the deferred flag, so a menu
     * created later does not start the spinner.
     */
    private void stopRefreshProgress() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    private static String getAnalyticsEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays. A
     * freshly built playlist carrying the current shuffle and repeat modes is set as the manager's
     * current playlist before the service starts. The intent names the files, titles, descriptions
     * and track-types arrays, the JSON file name, and asks for a save after expanding. The result
     * arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602859_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.id = "Audio602859/playlist_21";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = getRepeatMode();
        pe.name = getClass().getName();

        Audio602859_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio602859_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio602859_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio602859_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio602859_track_types);

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602859_playlist.json");

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    /**
     * The stored preference wins whenever the preferences object exists, because loadRepeatMode
     * falls back to OFF when the key is absent. For example, with no saved key the result is OFF
     * even if the service's list repeats all tracks. The playlist and service fallbacks apply only
     * when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode m = loadRepeatMode();
        if (m == null) {

            if (playlist != null) {
                m = playlist.repeatMode;
            } else if (audioService != null) {
                m = audioService.getRepeatMode();
            } else {
                m = Playlist.RepeatMode.OFF;
            }
        }
        return m;
    }

    /**
     * Same order as getRepeatMode: the stored value, which defaults to SEQUENTIAL when the key is
     * absent, then the playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode m = loadShuffleMode();
        if (m == null) {

            if (playlist != null) {
                m = playlist.shuffleMode;
            } else if (audioService != null) {
                m = audioService.getShuffleMode();
            } else {
                m = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return m;
    }

    /**
     * Named, private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which keeps the scroll position in a file named after the activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored string must be the name of a RepeatMode constant, as setRepeatMode writes it;
     * Enum.valueOf throws IllegalArgumentException for any other name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode m = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            m = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return m;
    }

    /**
     * Reads PLAYLIST_MODE, which setShuffleMode writes as a ShuffleMode constant name; SEQUENTIAL
     * when the key is missing.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode m = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            m = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return m;
    }

    /**
     * Binds the current playlist to the list and then handles any pending auto-play. The adapter
     * is created on the first call, even with a null playlist; later calls swap the playlist into
     * the existing adapter. Auto-play needs both a playlist and a service, so it waits until both
     * exist.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602859));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        // An explicit track plays only when the service is stopped, or paused on a different
        // playlist. Example: AutoPlayTrack=2 with the service stopped gives playTrack(2). The
        // index is cleared either way, so it is tried only once.
        if (autoPlayTrack >= 0) {
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                playTrack(0);
            }
        } else {
            // With nothing pending this returns early; both auto-play branches fall through to
            // clear autoPlayPending.
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to the top (0) when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        int listIndex = prefs.getInt(STATE_LIST_INDEX, 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's player state and current index when a
     * playlist exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully
     * visible, for example in an empty list, and that is stored as 0. commit writes synchronously,
     * so the value is on disk before the activity pauses.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor edit = prefs.edit();
        if (edit == null) {
            return;
        }

        edit.putInt(STATE_LIST_INDEX, listIndex);

        if (playlist != null) {
            edit.putString(STATE_PLAYER_STATE, playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
        }

        edit.commit();
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * When true, the first track (index 0) plays once the playlist and the service are both
     * available; onCreate starts it as false.
     */
    private boolean autoPlayPending;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The list shown in the RecyclerView. It is replaced when the manager broadcasts a loaded or
     * expanded list, and by the service's own object in onServiceConnected when both describe the
     * same playlist, so the view and the service then share one current index.
     */
    private Playlist playlist;
    /**
     * Computed by Playlist.isExpandable from the track types and files arrays. When true, the
     * playlist goes through the manager service: loaded in onCreate and onRestart, saved in
     * onStop.
     */
    private boolean playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton, pauseButton;
    private TextView trackTitleView;
    /**
     * Text last given to setTrackTitle, kept even while the title view is missing; it is saved in
     * the bundle and compared with the no_track string to decide when to replace the title.
     */
    private String statusText;
    private int controlsBackgroundColor;
    /**
     * Set when the spinner was asked for before the options menu existed; saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item held between onCreateOptionsMenu and the start and stop progress methods; null
     * when the item was removed.
     */
    private MenuItem refreshMenuItem;

    @Override
    public final void refreshAds() {
        super.refreshAds();
        // Loads a new banner into the content ad container after the base refresh.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A background of 0xffffffff leaves the controls bar as it is; any other value is stored and
     * applied to the music_controls container. The accent is always passed to applyThemeColors.
     */
    @Override
    protected final void applyColors(int bg, int accent) {
        if (bg != 0xffffffff) {
            controlsBackgroundColor = bg;
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyThemeColors(accent);
    }

    /**
     * Sets primaryColor and secondaryColor, then tints each control. If the accent is the sentinel
     * value and the toolbar theme attribute does not resolve (id 0), primaryColor keeps its
     * previous value. The secondary color comes from the theme's secondary text color computed
     * against primaryColor; without a theme it equals primaryColor.
     */
    private void applyThemeColors(int color) {

        // -1 means: take the color from the toolbar theme
        final int colorBright = 0xffffffff;

        if (color == colorBright) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = color;
        }

        {
            int textColor = primaryColor;

            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
            }

            secondaryColor = textColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleModeIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            shuffleModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Builds the controls and the list, restores saved dialog and menu state, and then gets the
     * playlist in one of three ways: a managed load, a direct build from resources, or taking the
     * manager's current list while it is still loading or expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setActivityTitle(R.string.Audio602859_activity_title);

        // The controls layout is inflated into the stub; with NO_ID the inflated root keeps the id
        // from its own layout, and the stub is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are cached in fields so updatePlayPauseButtons can toggle them without another
        // lookup.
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

        ImageButton otherButton = (ImageButton) findViewById(R.id.prev);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        otherButton = (ImageButton) findViewById(R.id.next);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        otherButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        otherButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (otherButton != null) {
            otherButton.setOnClickListener(this);
        }

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the size of the
        // RecyclerView itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when the info dialog was open or a lookup was pending at save time; it makes the
        // playlist load below use a max age of 0.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            this.showingTrackInfo = trackInfoPending;

            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            {
                pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
                if (pendingTrackItem != null) {
                    trackInfoPending = true;
                }
            }

            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            // The restored title is shown at once, before the service connects.
            statusText = savedInstanceState.getString(STATE_TITLE_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        {
            Intent intent = getIntent();
            if (intent != null) {

                // The auto-play extra is read only on a fresh create, so recreating the activity,
                // for example on rotation, does not start the track again.
                if (savedInstanceState == null) {
                    autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
                }

                // Reads the fromNotification extra, defaulting to false.
                intent.getBooleanExtra("fromNotification", false);
            }
        }

        autoPlayPending = false;
        // While the manager is still loading or expanding, a new request is not sent; the activity
        // takes the manager's current playlist and shows the spinner if an expansion is running.
        boolean gettingPlaylist = Audio602859_PlaylistManager.isLoadingOrExpanding(this);
        if (!gettingPlaylist) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602859_track_types, R.array.Audio602859_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is sent as MAX_AGE_MILLISECS: 0 when track info was on screen or
                // pending, otherwise 24 hours, which is 86,400,000 ms.
                loadPlaylist((this.showingTrackInfo || trackInfoPending) ? 0 : TimeUnit.HOURS.toMillis(24));
            } else {
                // A playlist that is not expandable is built synchronously from the four resource
                // arrays, with the stored modes, and shown right away.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.id = "Audio602859/playlist_21";
                Playlist.PlaylistExpander builder = pe.fromResources(this,
                        R.array.Audio602859_track_files,
                        R.array.Audio602859_track_titles,
                        R.array.Audio602859_track_descriptions,
                        R.array.Audio602859_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.name = this.getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }

        } else {
            // After a recreation the restored flags are kept; they are only computed here on a
            // fresh create.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602859_track_types, R.array.Audio602859_track_files);
                needRefreshAction = playlistExpandable;
            }
            playlist = Audio602859_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            if (Audio602859_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys now adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // The sentinel color makes applyThemeColors take primaryColor from the toolbar theme.
        applyThemeColors(0xffffffff);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Runs before the menu is shown each time, so the checked radio items always match the current
     * stored modes. Any mode other than SEQUENTIAL checks "on"; any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        {
            MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleModeItem != null) {
                SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
                if (shuffleSubMenu != null) {
                    int resId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem selection = shuffleSubMenu.findItem(resId);
                    if (selection != null) {
                        selection.setChecked(true);
                    }
                }
            }
        }

        {
            MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
            if (repeatModeItem != null) {
                SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
                if (repeatSubMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int resId = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            resId = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            resId = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    MenuItem selection = repeatSubMenu.findItem(resId);
                    if (selection != null) {
                        selection.setChecked(true);
                    }
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is always shown as an action when enabled and removed
     * otherwise. Refresh is kept only when needRefreshAction is set, and its item is held in
     * refreshMenuItem. A spinner request made before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Returns true for handled items. Items that leave response false (shuffle changes, repeat
     * changes without a playlist, unknown ids) are passed on to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean response = true;

        switch (item.getItemId()) {
            case R.id.share:
            {
                // Share text comes first from the service when it is prepared. Example:
                // now-playing "Song" and a cacheable current item with uri U give
                // listening_to("Song") + " " + U. Without a prepared service, the playlist's
                // current item is described instead.
                String text = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isCacheable()) {
                        if (text.length() > 0) {
                            text += ' ';
                        }
                        text += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    text = describeTrack(current);
                }

                // The selectedIndex label is used when neither source produced any text.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshPlaylistView can
                // restore it when the new list arrives.
                saveScrollPosition();

                expandPlaylist();

                getAnalyticsEventName();
                getString(R.string.Audio602859_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602859");

                break;
            }

            // Repeat changes need a playlist; without one, the item falls through to the base
            // class.
            case R.id.repeat_mode_off:

                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                } else {
                    response = false;
                }
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                } else {
                    response = false;
                }
                break;

            case R.id.repeat_mode_all:

                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                } else {
                    response = false;
                }
                break;

            // The shuffle mode is applied and then response is set to false, so the base class's
            // onOptionsItemSelected also receives this item.
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                response = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                response = false;
                break;
            }

            // Sends the service's stop action as a started-service intent aimed at the service's
            // own class.
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Only shows the no_current_track message.
            case R.id.goto_current_track:

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                response = false;
                break;
        }

        return response || super.onOptionsItemSelected(item);
    }

    /**
     * Sets the mode on the local playlist and shuffles it when switching on. The service's list is
     * shuffled too, unless a local playlist exists and hasSameOrder reports the two already match,
     * which avoids reordering a list the local shuffle already changed. The mode is then stored,
     * the indicator updated, and the message shown if one was given. The toast parameter shadows
     * the Toast field; showToast uses the field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL resets to the shuffle icon tinted with secondaryColor; SHUFFLE keeps the current
     * drawable and tints it primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleModeIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeIndicator != null) {
            int colorFilter = primaryColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case SHUFFLE:
                    colorFilter = primaryColor;
                    break;
                default:
                    shuffleModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleModeIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service first, then to the local playlist, then stores it, so the
     * service and the screen agree even without a local playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF uses the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon, and
     * ALL_TRACKS the plain repeat icon; both of the last two end tinted primaryColor by the final
     * setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            int colorFilter = primaryColor;
            switch (mode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorFilter = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatModeIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs the one shown here.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Shows pause only when playback is running on this screen's playlist; otherwise shows play.
     * The two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean isPlaying = playing && isPlayingThisPlaylist();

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
     * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
     * looked up again on each call because onStop drops the reference. If the service is not
     * playing this playlist, every control is reset to idle and the list is redrawn.
     */
    private void syncPlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist()) {

            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {

                seekBar.setMax(audioService.getDuration());

                // The service's now-playing text replaces the title only when no title view is
                // cached yet, no title is known, or the title reads no_track, so an error or
                // custom title is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getCurrentPosition();
                // A position of -1 from the service is shown as 0 and 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                {
                    int total = audioService.getDuration();
                    setTotalTimeText((total != -1) ? TimeFormatter.format(total) : "0:00");
                }

                // Starts the once-a-second progress updates only while the service is actually
                // playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only when this playlist is the one playing; the
            // time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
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

            {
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
    }

    /**
     * Moves the seek bar and time label to the service position, then posts itself again after
     * 1000 ms while the service reports playing, so updates stop by themselves on pause or stop.
     * Posting through the seek bar runs it on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {

            if (audioService != null) {

                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Forces the time text visible after stopping, so it does not stay hidden if the blink stopped
     * mid-cycle.
     */
    private void stopBlinking() {
        if ((blinkTask != null) && (currentTimeView != null)) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds "Title (album, artist, year)" with only the present parts and adds " " + uri for
     * cacheable items. Example: title "Song", album "A", year "1999", no artist gives "Song (A,
     * 1999)". Without a title the uri, or an empty string, is used. The result is always wrapped
     * in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String status = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String metadata = "";
                if (hasAlbum || hasArtist || hasYear) {
                    metadata += " (";
                    if (hasAlbum) {
                        metadata += album;
                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadata += artist;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata += ")";
                }
                boolean isRemote = audioItem.isCacheable();
                if (!isRemote) {
                    status = trackTitle + metadata;
                } else {
                    status = trackTitle + metadata + " " + audioItem.uri;
                }
            } else {
                boolean hasUri = audioItem.uri != null && audioItem.uri.length() > 0;
                status = hasUri ? audioItem.uri : "";
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * Views are looked up lazily and cached; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * restored.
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
     * Play hands this playlist to the service and plays its current index. Prev and next send
     * service actions only when the service is on this playlist; otherwise they just move the
     * local selection and redraw the list. Shuffle toggles between the two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each change with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // retryCount is reset so a fresh user play is not affected by earlier retry
                // attempts.
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The playlist's current index is sent as TRACK_INDEX, and 0 is sent when there is
                // no playlist.
                int idx = 0;
                if (playlist != null) {
                    idx = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", idx);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                startService(intent);
                getAnalyticsEventName();
                getString(R.string.Audio602859_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602859");
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (id == R.id.prev) {

            {
                // isPlayingThisPlaylist already checked that audioService is non-null before its
                // actions are used here.
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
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

            {
                boolean playingThisPlaylist = isPlayingThisPlaylist();
                if (playingThisPlaylist) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                    playlist.next(reason);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {

            Playlist.RepeatMode mode = getRepeatMode();

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the single cached Toast is updated and shown
     * again.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * On returning from the background, an expandable playlist is refreshed based on the manager's
     * stored status: EXPANDED expands again, SAVED loads the file with a 24-hour max age, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio602859_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = TimeUnit.HOURS.toMillis(24);
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saving here means the scroll position and player state are stored each time the activity
     * leaves the foreground.
     */
    @Override
    public void onPause() {

        super.onPause();

        saveScrollPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    /**
     * The dialog's scroll offset is read from the live view only while it is showing; the other
     * track-info strings and flags are saved every time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollContainer = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContainer != null) {
                trackInfoScrollY = scrollContainer.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(STATE_TITLE_TEXT, statusText);
    }

    /**
     * Binds both services, registers the three local receivers, then syncs the controls with
     * whatever audioService currently holds; onServiceConnected syncs again once the binding
     * completes. The receivers are created only when null, and onStop nulls them, so each is
     * registered once per start.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The two flags prevent a second bind while one is pending or held. onStop unbinds and
        // clears both.
        if (!serviceBound && !bindingInProgress) {
            bindingInProgress = true;
            // The bind intent carries the START action and player type 0.
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag is set right after bindService, before the connection arrives, so a start
            // with no connection yet still unbinds in onStop.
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services, unregisters the receivers, and drops cached views so the
     * next start looks them up again.
     */
    @Override
    public void onStop() {

        super.onStop();

        if (playlistExpandable && !Audio602859_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (bindingInProgress || serviceBound) {
            unbindService(serviceConnection);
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

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Only the title view and seek bar are dropped; the time views stay cached.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any info lookup and clears the item and service references before the base class
     * tears down.
     */
    @Override
    public void onDestroy() {

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        if (blinkTask != null) blinkTask.stop();
        super.onDestroy();
    }

    /**
     * False for a null uri, so a live stream without a uri goes straight to an empty result
     * instead of a network lookup.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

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
     * Clears the lookup state at once, then posts the dialog work to mainHandler so it runs on the
     * UI thread. The progress dialog is removed, the info strings are filled from the item and
     * result, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_PROGRESS);

                    {
                        String trackInfo = "";
                        {
                            String title = "";
                            // A result counts as absent when it is null or is, by reference, the
                            // object returned by LoadResult.empty(); then only the item title is
                            // shown.
                            if (result != null && result != LoadResult.empty()) {
                                String lineSeparator = System.getProperty("line.separator");
                                // With a song title the heading reads the item title, a blank
                                // line, then the song; for example "Radio X", two line separators,
                                // then "Artist - Song".
                                if (result.getSongTitle().length() > 0) {
                                    title = audioItem.title + lineSeparator + lineSeparator + result.getSongTitle();
                                } else {
                                    title = audioItem.title;
                                }

                                // The stats text is built one line at a time: online or offline,
                                // current and unique listeners, peak, maximum, and bitrate. It is
                                // stored in trackInfoShoutcast.
                                trackInfo += getString(result.online != 0
                                        ? R.string.metadata_status_online : R.string.metadata_status_offline);

                                trackInfo += lineSeparator;
                                trackInfo += getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners);

                                trackInfo += lineSeparator;
                                trackInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);

                                trackInfo += lineSeparator;
                                trackInfo += getString(R.string.metadata_max_listeners, result.maxListeners);

                                trackInfo += lineSeparator;
                                trackInfo += getString(R.string.metadata_bitrate, result.bitrate);

                            } else {
                                title = audioItem.title;
                            }

                            trackInfoTitle = title;
                            trackInfoShoutcast = trackInfo;
                        }
                        // Artist, album and year are blanked so onPrepareDialog hides those
                        // sections; the description comes from the item and the dialog starts at
                        // the top.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;
                    }

                    // Set before showDialog, because onPrepareDialog fills the view only while
                    // this flag is true.
                    showingTrackInfo = true;
                    Audio602859.this.showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
        }
    }

    /**
     * Managed dialogs are created once per id and reused. The info dialog's OK and cancel both
     * clear showingTrackInfo. Cancelling the progress dialog cancels the running lookup and
     * removes the dialog so it is built fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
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
            }

            case DIALOG_PROGRESS: {

                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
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
     * Runs on every showDialog, including a restore after recreation. The info dialog is filled
     * from the trackInfo fields; the progress dialog starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // show track metadata
                {
                    // An empty or null title shows the track_has_no_title string.
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(text);
                    }
                }

                {
                    // Each section's heading, divider line and text are shown or hidden together,
                    // according to whether its string is non-empty; the album, year, stats and
                    // description blocks below follow the same pattern.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                }

                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                }

                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                }

                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                }

                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The restore scroll is posted so it runs after the dialog is laid
                            // out; scrolling earlier would have no content height to scroll
                            // within.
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == DIALOG_PROGRESS) {
            // Live streams use StreamInfoTask unless the uri matches lastBadHtml. Other items use
            // AssetInfoTask for bundled assets and RemoteInfoTask otherwise. Each task gets a
            // listener bound to this activity and the item.
            if (pendingTrackItem != null) {

                final AudioItem audioItem = pendingTrackItem;

                if (audioItem.type.isLiveStream()) {
                    if (isDifferentFromLastBad(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        StreamInfoTask task = new StreamInfoTask(new Audio602859_TrackInfoResultListener(this, audioItem));
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, LoadResult.empty());
                    }
                } else {

                    pendingTrackItem = audioItem;

                    TrackInfoListener listener = new Audio602859_TrackInfoLoadedListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        // Asset paths get the playlist folder as a prefix when one is set; for
                        // example folder "music" and uri "a.mp3" open "music/a.mp3".
                        try {
                            String filename = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }

                            task.execute(getAssets().openFd(filename));

                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(
                                                Audio602859.this,
                                                getString(R.string.error_could_not_get_track_info, audioItem.title),
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {

                // Without a pending item, for example a restored dialog whose item was not saved,
                // the progress dialog is removed and an error is shown.
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Audio602859.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * The same listener handles OK and Cancel, and each caller tells them apart by the which
     * argument; back or an outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns true when TelephonyManager is unavailable (null), and false only when a phone type
     * of NONE is reported.
     */
    private boolean hasTelephonyRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install, so only newer systems
     * ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Records the pending sound type and row, then asks the user. OK opens the system
     * write-settings screen for this package, whose result returns to onActivityResult. Cancel,
     * back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Pending sound request kept across the permission and settings screens; -1 means none. It is
     * cleared after every outcome.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;

    /**
     * These values are both pendingType codes and the request codes passed to requestPermissions,
     * so onRequestPermissionsResult can map a result back to a sound type.
     */
    static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    static final int PERMISSIONS_REQUEST_ALARM = 3;

    /**
     * Context menu entries use these as group ids and the row position as the item id;
     * onContextItemSelected switches on the group and reads the position back.
     */
    private static final int MENU_ID_RINGTONE = 1;
    private static final int MENU_ID_NOTIFICATION = 2;
    private static final int MENU_ID_ALARM = 3;

    private static final int CONTEXT_MENU_ID_SHARE = 4;
    private static final int CONTEXT_MENU_ID_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_ID_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_ID_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_ID_PLAY = 14;
    private static final int CONTEXT_MENU_ID_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_ID_PAUSE = 16;
    private static final int CONTEXT_MENU_ID_STOP = 17;
    private static final int CONTEXT_MENU_ID_RESET_POSITION = 18;
    private static final int CONTEXT_MENU_ID_DELETE_FROM_CACHE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog; any other id goes to the base class.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Strings shown by the track-info dialog, set by showTrackInfo and kept in the saved bundle;
     * package-private so helper classes in the package can reach them.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    boolean showingTrackInfo;

    /**
     * Once the audio service connects, the controls are synced and blinking starts if this
     * playlist is paused. The two playlists are then reconciled: the service gets ours when its
     * list is empty, or ours is replaced by the service's object when they are the same. Pending
     * auto-play runs, and the mode indicators are refreshed.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder theBinder = (ServiceBinder) binder;

            audioService = (AudioService) theBinder.serviceRef.get();

            serviceBound = true;

            syncPlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service list takes this playlist, with auto-play off, so the
                // service has a list to play on the next command.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopting the service's object makes the view and the service share one
                    // current index; the adapter is repointed to it.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play from the intent, or a pending request, runs here when the service
                // connects after the playlist exists. As in refreshPlaylistView, the track plays
                // only when the service is stopped, or paused on another playlist. Both flags are
                // cleared so it happens only once.
                boolean trackSpecified = (autoPlayTrack >= 0);
                if (trackSpecified) {
                    boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, the current cache file is set and the records from
     * Audio602859_cache.dat are merged into it before the sync pass starts, so the pass sees the
     * merged records.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            ServiceBinder theBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) theBinder.serviceRef.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio602859_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio602859.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheConnectionTask = null;
        }
    };

    /**
     * Builds the row menu only for a valid index. Every entry carries the row position as its item
     * id. Track info is added only when the row has an item, and the ringtone entry also needs a
     * telephony radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephonyRadio()) {
                menu.add(MENU_ID_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(MENU_ID_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(MENU_ID_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 means no row position and goes straight to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // The item is stored before showDialog, because onPrepareDialog for the progress
            // dialog reads it to start the lookup.
            case CONTEXT_MENU_ID_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            }
            // The write-settings permission is checked first; only once it is granted is the
            // storage permission checked, and then the sound is set.
            case MENU_ID_RINGTONE: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, position);
                    }
                }
                break;
            }

            case MENU_ID_NOTIFICATION: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, position);
                    }
                }
                break;
            }

            case MENU_ID_ALARM: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(PERMISSIONS_REQUEST_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, position);
                    }
                }
                break;
            }

            // Shares the row's description as plain text; a missing item or playlist shows an
            // error instead.
            case CONTEXT_MENU_ID_SHARE:

            {
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, TrackLabels.getLabel(this, selectedIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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
            }

            // Downloads a cacheable, non-live item and then plays it. The service's PLAY intent
            // carries the row index, playlist id, manager prefix, title and a PendingIntent that
            // reloads the saved playlist file. It is wrapped in a PendingIntent handed to the
            // cache service. Each PendingIntent gets its own RequestCodes.next() value, so the
            // system does not merge them with earlier equal intents.
            case CONTEXT_MENU_ID_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist list = playlist;
                        String trackTitle = audioItem.title;

                        Intent playCommand = new Intent(
                                "net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, this, AudioService.class);
                        {
                            playCommand.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                            playCommand.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                            if (list != null) {
                                playCommand.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", list.id);
                            }
                            playCommand.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio602859_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playCommand.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
                            }

                            {
                                Intent loadIntent = Audio602859_PlaylistManager.buildLoadIntent(this, "Audio602859_playlist.json");
                                PendingIntent loadIntentPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                playCommand.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", loadIntentPending);
                            }
                        }
                        PendingIntent intent = PendingIntent.getService(
                                this, requestCode, playCommand, 0);

                        if (intent != null) {
                            // A bound cache service starts the download directly; otherwise the
                            // cache service is started with a DOWNLOAD intent carrying the same
                            // autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, intent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", intent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEventName();
                            getString(R.string.Audio602859_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio602859");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queues a cacheable, non-live item for download, through the bound service when
            // available, or else through a DOWNLOAD intent with autoplay off.
            case CONTEXT_MENU_ID_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case CONTEXT_MENU_ID_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ID_PLAY:
            case CONTEXT_MENU_ID_PLAY_CACHED: {
                playTrack(position);
                getAnalyticsEventName();
                getString(R.string.Audio602859_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602859");
                break;
            }
            // Pause and stop act only when the service is on this playlist and the row is that
            // list's current track; other rows are ignored.
            case CONTEXT_MENU_ID_PAUSE: {
                if (audioService != null && playlist != null) {
                    Playlist list = playlist;
                    boolean isCurrentList = (list.isSameAs(audioService.getPlaylist()));
                    boolean validPosition = isCurrentList && list.isCurrentIndex(position);
                    if (validPosition) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }

                break;
            }
            case CONTEXT_MENU_ID_STOP: {
                if (audioService != null && playlist != null) {
                    Playlist list = playlist;
                    boolean isCurrentList = (list.isSameAs(audioService.getPlaylist()));
                    boolean validPosition = isCurrentList && list.isCurrentIndex(position);
                    if (validPosition) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }

                break;
            }

            // For the row currently playing, the service seeks to 0 and the stored resume position
            // is reset. For any other row only the stored resume position is reset, which needs
            // the cache service. The list is redrawn when something changed.
            case CONTEXT_MENU_ID_RESET_POSITION: {
                if (audioService != null && playlist != null) {
                    Playlist list = playlist;
                    boolean refreshList = false;
                    boolean isCurrentList = (list.isSameAs(audioService.getPlaylist()));
                    boolean validPosition = isCurrentList && list.isCurrentIndex(position);
                    if (validPosition) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setResumePosition(list.getUri(position), 0);
                        }

                        refreshList = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setResumePosition(list.getUri(position), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }

            // Deletes through the bound cache service, or starts it with a DELETE intent when it
            // is not bound.
            case CONTEXT_MENU_ID_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFromCache(audioItem.uri);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Every handled group reports the item as consumed, even when its checks failed and
        // nothing was done.
        return true;
    }

    /**
     * Selects the row in the local playlist, then reads the item through the adapter, which holds
     * the same playlist. It hands the list to the service and sends PLAY with the index. If the
     * service is not bound yet, the same intent is used to bind, and onServiceConnected syncs the
     * UI; otherwise the UI is synced now. Nothing is sent when the item or the service is missing.
     */
    private void playTrack(int itemIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem audioItem = null;
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                audioItem = (AudioItem) adapter.getItem(itemIndex);
            }
        }

        if (audioItem != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            // Dropping the cached title view lets syncPlaybackUi replace the title with the new
            // track's text.
            trackTitleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's local broadcasts. Every broadcast is ignored unless this screen's
     * playlist is the one the service is playing, so playback of another list does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {

                final String extraState = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // The STATE extra holds a PlaybackState constant name. Playing resyncs everything;
                // Preparing shows the new title and resets progress; Paused starts blinking;
                // Stopped resets progress and blanks the title. The list is redrawn afterwards in
                // every case.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extraState);
                switch (state) {
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Preparing: {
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
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                        break;
                    }
                    case Stopped: {
                        {
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // A stopped player blanks a real title but leaves the no_track text in
                            // place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates move the seek bar and label only while a seek bar is cached.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text shows no_track. Non-empty text is blanked when the service is stopped
                // and a real title is already shown; for example a late "Song" arriving after Stop
                // over the title "Song" gives "".
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a broadcast without a message changes
                // nothing.
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }

            }
        }
    }

    /**
     * Records the pending request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound
     * is set immediately and the pending state cleared. If not, a rationale dialog or a direct
     * request follows, using the type as request code, and onRequestPermissionsResult finishes the
     * job with the stored row.
     */
    private void ensureStoragePermission(int type, int position) {

        pendingType = type;
        pendingTrackIndex = position;

        boolean hasPermission = true;
        {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }

        if (!hasPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio602859.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            switch (type) {
                case PERMISSIONS_REQUEST_RINGTONE: {
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSIONS_REQUEST_NOTIFICATION: {
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSIONS_REQUEST_ALARM: {
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Returning from the write-settings screen rechecks the permission: if granted with a request
     * still pending, it moves on to the storage check; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted first result sets the sound for the stored row. The pending state is cleared
     * afterwards in every case, so a denied or unrelated result also ends the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSIONS_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Refuses and explains when external storage is not mounted, the playlist or item is missing,
     * the item is a live stream, or a ringtone is requested on a device without telephony.
     * Otherwise it starts SetRingtoneService with the item, the playlist folder and the sound
     * type.
     */
    private void setAsSound(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;

            boolean isValidPosition = playlist.isValidIndex(position);
            if (isValidPosition) {
                audioItem = playlist.getItem(position);
            }

            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephonyRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    {
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                    }
                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have names, and any other value throws
     * IllegalArgumentException; every caller in this class passes one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newlist) {
        if (audioService != null && newlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Both callers pass this activity's playlist as newlist, so this compares the
                // service's list with newlist itself. When they differ and the service holds some
                // other playlist, this returns without changing the service.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(newlist)) {
                        return;
                    }

                    boolean matchFound = false;

                    // The service's current index carries over to newlist only when both lists are
                    // in the same order and it still points at the item being played. Example: the
                    // service is at index 3 and index 3 is the playing item, so newlist selects 3.
                    // Otherwise the playing item is searched for in newlist, first as an item and
                    // then by URI, and -1 means no match.
                    int idx = serviceList.getCurrentIndex();
                    if (idx != -1 && serviceList.matches(newlist)) {
                        if (AudioItem.areSame(serviceList.getItem(idx), audioService.getCurrentItem())) {
                            matchFound = true;
                        }
                    }
                    if (!matchFound) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            idx = newlist.indexOf(audioItem);
                            if (idx == -1) {
                                idx = newlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            idx = -1;
                        }
                    }
                    if (newlist.isValidIndex(idx)) {
                        newlist.setCurrentIndex(idx);
                    }
                }

                // newlist takes the service's playback state whenever the service already had a
                // list; with no service list, newlist is handed over unchanged.
                newlist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED take the manager's current playlist,
     * reapply the stored modes, sync it into the service, and refresh the view and indicators.
     * LOADED also saves the list, syncs the controls and restarts blinking when paused. NOT_LOADED
     * starts an expansion, and EXPANDED or an ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous playlist; a service without a list also counts.
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio602859_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // This is only true when audioService was non-null above, so the service is
                    // available here.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    syncPlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            AudioService.PlaybackState state = audioService.getPlaybackState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTask != null) {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisPlaylist = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList == null || serviceList.isSameAs(playlist)) {
                        playingThisPlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Audio602859_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The playlist is not saved here, because expandPlaylist already asked the
                    // manager to save after expanding.
                    if (playingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();
            } else if ("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // STATUS holds a PlaylistStatus constant name; only ERROR_EXPANDING has an
                    // effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sets the manager's current playlist before starting the SAVE intent for
     * Audio602859_playlist.json.
     */
    private void savePlaylist() {

        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.action.SAVE", null,
                this, Audio602859_PlaylistManager.class);
        {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602859_playlist.json");

            Audio602859_PlaylistManager.setCurrentPlaylist(playlist);
        }
        startService(intent);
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

    /**
     * Starts a LOAD of Audio602859_playlist.json with the given max age in milliseconds; the
     * LOADED and NOT_LOADED broadcasts are handled by the receiver registered in onStart.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602859.PlaylistManager.action.LOAD", null,
                this, Audio602859_PlaylistManager.class);
        {
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602859_playlist.json");
            intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        }
        startService(intent);
    }

    /**
     * Raw AsyncTask that reads the playlist and both services through its activity field, which
     * must be set before execute; the result is a Boolean.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio602859 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reconciles each playlist entry's cache record with the files on disk and with what the
         * audio service is playing. It returns a Boolean that is true when any record changed. The
         * activity field must be set before execute, because the playlist and both services are read
         * through it. Both loops check isCancelled for each entry, so a cancel from
         * onStop ends the pass partway through.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            // The playlist reference is read once, so a replacement during the pass does not
            // switch lists partway through.
            Playlist tmpPlaylist = activity.playlist;
            boolean anyUpdates = false;

            if ((tmpPlaylist != null) && (activity.audioCacheService != null)) {
                // When the cache directory is disabled, no file counts as present: DOWNLOADED
                // records that are not marked downloaded fall back to NONE, and downloaded records
                // are marked incomplete.
                boolean useCacheDir = CacheSettings.isEnabled();
                boolean cacheNext = CacheSettings.isAutoDownloadEnabled();

                final AudioService tmpService = activity.audioService;
                if (tmpService != null) {
                    Playlist serviceList = tmpService.getPlaylist();
                    boolean samePlayingPlaylist = tmpPlaylist.isSameAs(serviceList);
                    // When the service is on another playlist, AudioItem.empty() is used as
                    // playingItem and samePlayingPlaylist is false, so no row gets the playing
                    // status from the block below.
                    AudioItem playingItem = (samePlayingPlaylist ? tmpService.getCurrentItem() : AudioItem.empty());
                    int count = tmpPlaylist.size();

                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = tmpPlaylist.getItem(i);

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);

                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                // A record in DOWNLOADED state but not yet marked downloaded is
                                // marked complete if its cache file exists, and reset to NONE if
                                // not; both count as an update.
                                if (!cacheInfo.downloaded) {
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean useFile = false;
                                        if (useCacheDir && activity.audioCacheService != null) {
                                            String filename = cacheInfo.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String pathname = activity.audioCacheService.getCachePath(cacheInfo.fileName);
                                                if (new File(pathname).exists()) {
                                                    useFile = true;
                                                }
                                            }
                                        }
                                        if (useFile) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        anyUpdates = true;
                                    }
                                } else {
                                    // A record already marked downloaded whose cache file is gone
                                    // is marked incomplete.
                                    boolean keepCached = false;
                                    if (useCacheDir && activity.audioCacheService != null) {
                                        String filename = cacheInfo.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String pathname = activity.audioCacheService.getCachePath(cacheInfo.fileName);
                                            if (new File(pathname).exists()) {
                                                keepCached = true;
                                            }
                                        }
                                    }
                                    if (!keepCached) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        anyUpdates = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // With auto-download on, QUEUED cacheable, non-live entries are
                                // queued again; a PLAYING or STREAMING record on a row that is not
                                // playing becomes STOPPED.
                                if (cacheNext && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.queueDownload(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlayingPlaylist || !isPlayingItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        anyUpdates = true;
                                    }
                                }
                            }

                            // The playing row is set to STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; other service states leave it
                            // alone.
                            if (samePlayingPlaylist && isPlayingItem) {
                                if (tmpService.isPlaying()) {
                                    if (tmpService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyUpdates = true;
                                } else if (tmpService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    anyUpdates = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing and queued states are
                    // left as they are.
                    int count = tmpPlaylist.size();
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem audioItem = tmpPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheInfo = activity.audioCacheService.getCacheItem(uri);
                                if (!cacheInfo.downloaded) {
                                    if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean useFile = false;
                                        if (useCacheDir && activity.audioCacheService != null) {
                                            String filename = cacheInfo.fileName;
                                            if (filename != null && filename.length() > 0) {
                                                String pathname = activity.audioCacheService.getCachePath(cacheInfo.fileName);
                                                if (new File(pathname).exists()) {
                                                    useFile = true;
                                                }
                                            }
                                        }
                                        if (useFile) {
                                            activity.audioCacheService.setComplete(uri, true);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }

                                        anyUpdates = true;
                                    }
                                } else {
                                    boolean keepCached = false;
                                    if (useCacheDir && activity.audioCacheService != null) {
                                        String filename = cacheInfo.fileName;
                                        if (filename != null && filename.length() > 0) {
                                            String pathname = activity.audioCacheService.getCachePath(cacheInfo.fileName);
                                            if (new File(pathname).exists()) {
                                                keepCached = true;
                                            }
                                        }
                                    }
                                    if (!keepCached) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        anyUpdates = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return anyUpdates;
        }

        /**
         * Redraws the list only when the pass was not cancelled and changed at least one record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyUpdates = (Boolean) result;

            boolean skip = (isCancelled() || !anyUpdates);

            if (!skip) {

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
