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
 * Acts as click listener for every player control and as the adapter's item-click and context-menu
 * callback, so list rows and buttons all route back into this activity's playlist and service
 * fields.
 */
public class Audio604151 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean defaultVisible = true;
    /**
     * Shared by all instances of the screen; shouldShowAds asks it with the fixed key "none" on
     * each call.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Background color of the music controls bar, stored only when applyColors receives a value
     * other than -1.
     */
    private int musicControlsColor;
    /**
     * Mirror of the text last passed to setTrackTitle. It is saved and restored with the instance
     * state, and several handlers compare it with the no_track string to decide whether the
     * current title may be overwritten or cleared.
     */
    private String statusText;
    /**
     * Lowercases the fixed word and appends a suffix, so it yields "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio604151_activity_title);
    }
    /**
     * Reads the list straight from a string-array resource, so it follows the resource
     * configuration in effect.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Holds the playlist rows. Its adapter is a PlaylistAdapter created by refreshPlaylistAdapter;
     * other methods cast getAdapter() to that type or call notifyDataSetChanged to redraw cache
     * and playback state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Shared preference keys
    private static final String PREFS_FILE = "net.mivorio.dev528355.app520497.AudioActivity";
    /**
     * Keys in PREFS_FILE under which setShuffleMode and setRepeatMode store enum constant names
     * that readStoredShuffleMode and readStoredRepeatMode parse back with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Context-menu switches, checked both when the menu is built and again when an entry is
     * chosen; the ringtone entry additionally needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share entry is pinned to the toolbar with its own icon; when false it is
     * removed from the options menu.
     */
    private boolean shareAsAction = true;
    /**
     * URI that isNewHtml treats as not worth querying; it is saved and restored under the key
     * "LastBad7Html" so the check survives recreation.
     */
    volatile String lastBadHtml;
    /**
     * Fields shown in the track info dialog. showTrackInfoDialog fills them, onPrepareDialog
     * copies them into the dialog and hides each section whose value is null or empty, and
     * onSaveInstanceState keeps them so a recreated activity can show the same dialog.
     */
    String trackInfoDescription;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    /**
     * Vertical scroll offset of the info dialog, read from its ScrollView in onSaveInstanceState
     * and reapplied in onPrepareDialog; zero means the top.
     */
    int trackInfoScrollY;
    /**
     * Lookup currently running for the info dialog. Spinner cancellation and onDestroy cancel it
     * with interruption and drop the reference; showTrackInfoDialog and clearTrackInfoTask clear
     * it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose info is being fetched. It is set before the loading spinner is shown because
     * onPrepareDialog for the spinner reads it to choose and start a lookup; a non-null value is
     * saved as "GettingTrackInfo" and, when restored, makes onCreate request the playlist with a
     * zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * True from the moment the info dialog is requested until its OK button or a cancel clears it;
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * True when Playlist.isExpandable reports that the track resources need the manager service.
     * Then the playlist is loaded, expanded and saved through Audio604151_PlaylistManager and the
     * refresh action is offered; otherwise onCreate builds it directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are available. It is
     * honoured only when the service is stopped, or paused on another playlist, and is cleared
     * once handled.
     */
    private boolean playFirstPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh entry; saved with the instance state because a
     * recreated activity does not recompute it while the manager is loading.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner should run while the options menu does not exist yet;
     * onCreateOptionsMenu replays it once refreshMenuItem is stored.
     */
    private boolean refreshSpinning;

    /**
     * Background reconciliation started each time the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private Playlist playlist;
    private PendingTask adBanner;
    /**
     * Passed to TrackLabels.getLabel for the share text when nothing better is available; starts
     * at -1.
     */
    int lastTrackIndex = -1;
    /**
     * Save request waiting for a permission: pendingType is one of the PERMISSION_* codes and
     * pendingIndex a playlist position, with -1 in both meaning no request. Each path that ends
     * the request, granted or refused, resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the framework asks for a non-configuration instance and cleared on the next
     * onPause.
     */
    private boolean retainingInstance;

    // Toasts
    private Toast statusToast = null;

    private int primaryColor = ~0x20000000;
    private int secondaryColor = ~0x20000000;

    /**
     * serviceBound turns true only in the connection callback, while serviceBindRequested is set
     * as soon as bindService is called; onStart binds only when both are false, and onStop unbinds
     * when either is true, so a bind still in progress is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Playback service taken from the binder; null before connection and after onDestroy, so uses
     * are guarded.
     */
    private AudioService audioService;
    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, resumes the paused blink, and carries out any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is read from the binder's service field via get(); the result is checked
            // for null below before any use.
            ServiceBinder sb = (ServiceBinder) binder;
            audioService = (AudioService) sb.service.get();
            serviceBound = true;
            // Runs before the playlist checks, so the controls first reflect whatever the service
            // is already doing.
            updatePlaybackUi();
            if (audioService != null)
            {
                // A paused service playing this playlist makes the time label blink again when the
                // activity reconnects.
                if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this activity's playlist;
                // retries are reset and auto-play turned off so that handing it over does not
                // start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.matches(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null)
                    {
                        pa.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack comes from the launch intent. It plays only if the service is
                // stopped, or paused on a different playlist, so opening the screen does not
                // restart this playlist when it is already playing or paused; either way it is
                // consumed and also cancels a pending play-first request.
                if (autoPlayTrack >= 0)
                {
                    boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators read the stored modes, which may differ from those of the playlist
            // the service was given.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag changes; audioService keeps pointing at the old object, so guards on
            // audioService alone still pass.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Connection to AudioCacheService; connecting is what starts the cache reconciliation.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.service.get();
            cacheBound = true;

            // The shared cache file name is set before the activity-specific file is passed to
            // mergeAndDelete, and the sync task starts only after both calls.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604151_cache.dat");
            // A new task is created on every connection; its activity reference is set before
            // execute because doInBackground reads all state through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604151.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing cacheBound lets the next onStart bind again; adBanner is dropped with it.
            cacheBound = false;
            adBanner = null;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;

    // Context menu groups
    private static final int MENU_ACTION_CACHE_FILE = 11;
    /**
     * Group ids for cache and playback entries. onContextItemSelected switches on the group id and
     * takes the item id as the playlist position, while groups 1 to 4 and 6 are used as bare
     * numbers for ringtone, notification, alarm, share and track info.
     */
    private static final int MENU_ACTION_CACHE_QUEUE = 12;
    private static final int MENU_ACTION_CACHE_CANCEL = 13;
    private static final int MENU_ACTION_PLAY = 14;
    private static final int MENU_ACTION_PLAY_ITEM = 15;
    private static final int MENU_ACTION_PAUSE = 16;
    private static final int MENU_ACTION_STOP = 17;
    private static final int MENU_ACTION_SEEK_TO_START = 18;
    private static final int MENU_ACTION_DELETE_CACHE = 19;

    /**
     * Ids passed to showDialog; onCreateDialog and onPrepareDialog switch on them, and
     * removeDialog with the same id forces a freshly built dialog on the next show.
     */
    private static final int ALERT_SPINNER_LOAD_INFO = 3;

    // Private constants
    private static final int ALERT_DLG_TRACK_INFO = 2;

    /**
     * Used both as the save type stored in pendingType and as the request code of the storage
     * permission request, so onRequestPermissionsResult can map a result back to the ringtone,
     * notification or alarm type.
     */
    private static final int PERMISSION_RINGTONE_SAVE = 1;
    private static final int PERMISSION_NOTIFICATION_SAVE = 2;
    private static final int PERMISSION_ALARM_SAVE = 3;


    /**
     * Request code for returning from the system write-settings screen, handled in
     * onActivityResult.
     */
    private static final int REQUEST_SYSTEM_ALERT_WINDOW = 50;

    /**
     * View references are looked up lazily and re-resolved when null; onStop nulls trackTitleView
     * and seekBar so they are found again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;

    private TextView totalTimeView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Alternates the current-time label between visible and invisible on each tick while playback
     * is paused; the flag holds what the next tick will show.
     */
    private boolean titleBlinkVisible = false;
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Handler on the looper of the thread that constructs the activity; used to post dialog
     * changes so they run after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and current time, then reschedules itself in 1000 ms only while the
     * service reports playing, so the chain ends on the first tick after playback stops. A
     * position of -1 shows "0:00", and the -1 given to setProgress is clamped by SeekBar to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
            {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Expanding the refresh item's action view shows its spinner. Before onCreateOptionsMenu has
     * stored the item, only refreshSpinning is set so the spin starts when the menu appears.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else
        {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the remembered request even without a menu item, so a later menu creation does not
     * start a stale spinner.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Rotation of the default display at creation time, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * its age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver; callers pass either 0 or 24 * 60 * 60 * 1000 =
     * 86,400,000 ms.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.action.LOAD", null, this, Audio604151_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604151_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private static final String AUDIO = "Audio";
    private static final String PLAY = "Play";
    @Override
    protected final void applyColors(int controlColor, int toolbarColor)
    {
        // A controlColor of -1 leaves the controls bar untouched; toolbarColor goes on to
        // applyThemeColors, where -1 selects the toolbar theme's text color.
        if (controlColor != -1)
        {
            musicControlsColor = controlColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(toolbarColor);
    }

    // Colors the player controls; -1 takes the colors from the toolbar theme.
    private void applyThemeColors(int color)
    {
        // With -1 and no toolbar theme attribute, primaryColor keeps its previous value.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }
        // secondaryColor starts as primaryColor and is replaced by the theme's secondary text
        // color when a toolbar theme exists, with primaryColor passed into that lookup.
        secondaryColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
        }
        // Main controls and time labels take primaryColor; the shuffle and repeat indicators take
        // secondaryColor here, and updateShuffleIndicator and updateRepeatIndicator switch them to
        // primaryColor when their mode is active.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
        {
            currentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
        {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
        {
            totalView.setTextColor(primaryColor);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons, so it must branch on its which argument;
        // dismissing by back or outside touch reaches cancelListener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Forgets the finished track info lookup and the item it was for. */
    void clearTrackInfoTask()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so that showDialog builds it for the new item. */
    void prepareTrackInfoDialog()
    {
        removeDialog(ALERT_DLG_TRACK_INFO);
    }

    /**
     * Called with the result of a stream lookup. It forgets the task at once, then posts the
     * dialog work to the handler so it runs on the handler's thread after the caller returns: the
     * spinner is removed, the info fields are filled and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final LoadResult loadResult)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(ALERT_SPINNER_LOAD_INFO);
                    // LoadResult.empty() is compared by reference, so only that object counts as
                    // no data. For title "Radio" and song title "Jazz" the dialog title becomes
                    // "Radio", two line separators, then "Jazz"; an empty song title leaves just
                    // "Radio".
                    if (loadResult != null && loadResult != LoadResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        String description = loadResult.getSongTitle();
                        trackInfoTitle = description.length() > 0 ? audioItem.title + newLine + newLine + description : audioItem.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = getString(loadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, loadResult.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, loadResult.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, loadResult.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream results carry no artist, album or year, so those sections end up
                    // hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ALERT_DLG_TRACK_INFO);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Composes the share text for an item. Non-empty artist, album and year are appended in
     * parentheses separated by commas, so title "Song", artist "Band" and year "1999" give "Song
     * (Band, 1999)"; if the item has a URL a space and the URI follow. With no title the URI alone
     * is used, a null item gives empty text, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String withDetails = title + " (";
                    if (hasArtist)
                    {
                        withDetails += artist;
                    }
                    if (hasAlbum)
                    {
                        withDetails += (hasArtist ? ", " : "") + album;
                    }
                    if (hasYear)
                    {
                        withDetails += (hasArtist || hasAlbum ? ", " : "") + year;
                    }
                    title = withDetails + ")";
                }
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the group id to select the action and the item id to carry the row
        // position, which onContextItemSelected reads back. Positions outside the playlist produce
        // no entries.
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A device whose TelephonyManager reports no phone type gets no ringtone entry.
        if (ringtoneMenuEnabled && hasTelephony())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView's -1 for a row no longer bound, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getString(R.string.Audio604151_activity_title);
        Analytics.logEvent(AUDIO, PLAY, "Audio604151");
    }

    @Override
    protected final boolean shouldShowAds()
    {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns here from the system write-settings screen. The result code is not used;
        // canWriteSettings is checked directly, and if writing is now allowed the saved request
        // moves on to the storage permission step, otherwise it is dropped.
        switch (requestCode)
        {
            case REQUEST_SYSTEM_ALERT_WINDOW:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                    {
                        saveWithStoragePermission(pendingType, pendingIndex);
                    }
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View argView)
    {
        // Routes each control button by view id. Playback commands go to the service as intents
        // through startService, while shuffle and repeat change the modes in place.
        if (argView == null)
        {
            return;
        }
        int resId = argView.getId();

        if (resId == R.id.play)
        {
            if (audioService != null)
            {
                // Hands the current playlist to the service before starting it, and passes the
                // playlist's current index, or 0 without a playlist, as the track to play.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio604151_activity_title);
                Analytics.logEvent(AUDIO, PLAY, "Audio604151");
            }
        }
        else if (resId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (resId == R.id.prev)
        {
            // When the service is playing this playlist the service moves to the previous track;
            // otherwise only the local selection moves and the rows are redrawn, without starting
            // playback. The next button below follows the same rule.
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (resId == R.id.indicator_shuffle)
        {
            // Toggles between the two shuffle modes; setShuffleMode persists the choice and shows
            // the toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (resId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new mode.
            Playlist.RepeatMode rm = getRepeatMode();
            switch (rm)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent = null;

        // The item id is the playlist position set in onCreateItemContextMenu; -1 means the item
        // did not come from that menu and goes to the base class, as does any unknown group.
        int position = item.getItemId();
        if (position == -1)
        {
            return (super.onContextItemSelected(item));
        }

        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm first need permission to write system settings on
            // API 23 and up, then external storage permission, before setAsSound runs.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(PERMISSION_RINGTONE_SAVE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_RINGTONE_SAVE, position);
                    }
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(PERMISSION_NOTIFICATION_SAVE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_NOTIFICATION_SAVE, position);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        saveWithStoragePermission(PERMISSION_ALARM_SAVE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_ALARM_SAVE, position);
                    }
                }
                break;

            // Builds a plain-text ACTION_SEND intent from the chosen item; startActivity is
            // reached only when an intent was built.
            case 4:
                if (shareMenuEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and shows the spinner; onPrepareDialog for the spinner starts
            // the lookup, which relies on trackInfoItem being set first.
            case 6:
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(ALERT_SPINNER_LOAD_INFO);
                    }
                }
                break;

            // Downloads the item and plays it afterwards; non-cacheable items and live streams are
            // skipped. The service receives a PendingIntent that starts AudioService's PLAY action
            // at this position, carrying the playlist id, manager prefix, title and a nested
            // PendingIntent that reloads the saved playlist.
            case MENU_ACTION_CACHE_FILE:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        // Separate RequestCodes.next() values are used for the outer play
                        // PendingIntent and the nested load PendingIntent, so each gets its own
                        // request code.
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String idString = ai.title;
                        Intent downloadIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (pl != null)
                        {
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", pl.id);
                        }
                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604151_PlaylistManager.getActionPrefix());
                        if (idString != null && !idString.isEmpty())
                        {
                            downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", idString);
                        }
                        Intent loadIntent = Audio604151_PlaylistManager.createLoadIntent(this, "Audio604151_playlist.json");
                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, downloadIntent, 0);
                        // A null PendingIntent ends in an error toast instead of a download.
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent, which also starts the service.
                            if (cacheService != null)
                            {
                                cacheService.download(ai.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                Intent startIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", ai.uri);
                                startIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                startIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(startIntent);
                            }
                            getEventName();
                            getString(R.string.Audio604151_activity_title);
                            Analytics.logEvent(AUDIO, PLAY, "Audio604151");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without auto-play, using the same bound-or-intent choice as the
            // entry above.
            case MENU_ACTION_CACHE_QUEUE:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null && ai.isCacheable() && !ai.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(ai.uri);
                        }
                        else
                        {
                            Intent startIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", ai.uri);
                            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            case MENU_ACTION_CACHE_CANCEL:
                // Cancelling needs the bound service; without it the entry does nothing.
                if (playlist != null && cacheService != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        cacheService.cancelDownload(ai.uri);
                    }
                }
                break;

            // Deletes the cached copy of the item, through the bound service or a DELETE intent.
            case MENU_ACTION_DELETE_CACHE:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(position);
                    if (ai != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteFile(ai.uri);
                        }
                        else
                        {
                            Intent startIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", ai.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;

            // Both play entries start the chosen row through playTrack and log the same analytics
            // event.
            case MENU_ACTION_PLAY_ITEM:
            case MENU_ACTION_PLAY:
                playTrack(position);
                getEventName();
                getString(R.string.Audio604151_activity_title);
                Analytics.logEvent(AUDIO, PLAY, "Audio604151");
                break;

            case MENU_ACTION_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; other rows are ignored.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_ACTION_STOP:
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the row being played, the service seeks to 0 and the cached progress is reset;
            // for any other row only the cached progress is reset, which needs the cache service.
            // Rows are redrawn only when something changed.
            case MENU_ACTION_SEEK_TO_START:
                boolean sichanged = false;
                if (audioService != null && playlist != null)
                {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress2(playlist.getUri(position), 0);
                        }
                        sichanged = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress2(playlist.getUri(position), 0);
                        sichanged = true;
                    }
                    if (sichanged)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return (super.onContextItemSelected(item));
        }

        // Each group that breaks out of the switch returns true, even when a guard inside it
        // skipped the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen: inflates the controls, wires buttons, sets up the list, restores
        // dialog and title state, and obtains the playlist by one of three routes depending on the
        // manager's state and whether the playlist is expandable.
        super.onCreate(savedInstanceState);

        // Assigned here because onStart, which registers the receivers with it, always follows
        // onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604151_activity_title);

        // The controls layout is inflated into the stub; NO_ID as inflated id keeps the id the
        // inflated root has in its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            boolean okay = controlsStub.inflate() != null;
            if (!okay)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Only buttons present in the inflated layout get this activity as click listener; missing
        // ones are skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter updates do not change the list's own size, so RecyclerView can skip re-measuring
        // itself on them.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info lookup was in progress before recreation.
        boolean hasTask = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                hasTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown right away, before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            // Restored so the refresh spinner and entry come back once the menu is created.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            // Track to start once service and playlist are ready, or -1 for none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so after creation only autoPlayTrack can trigger automatic playback.
        playFirstPending = false;
        // When the manager is not loading, the playlist is either requested from it or built here;
        // when it is loading, its shared playlist is taken as it stands.
        if (!Audio604151_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604151_track_types, R.array.Audio604151_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A restored info dialog or lookup requests the playlist with a maximum age of 0;
                // otherwise one day, 86,400,000 ms.
                loadPlaylist(showingTrackInfo || hasTask ? 0 : 24 * 60 * 60 * 1000);
            }
            else
            {
                // Non-expandable playlists are built from four parallel resource arrays with a
                // fixed id, the stored shuffle and repeat modes and the class name, then shown at
                // once.
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.id = "Audio604151/playlist_61";
                pl = pl.fromResources(this, R.array.Audio604151_track_files, R.array.Audio604151_track_titles, R.array.Audio604151_track_descriptions, R.array.Audio604151_track_types);
                pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
                pl.shuffleMode = getShuffleMode();
                pl.repeatMode = getRepeatMode();
                pl.name = getClass().getName();
                playlist = pl.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // After recreation the restored playlistExpandable and needRefreshAction are kept; on
            // a fresh start they are computed.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604151_track_types, R.array.Audio604151_track_files);
                needRefreshAction = playlistExpandable;
            }
            playlist = Audio604151_PlaylistManager.getSharedPlaylist();
            if (playlist != null)
            {
                refreshPlaylistAdapter();
            }
            // An expansion already under way shows the spinner, which the EXPANDED or ERROR
            // broadcast later stops.
            if (Audio604151_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 takes the control colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Read from the launch intent; set back to -1 once refreshPlaylistAdapter or the service
     * connection has played or declined it.
     */
    private int autoPlayTrack = -1;

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Builds each dialog once per id; its content is refreshed on every show by
        // onPrepareDialog.
        Dialog dialog;
        AlertDialog.Builder builder;
        ProgressDialog loadInfoDialog;
        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case ALERT_DLG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog fills its
                // fields and onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Both closing paths clear showingTrackInfo so a later
                                        // recreation does not show the dialog again.
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        );
                dialog = builder.create();
                break;

            case ALERT_SPINNER_LOAD_INFO:
                loadInfoDialog = new ProgressDialog(this);
                dialog = loadInfoDialog;
                loadInfoDialog.setMessage(getString(R.string.getting_track_info));
                loadInfoDialog.setIndeterminate(true);
                // Cancelling the spinner interrupts the lookup and removes the spinner, so the
                // next request builds it fresh and its onPrepareDialog starts a new lookup.
                loadInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(ALERT_SPINNER_LOAD_INFO);
                        }
                    }
                });
                break;
        }
        return (dialog);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adjusts the inflated menu: share as an always-visible action or removed, and the refresh
        // entry kept only when needRefreshAction is set.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            // The item is stored before refreshSpinning is replayed, so startRefreshAnimation can
            // expand it now and clear the remembered request.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's createOptionsMenu with the same inflater and menu.
        return (super.createOptionsMenu(inflater, menu));
    }

    @Override
    public void onDestroy()
    {
        // A running lookup is cancelled and the service reference dropped, so later callbacks see
        // no service; the blink timer is stopped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Shuffle entries leave handled false, so the base class also receives them; repeat
        // entries count as handled only when a playlist exists.
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // The go-to-current-track entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding so refreshPlaylistAdapter can
                // restore it when the expanded playlist arrives.
                saveListScroll();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604151_activity_title);
                Analytics.logEvent(AUDIO, "Refresh", "Audio604151");
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                String nowPlaying = "";
                // With a prepared service the share text uses the service's title, skipping the
                // no_track placeholder, plus the current item's URL if it has one; otherwise the
                // playlist's current item is described, and an empty text falls back to a label
                // for lastTrackIndex.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.hasUrl())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += ai.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(ai);
                }
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, TrackLabels.getLabel(this, lastTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Saving the scroll and track state here keeps them current whenever the activity leaves
        // the foreground.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For the info dialog it copies the trackInfo fields into the
        // view; for the spinner it starts the lookup that matches trackInfoItem's kind.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case ALERT_DLG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A null or empty title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider line and text share one visibility: all
                    // hidden when the value is null or empty, all shown with the text set
                    // otherwise. The same pattern repeats for album, year, stream status and
                    // description.
                    if (trackInfoArtist == null || trackInfoArtist.length() <= 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() <= 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() <= 0)
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (header != null)
                        {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scroll back to the previous text.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case ALERT_SPINNER_LOAD_INFO:
                if (trackInfoItem != null)
                {
                    // Live streams are queried for stream status only when their URI differs from
                    // lastBadHtml; otherwise the dialog opens at once with an empty result.
                    if (trackInfoItem.type.isLiveStream())
                    {
                        if (isNewHtml(trackInfoItem.uri))
                        {
                            // The item is held in a final local so the listener shows the dialog
                            // for the item that started the lookup.
                            final AudioItem streamInfoItem1 = trackInfoItem;
                            trackInfoItem = streamInfoItem1;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStreamInfoLoaded(LoadResult loadResult)
                                {
                                    showTrackInfoDialog(streamInfoItem1, loadResult);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{streamInfoItem1.uri});
                        }
                        else
                        {
                            showTrackInfoDialog(trackInfoItem, LoadResult.empty());
                        }
                    }
                    else
                    {
                        // Other items use a listener that receives the track details; assets are
                        // read through a file descriptor, anything else is fetched by URI.
                        final AudioItem streamInfoItem1 = trackInfoItem;
                        trackInfoItem = streamInfoItem1;
                        TrackInfoListener listener = new Audio604151_TrackInfoLoadedListener(this, streamInfoItem1);
                        if (streamInfoItem1.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String fileName = streamInfoItem1.uri;
                                final String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder prefixes the asset name, so folder "music" and
                                // URI "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                                // the name alone.
                                if (folder != null && !"".equals(folder))
                                {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            removeDialog(ALERT_SPINNER_LOAD_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{streamInfoItem1.uri});
                        }
                    }
                }
                else
                {
                    // Without an item there is nothing to look up, so the spinner is removed.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(ALERT_SPINNER_LOAD_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Checks the submenu entry matching the current shuffle mode and repeat mode; a repeat
        // mode outside the two cases keeps repeat_mode_off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode sm = getShuffleMode();
                item = submenu.findItem(sm == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode rm = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (rm)
                {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                }
                item = submenu.findItem(menuId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code is the PERMISSION_* type and pendingIndex supplies the row. Whatever
        // the outcome, the pending request is cleared afterwards, also for request codes passed to
        // the base class.
        switch (requestCode)
        {
            case PERMISSION_RINGTONE_SAVE:
                // grantResults can be empty when the request was interrupted, so its length is
                // checked first.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_NOTIFICATION_SAVE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_ALARM_SAVE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are checked on return: an EXPANDED status expands again, a
        // SAVED status reloads with a one-day maximum age, and other statuses leave the playlist
        // as it is.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus ps = Audio604151_PlaylistManager.getStatus(this);
            if (ps == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (ps == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the instance as retained across a configuration change; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the info dialog state, refresh flags and title text. The scroll offset is taken
        // from the live dialog only while it is showing, so trackInfoScrollY keeps its earlier
        // value otherwise.
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending; onCreate uses its presence to detect that case.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        // Binds the playback and cache services and registers the three local receivers, each
        // guarded by its flag or null reference so a repeated start does not bind or register
        // twice. onStop undoes all of it.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // The flag is set at bind time, before the connection callback, so onStop unbinds even
            // if the service never connected.
            cacheBound = true;
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls from whatever audioService still references; with no service they
        // show the idle state.
        updatePlaybackUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless a save is already in progress.
        if (playlistExpandable && !Audio604151_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Unbinds when a bind was requested, even if the connection never completed.
        if (serviceBindRequested || serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are dropped so the lazy lookups find them again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private boolean isPlayingPlaylist()
    {
        // True when the service holds a playlist that this activity's playlist matches; most
        // controls send service commands only in that case.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private void requestWriteSettingsPermission(final int type, final int index)
    {
        // Records the pending save, then asks the user before opening the system screen for this
        // package; the result returns through onActivityResult, and declining or cancelling clears
        // the pending request.
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, REQUEST_SYSTEM_ALERT_WINDOW);
                        break;

                    default:
                        // Clear the pending request.
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear the pending request.
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings()
    {
        // Before API 23 writing system settings needs no runtime grant, so this is true there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    private void saveWithStoragePermission(final int type, final int index)
    {
        // Records the request, then ensures external storage write permission. Without it, either
        // a rationale dialog or a direct request follows and onRequestPermissionsResult finishes
        // the job; with it, the sound is set at once and the request cleared.
        pendingType = type;
        pendingIndex = index;

        // Check to see if we have permission to write to external storage.
        int permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionGranted != PackageManager.PERMISSION_GRANTED)
        {
            // If a rationale should be shown, show it before asking for permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still equals type here, so the request code names
                                // the sound type for onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio604151.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                                // Clear the pending request.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;

                            default:
                                // Clear the pending request.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending request.
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation is needed; we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // We already have permission, so save the alert tone.
            switch (type)
            {
                case PERMISSION_RINGTONE_SAVE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_NOTIFICATION_SAVE:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_ALARM_SAVE:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Clear the pending request.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private boolean hasTelephony()
    {
        // Only a TelephonyManager reporting PHONE_TYPE_NONE counts as no telephony; a missing
        // manager is treated as having it.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }
        return true;
    }

    private static boolean isExternalStorageMounted()
    {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Background pass that makes cache records agree with files on disk and with the player. For
     * playlist items the cache reports as downloaded it fixes the downloaded flag, and when a
     * player is available it also restarts queued downloads and records playing, streaming, paused
     * or stopped state. It returns whether any record changed so onPostExecute can redraw the
     * list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio604151 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // With isEnabled off, downloaded flags are cleared even when the file still
                // exists.
                boolean keepFiles = CacheSettings.isEnabled();
                // When auto download is on, items left in QUEUED state are downloaded again.
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();
                boolean dbChanged = false;
                if (player != null)
                {
                    boolean isSame = currentPlaylist.matches(player.getPlaylist());
                    // If the player holds another playlist, each row is compared against
                    // AudioItem.empty() instead of the player's item.
                    AudioItem currentItem = isSame ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Cancellation is checked before each item, so onStop ends the loop
                        // between items.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai != null)
                        {
                            String url = ai.uri;
                            boolean isCurrent = ai.matches(currentItem);
                            // Items for which isDownloaded is false skip the flag checks and
                            // queued or stale state handling below.
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                // A record marked downloaded keeps the flag only while isEnabled
                                // is on and its local file exists. A record in DOWNLOADED state
                                // without the flag gains it when the file exists; otherwise it is
                                // reset to NONE.
                                if (ci.downloaded)
                                {
                                    if (!keepFiles || activity.cacheService == null || ci.fileName == null || ci.fileName.length() <= 0 || !new File(activity.cacheService.getLocalPath(ci.fileName)).exists())
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        dbChanged = true;
                                    }
                                }
                                else
                                {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (keepFiles && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getLocalPath(ci.fileName)).exists())
                                        {
                                            activity.cacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        dbChanged = true;
                                    }
                                }
                                // The state comes from the record fetched before the flag updates
                                // above, so the checks below use the state the record had at the
                                // start of this item.
                                CacheItem.CacheState state = ci.state;
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (ai.isCacheable() && !ai.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(ai.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isSame || !isCurrent)
                                    {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        dbChanged = true;
                                    }
                                }
                            }
                            // The current track gets the player's live state whether or not it is
                            // downloaded: STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isSame && isCurrent)
                            {
                                if (player.isPlaying())
                                {
                                    activity.cacheService.setStatus(url, player.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    dbChanged = true;
                                }
                                else if (player.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    dbChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the downloaded flag and DOWNLOADED state are
                    // reconciled; continue skips counting a change when a record was already
                    // consistent.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem ai = currentPlaylist.getItem(i);
                        if (ai != null)
                        {
                            String url = ai.uri;
                            if (activity.cacheService.isDownloaded(url))
                            {
                                CacheItem ci = activity.cacheService.getCacheItem(url);
                                if (ci.downloaded)
                                {
                                    if (!keepFiles || activity.cacheService == null || ci.fileName == null || ci.fileName.length() <= 0 || !new File(activity.cacheService.getLocalPath(ci.fileName)).exists())
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                else
                                {
                                    if (ci.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        if (keepFiles && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getLocalPath(ci.fileName)).exists())
                                        {
                                            activity.cacheService.setDownloaded(url, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    }
                                    else
                                    {
                                        continue;
                                    }
                                }
                                dbChanged = true;
                            }
                        }
                    }
                }

                changed = dbChanged;
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // Returned as a Boolean that onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled task leaves the list alone; otherwise rows are redrawn only when a
            // record changed.
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist; broadcasts arriving otherwise are ignored.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Extract data included in the Intent and act accordingly.
            String action = intent.getAction();
            if (isPlayingPlaylist())
            {
                if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlaybackState constant, since valueOf
                    // rejects anything else.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Stopped resets the seek bar and time, shows the play button, stops
                        // blinking and clears the title unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            resetTitleBlink();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                            break;

                        // Preparing shows the service's title and the pause button, with the
                        // position reset to 0.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getTrackTitle());
                            }
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        case Playing:
                            // Playing refreshes everything through updatePlaybackUi, which also
                            // restarts the progress updater.
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            resetTitleBlink();
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                            break;
                    }
                    // Rows are redrawn after each state change so they show the current playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action))
                {
                    // Position updates are applied only while the seek bar reference is held;
                    // after onStop they are dropped until the next lookup.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String trackText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; with the service stopped and a real title on
                    // screen, the title is cleared instead of replaced.
                    if (trackText == null || trackText.length() == 0)
                    {
                        trackText = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        trackText = "";
                    }
                    setTrackTitle(trackText);
                }
                else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action))
                {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    private boolean isNewHtml(String html)
    {
        // Returns false for a null URI or one equal to lastBadHtml, true otherwise.
        if (html == null || html.equals(lastBadHtml))
        {
            return false;
        }
        return true;
    }

    private void setTotalTimeText(String value)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTimeText(String value)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(value);
        }
    }

    private void showToast(final String text)
    {
        // Null or empty text is ignored.
        if (text != null && text.length() > 0)
        {
            if (statusToast == null)
            {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null)
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void resetTitleBlink()
    {
        // Stops blinking and leaves the time label visible; nothing happens while the label has
        // not been looked up yet.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Needs both a service and a playlist. If the service holds no playlist the new one is
        // handed over directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist differs from the activity's, it must still match the
                // new playlist, otherwise the service keeps its own list. The new list's current
                // index is taken from the service's list, or, when that index does not point at
                // the service's current item, found by locating that item in the new list first by
                // item and then by URI; an index not valid there is ignored.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.matches(newPlaylist))
                    {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED adopt the manager's shared playlist,
     * reapply the stored shuffle and repeat modes, sync it into the service and rebind the list;
     * NOT_LOADED triggers an expansion, and an ERROR with ERROR_EXPANDING status stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist: a service with no list, or one matching the old list, is handed
                // the new one.
                boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist p = Audio604151_PlaylistManager.getSharedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is written back through the manager right away.
                    savePlaylist();
                    if (autoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null)
                    {
                        if (isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoStart = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode rm = getRepeatMode();
                Playlist.ShuffleMode sm = getShuffleMode();
                Playlist p = Audio604151_PlaylistManager.getSharedPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoStart)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager has no shared playlist.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusCode = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusCode != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant for valueOf; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    private void updatePlaybackUi()
    {
        // Resolves the seek bar on every call. When the service plays this playlist it enables
        // seeking, sets the range to the duration, fills title and times and starts the progress
        // updater; otherwise all controls show the idle state and the rows are redrawn.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the current one only when no title view is
                    // cached, no title is set, or it shows no_track, so other text such as an
                    // error message stays on screen.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    String txt;
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        txt = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        txt = "0:00";
                    }
                    setCurrentTimeText(txt);
                    txt = "0:00";
                    int duration = audioService.getDuration();
                    // A duration of -1 shows the total as "0:00".
                    if (duration != -1)
                    {
                        txt = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(txt);
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second refresh chain while playback is running.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek the service; the setProgress calls elsewhere arrive
                        // with fromUser false and do not loop back into seekTo. The time label
                        // follows the thumb even when the service holds another playlist.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Once both buttons are found exactly one is visible: pause only when playing and the
        // service holds this playlist, play otherwise.
        boolean show = playing && isPlayingPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (show)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (show)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so the text still reaches
        // onSaveInstanceState and later comparisons.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // SEQUENTIAL and unknown modes get the plain icon in secondaryColor; SHUFFLE keeps the
        // current icon and is tinted primaryColor.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Applies the mode to the local and the service playlist, shuffling on SHUFFLE, then
        // updates the indicator, stores the mode and shows message if one is given.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled separately only if isSameAs does not report it as
            // the local playlist, which was shuffled just above, so one list is not shuffled
            // twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameAs(playlist)))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Update the setting in the preferences.
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value right after.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the repeat icon in secondaryColor; ONE_TRACK shows the repeat-one icon and
        // ALL_TRACKS the repeat icon, both ending in primaryColor.
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (repeatMode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies the mode to the service and the local playlist, then updates the indicator and
        // the stored preference so getRepeatMode returns it.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Update the setting in the preferences.
        SharedPreferences settings = getAppPreferences();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void refreshPlaylistAdapter()
    {
        // Creates the adapter on first use, with this activity as item and context-menu listener,
        // or points the existing one at the current playlist; then restores the scroll and runs
        // any pending auto-play. Auto-play needs both playlist and service, otherwise
        // onServiceConnected handles it later.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604151);
            recyclerView.setAdapter(pa);
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null)
            {
                pa.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                // Same rule as on connection: play only if the service is stopped, or paused on
                // another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!playFirstPending)
                {
                    // Without a play-first request nothing more is done and playFirstPending keeps
                    // its value.
                    return;
                }
                boolean isServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist))
                {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    private void playTrack(int index)
    {
        // Selects the track and, when the service is present, gives it the playlist and sends a
        // PLAY intent with the index. The item is fetched from the adapter, so an index it cannot
        // supply only moves the selection.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem ai = pa != null ? (AudioItem) pa.getItem(index) : null;
        if (ai != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing trackTitleView makes the next setTrackTitle look the view up again.
                trackTitleView = null;
                // If the connection was lost the service is bound again with the play intent;
                // otherwise the controls are refreshed now.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private void setAsSound(int index, int type)
    {
        // Checks, in order: external storage mounted, a playlist, a valid row, not a live stream,
        // and telephony for ringtones; each failure shows a toast. On success SetRingtoneService
        // receives the item, the playlist folder and the RingtoneManager type.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // isValidIndex guards getItem, so an out-of-range index, including -1, is reported as a
        // missing item.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private String soundTypeName(int type)
    {
        int resId;
        // Maps a RingtoneManager type to its display name; any other type throws
        // IllegalArgumentException, and setAsSound is reached here only with the three handled
        // types.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void expandPlaylist()
    {
        // Replaces the shared playlist with a freshly built one carrying the fixed id and current
        // modes, then asks the manager to expand it from the four resource arrays and save it to
        // the JSON file. The spinner runs until the EXPANDED or ERROR broadcast arrives.
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604151_PlaylistManager.class);
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.id = "Audio604151/playlist_61";
        pl.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pl.shuffleMode = getShuffleMode();
        pl.repeatMode = getRepeatMode();
        pl.name = getClass().getName();
        Audio604151_PlaylistManager.setSharedPlaylist(pl.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604151_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604151_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604151_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604151_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604151_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604151.PlaylistManager.action.SAVE", null, this, Audio604151_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604151_playlist.json");
        // The current playlist is published as the shared one before the SAVE intent, so the
        // manager saves this instance.
        Audio604151_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private SharedPreferences getAppPreferences()
    {
        // A private preference file shared by every instance of this screen, separate from the
        // per-activity file used for the scroll position.
        return getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored mode wins. readStoredRepeatMode supplies OFF when nothing is saved, so the
        // playlist, service and OFF fallbacks apply only when it returns null, which happens when
        // no preferences object is available.
        Playlist.RepeatMode repeatMode = readStoredRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode, with SEQUENTIAL as the stored default.
        Playlist.ShuffleMode shuffleMode = readStoredShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readStoredRepeatMode()
    {
        SharedPreferences settings = getAppPreferences();
        // valueOf throws on a stored name that is not a RepeatMode constant; setRepeatMode writes
        // this key only with name().
        return settings != null ? Playlist.RepeatMode.valueOf(settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readStoredShuffleMode()
    {
        SharedPreferences settings = getAppPreferences();
        return settings != null ? Playlist.ShuffleMode.valueOf(settings.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll()
    {
        // Reads the saved first row from the activity's own preferences, default 0, and scrolls
        // there.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }
    }

    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and 0 is stored then.
            int firstItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItemIndex == -1)
            {
                firstItemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItemIndex);
                    // With a playlist, its player state name and current index are stored
                    // alongside the scroll position.
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
}
