/*
 * Presents a playlist of audio tracks with play, pause, seek, previous, next, shuffle and repeat
 * controls. Playback runs through a bound AudioService, and download state comes from a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded,
 * expanded and saved by Audio602956_PlaylistManager, which takes the playlist through a static
 * setter and answers with local broadcasts handled by PlaylistManagerReceiver. onCreate decides
 * how the playlist is obtained, onStart binds both services and registers the receivers, and
 * onStop saves, unbinds and unregisters, so the playlist, audioService and cacheService fields are
 * shared by every callback in between. Row context menus open track info dialogs, set a track as a
 * ringtone, notification or alarm sound behind runtime permissions, share it, and start or manage
 * downloads.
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
 * Acts as click listener for its own control buttons and as the PlaylistAdapter callback for row
 * taps and row context menus, so user actions on controls and rows arrive at methods of this
 * class.
 */
public class Audio602956 extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ContextMenuListener,
                   PlaylistAdapter.ItemClickListener
{
    /**
     * Dialog ids for showDialog: GET_TRACK_INFO_ID shows an indeterminate progress dialog while
     * onPrepareDialog starts the lookup, and TRACK_INFO_ID shows the filled results.
     * onCreateDialog and onPrepareDialog switch on these values.
     */
    private static final int TRACK_INFO_ID = 2;
    private static final int GET_TRACK_INFO_ID = 3;

    /**
     * Playlist shown in the list. It can be swapped for the service's own instance when the two
     * match, and for the manager's current playlist when a load or expand broadcast arrives, so
     * code should not keep an older reference to it.
     */
    private Playlist playlist;
    private PendingTask cacheListener;
    /**
     * Bound playback service, set when the connection reports in and cleared in onDestroy. It
     * stays null while the bind is pending, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * Bound cache service. Download and delete actions send intents to AudioCacheService instead
     * when it is null.
     */
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist can be expanded
     * and is carried across recreation in the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Remembers a request to show refresh progress that was made while the refresh menu item did
     * not exist yet, so onCreateOptionsMenu can start the progress once it finds the item.
     */
    private boolean progressRunning;
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * When true and no autoPlayTrack is set, the first track is started once both the service and
     * the playlist are available. It is cleared after that attempt.
     */
    private boolean pendingExpand;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound type request code and track index, carried across the permission dialogs and the
     * system settings screen. A value of -1 in either means no request is pending, and each
     * outcome path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Text last passed to setTrackTitle, saved across recreation. It is compared with the no_track
     * string to decide whether the service's now-playing text may replace it.
     */
    private String statusText;
    /**
     * Reused for mode-change messages, so a new message replaces the visible one instead of
     * queuing another toast.
     */
    private Toast toast = null;
    /**
     * Background pass that reconciles cache records with the playlist. It is started on each cache
     * connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set as soon as onStart calls bindService, not only on connection, so a repeated onStart does
     * not bind twice and onStop also unbinds a bind that is still pending.
     */
    private boolean cacheBound;
    /**
     * On connection it names the cache files and starts a fresh CacheSyncTask. On disconnection it
     * only drops the bound flag and the listener, leaving cacheService pointing at the last
     * instance.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Unwraps the service instance from the ServiceBinder handed back by the bind.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Both cache file names are set before the sync task below is started.
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setActivityCacheFile("Audio602956_cache.dat");
            // A new task is created for each connection because an AsyncTask instance runs only
            // once. Its activity field must be set before execute, because doInBackground reads
            // activity.playlist and activity.cacheService as soon as it starts.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio602956.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting colors, replaced by applyColors(-1) at the end of onCreate.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * serviceBound is true between connection and unbind. bindRequested covers the time between
     * bindService and the connection, so onStart does not issue a second bind, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private int controlsBackgroundColor;
    /**
     * These flags decide which entries the row context menu offers and which of them
     * onContextItemSelected acts on.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned or removed.
     */
    private boolean shareItemEnabled = true;

    /**
     * Visibility the blinker applies on its next tick; it is flipped after every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created together with the activity, so work posted to it, such as showing or removing
     * dialogs, runs on the thread that created the activity.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on first creation. A
     * value of -1 means there is nothing to start.
     */
    private int autoPlayTrack = -1;

    /**
     * Bridges the activity's playlist and the service's. A service with no playlist receives ours.
     * A service already holding a playlist that matches ours makes ours be replaced by the
     * service's instance, so the current track and state come from the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are synced first, so the seek bar and title reflect the service before any
            // auto-play below changes them.
            updateControls();

            // Restarts the paused blink after a rebind, because otherwise the blink is started
            // only from the broadcast handlers.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes ours, with the retry count reset and
                // auto-resume turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // A service playlist that does not match ours is left alone, and the controls
                    // keep the reset state that updateControls gave them.
                    if (playlist.matches(servicePlaylist))
                    {
                        // After this assignment the activity and the service hold the same
                        // Playlist object, so index changes made by the service appear in the list
                        // once it is redrawn.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist);
                    }
                }

                // A track requested through the launch intent's AutoPlayTrack extra takes priority
                // over pendingExpand. Both are cleared once used, so a later rebind does not
                // restart playback. As in refreshPlaylistView, the track starts only when the
                // service is stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingExpand = false;
                }
                else
                    if (pendingExpand)
                    {
                        playTrack(0); // play the first track
                        pendingExpand = false;
                    }
            }

            // The icons follow getShuffleMode and getRepeatMode, which prefer the stored
            // preferences over the playlist or service values.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Signals the paused state by toggling the current-time label. It is started when playback
     * pauses and stopped through stopBlinking.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
        {
            if (currentTimeView != null)
            {
                // Example: with blinkVisible false, the first tick hides the label and sets the
                // flag to true, so the next tick shows it again.
                currentTimeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reposts itself every 1000 ms while the service reports
     * playing. The loop ends on the first tick after playback stops, and updateControls starts it.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            // Stops the loop when the service or the seek bar is gone, for example after onStop
            // nulls seekBar or onDestroy nulls audioService.
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int pos = audioService.getCurrentPosition();

            // A position of -1 shows 0:00 on the label.
            if (pos != -1)
            {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            }
            else
            {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            // Update the progress bar
            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Contents of the track info dialog, kept in fields so onSaveInstanceState can store them and
     * onPrepareDialog can fill the view again after recreation. showingTrackInfo is cleared when
     * the dialog is confirmed or cancelled.
     */
    boolean showingTrackInfo;
    private View infoView;
    /**
     * Vertical scroll of the dialog's scroll view. It is captured on save and reapplied after the
     * description text is set.
     */
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info lookup is in progress. A non-null value means a lookup was requested, which
     * is why onSaveInstanceState stores it and onCreate treats its presence as track info being
     * restored.
     */
    AudioItem infoItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask infoTask;
    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one policy object.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Compared with item URIs by isNewBadHtml to decide whether a live stream lookup is attempted.
     * Being volatile, every thread reads its latest value.
     */
    volatile String lastBadHtml;

    /**
     * Forces the label visible after stopping; otherwise a blink stopped between ticks could leave
     * it hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Progress is shown by expanding the refresh item's action view. Before onCreateOptionsMenu
     * has found the item, the request is recorded in progressRunning and replayed there.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
            progressRunning = true;
    }

    /**
     * Also clears any recorded request, so a later menu creation does not start progress again.
     */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop nulls the cached reference. When
     * the service is missing or is playing another playlist, every control is reset. Otherwise the
     * bar, labels and buttons are synced with the service, and the per-second progress loop starts
     * while the service is playing.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingThisPlaylist())
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // Rows are redrawn against the reset state.
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        else
        {
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The maximum is set before the progress, because SeekBar clamps progress to
                    // its current maximum.
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet or no real title is shown. Example: an error message already on
                    // screen with a cached view stays until a broadcast changes it.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTime(TimeFormatter.format(duration));
                    else
                        setTotalTime("0:00");

                    // Update the progress bar
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                    seekBar.setProgress(0);

                // The listener is installed again on each call; only the last one set is active.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // setProgress calls from the updater arrive with fromUser false, so only
                        // drags by the user seek.
                        if (fromUser && audioService != null)
                        {
                            // While another playlist is playing, dragging only changes the time
                            // label.
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the service starts,
     * because the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent mgrIntent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.action.SAVE",
                null,
                this,
                Audio602956_PlaylistManager.class);
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602956_playlist.json");
        Audio602956_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mgrIntent);
    }

    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. The receiver
     * then adopts the loaded playlist or falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent mgrIntent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.action.LOAD",
                null,
                this,
                Audio602956_PlaylistManager.class);
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602956_playlist.json");
        // Callers pass 86400000 ms, which is 24 hours, or 0 from onCreate when track info was
        // being shown or fetched.
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(mgrIntent);
    }

    private static final String EVENT_PREFIX_SUFFIX = "_event";

    /**
     * Builds the lowercase prefix: "audio" plus "_event" gives "audio_event".
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + EVENT_PREFIX_SUFFIX;
    }

    /**
     * Records the pending request, then takes one of three paths. It can show a rationale dialog
     * whose OK button requests the permission, request the permission directly, or, when it is
     * already granted, apply the sound at once and clear the pending state. The request code
     * equals the event, so onRequestPermissionsResult can tell which sound type was asked for, and
     * it reads the track from pendingTrackIndex.
     */
    private void requestStoragePermission(int event, int trackNumber)
    {
        permissionRequestCode = event;
        pendingTrackIndex = trackNumber;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which still holds the event passed in
                                // unless another request replaced it while the dialog was open.
                                ActivityCompat.requestPermissions(Audio602956.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel or any other button drops the pending request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        clickListener,
                        cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, event);
            }
        }
        else
        {
            // Event codes map to RingtoneManager types. An unknown code does nothing but still
            // clears the pending state below.
            switch (event)
            {
                case RINGTONE_REQUEST_CODE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_REQUEST_CODE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_REQUEST_CODE:
                    setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }

    }

    /**
     * From API 23 on, writing system settings needs explicit user approval; earlier versions
     * report true.
     */
    private boolean settingsPermissionGranted()
    {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Asks the user to approve writing settings. OK opens the system screen for this package, and
     * onActivityResult continues with the storage step if approval was granted.
     */
    private void requestSettingsPermission(int event, int trackNumber)
    {
        permissionRequestCode = event;
        pendingTrackIndex = trackNumber;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open for this app.
                        writeSettings.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(writeSettings, SETTINGS_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener);
    }

    /**
     * Both buttons share one listener, which switches on the button id. Dismissing with back or by
     * touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clears the lookup state first, marking the fetch as finished, then posts the dialog work to
     * the handler. A result other than null or the empty instance fills the title and stream
     * statistics; otherwise only the item's title is used. Artist, album and year are reset to
     * empty here, so this dialog shows only title, statistics and description.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        infoTask = null;
        infoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than just dismissed, so its cached
                    // instance is dropped.
                    removeDialog(GET_TRACK_INFO_ID);
                    // Got it - show track info dialog
                    if (info != null && info != LoadResult.empty())
                    {
                        String lineSeparator = System.getProperty("line.separator");
                        // Example: item title "A" and song title "B" give "A", two line
                        // separators, then "B". An empty song title leaves just "A".
                        if (info.getSongTitle().length() > 0)
                            infoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        else
                            infoTitle = item.title;
                        // The lines are online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, joined with the platform line separator.
                        infoShoutcast =
                                (info.online != 0 ?
                                        getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + lineSeparator +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        infoTitle = item.title;
                        infoShoutcast = "";
                    }
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";
                    infoDescription = item.description;
                    // The scroll resets to the top for the new contents.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_ID);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. With the service bound, it handles at most one pending start:
     * autoPlayTrack first, else pendingExpand, which starts track 0. Either one starts only when
     * the service is stopped, or paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio602956);
            recycler.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            // The requested track is consumed even when it is not started, so it is tried at most
            // once.
            if (autoPlayTrack >= 0)
            {
                boolean playingDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingDifferentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
                if (pendingExpand)
                {
                    boolean playingDifferentPlaylist = !playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && playingDifferentPlaylist))
                        playTrack(0);
                }
            else
                return;
            // Reached only after one of the two branches above ran; with neither pending, the
            // method returns before this point.
            pendingExpand = false;
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the plain shuffle icon in the inactive color. SHUFFLE
     * keeps the current drawable and tints it with the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color = inactiveColor;
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's copy, then updates the
     * icon, stores the mode name under PLAYLIST_MODE and shows the optional message. A null or
     * empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            // Switching to SHUFFLE reorders the playlist at once; switching back only changes the
            // mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Also update the service copy of the playlist
        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Only shuffle it if its order differs from ours
                boolean sameOrder = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if (!sameOrder)
                    serviceList.shuffle();
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null)
            {
                spe.putString(PLAYLIST_MODE, mode.name());
                // commit writes the change before returning, so getShuffleMode reads the new value
                // right away.
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK shows the single-repeat icon in
     * the active color, and ALL_TRACKS shows the plain icon in the active color. The color filter
     * set at the end decides the final tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color = inactiveColor;
            switch (mode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service and this activity's playlist both receive the mode before the icon and the
     * REPEAT_MODE preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor spe = prefs.edit();
            if (spe != null)
            {
                spe.putString(REPEAT_MODE, mode.name());
                spe.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The toast is created once with empty text and afterwards only has its text replaced, so
     * rapid calls update a single toast.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds a skeleton playlist carrying the id, modes and name, and hands it to the manager
     * through its static setter. The intent carries the resource array ids for files, titles,
     * descriptions and types, and asks the manager to save after expanding. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and refresh progress runs until then.
     */
    private void expandPlaylist()
    {
        Intent mgrIntent = new Intent(
                "net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audio602956_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio602956/playlist_45";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        expander.shuffleMode = shuffleMode;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        expander.repeatMode = repeatMode;
        expander.name = getClass().getName();
        // This local variable shadows the field, so the shown list keeps its old playlist until
        // the expanded one arrives by broadcast.
        Playlist playlist = expander.build();
        Audio602956_PlaylistManager.setCurrentPlaylist(playlist);
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602956_track_files);
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602956_track_titles);
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602956_track_descriptions);
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602956_track_types);
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602956_playlist.json");
        mgrIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        startRefreshProgress();
    }

    /**
     * The first three keys live in the activity's own preferences from getPreferences. REPEAT_MODE
     * and PLAYLIST_MODE live in the named file from getPrefs.
     */
    private static final String LIST_INDEX_ITEM = "listIndex";
    private static final String PLAYER_STATE_ITEM = "playerState";
    private static final String CURRENT_TRACK_ITEM = "currentTrack";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Named private preference file holding the repeat and shuffle choices.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "net.mivorio.dev528355.app520497.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the stored first visible row; with nothing stored, it scrolls to row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            int index = pref.getInt(LIST_INDEX_ITEM, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Stores the first completely visible row, or 0 when no row is completely visible. When a
     * playlist exists, it also stores the playlist's player state name and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
            return;

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION)
            pos = 0;

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor spe = pref.edit();
            if (spe != null)
            {
                spe.putInt(LIST_INDEX_ITEM, pos);
                if (playlist != null)
                {
                    spe.putString(PLAYER_STATE_ITEM, playlist.playerState.name());
                    int position = playlist.getCurrentIndex();
                    spe.putInt(CURRENT_TRACK_ITEM, position);
                }
                spe.commit();
            }
        }
    }

    /**
     * Prefers the stored preference. readRepeatPref returns null only when getPrefs gives null,
     * and only then do the playlist, the service and finally OFF serve as fallbacks, in that
     * order.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readRepeatPref();
        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: stored preference first, then the playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readRepeatPref()
    {
        Playlist.RepeatMode repeat = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String value = prefs.getString(REPEAT_MODE, defaultValue);
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // name.
            repeat = Playlist.RepeatMode.valueOf(value);
        }
        return repeat;
    }

    private Playlist.ShuffleMode readShufflePref()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String value = prefs.getString(PLAYLIST_MODE, defaultValue);
            // valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
            // name.
            mode = Playlist.ShuffleMode.valueOf(value);
        }
        return mode;
    }

    /**
     * A device without a TelephonyManager counts as a phone; otherwise any phone type other than
     * NONE does. The result hides and refuses the ringtone option on devices without telephony.
     */
    private boolean isPhone()
    {
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null)
            return true;
        else
            return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores saved state. It then
     * obtains the playlist in one of three ways: loading it through the manager when it is
     * expandable, building it from resources when it is not, or taking the manager's current
     * playlist when the manager is already busy. Colors are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio602956_activity_title);

        ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null)
        {
            // This must be set before calling inflate()
            musicControlStub.setLayoutResource(R.layout.music_controls);

            // NO_ID keeps the id given in the inflated layout instead of replacing it, so lookups
            // by that layout id still work.
            musicControlStub.setInflatedId(View.NO_ID);

            View inflated = musicControlStub.inflate();
            if (inflated == null)
                musicControlStub.setVisibility(View.GONE);
        }

        // Each button is wired only if the layout contains it.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain the recycler, because it is used here and elsewhere without a
        // null check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // True when track info was being shown or fetched before the restart
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            // Track info counts as being restored when the dialog was showing or a lookup item was
            // saved.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
                restoringTrackInfo = true;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown right away, before any service connection.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Replays a progress request that the menu had not picked up before recreation.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // Extras are read only on first creation, so recreating the activity does not start the
        // track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingExpand = false;

        // With the manager idle, an expandable playlist is loaded from its saved JSON, with a
        // 24-hour age limit normally and 0 when track info is being restored. Other playlists are
        // built synchronously from the resource arrays and shown at once.
        if (!Audio602956_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(Audio602956.this, R.array.Audio602956_track_types, R.array.Audio602956_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio602956/playlist_45";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio602956_track_files,
                        R.array.Audio602956_track_titles,
                        R.array.Audio602956_track_descriptions,
                        R.array.Audio602956_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.name = getClass().getName();
                // The playlist exists before the service connects, so onServiceConnected can hand
                // it over.
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is busy. The expandable flag is recomputed only on first creation,
            // because a recreated activity restored it from the saved state, and the manager's
            // current playlist is shown until its broadcast arrives.
            if (savedInstanceState == null)
            {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio602956_track_types,
                        R.array.Audio602956_track_files);
            }

            playlist = Audio602956_PlaylistManager.getCurrentPlaylist();
            if (playlist != null)
                refreshPlaylistView();

            // Shows progress again if the busy manager is expanding, because the PLAYLIST_EXPANDED
            // broadcast is what stops it.
            if (Audio602956_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyColors to derive the colors from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Saves the track info contents and the lookup item, the refresh flags and the title. The
     * dialog's scroll offset is read from the live view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (infoItem != null)
            outState.putParcelable("GettingTrackInfo", infoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the dialog's scroll view at save time, because the field is
        // otherwise updated only when the dialog fills.
        if (showingTrackInfo && infoView != null)
        {
            View scroll = infoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                infoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressRunning);

        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service with its START action, binds the cache service, and registers
     * three receivers with LocalBroadcastManager, so only broadcasts sent within the app reach
     * them. Each step is skipped when already done, and controls are synced at the end, which can
     * be before any connection has reported in.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null)
        {
            // The playback receiver hears state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            // The ringtone receiver hears the success and error broadcasts of SetRingtoneService.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            // The playlist receiver hears the load, not-loaded, save, expand and error results of
            // this activity's manager.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateControls();
    }

    /**
     * A controlsColor of -1 keeps the current controls background; the theme colors are applied in
     * either case.
     */
    @Override
    protected final void applyColors(int controlsColor, int colorsFromTheme)
    {
        if (controlsColor != -1)
        {
            controlsBackgroundColor = controlsColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(controlsBackgroundColor);
        }

        applyColors(colorsFromTheme);
    }

    /**
     * With -1, the active color becomes the contrast color of the toolbar theme's text color, when
     * that theme resolves; any other value becomes the active color directly. The inactive color
     * is a blend of the theme text color and the active color, or equals the active color when the
     * toolbar theme does not resolve. Example: -1 with no toolbar theme leaves activeColor at its
     * previous value and copies it to inactiveColor.
     */
    private void applyColors(int colorsFromTheme)
    {
        if (colorsFromTheme == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                int themeForegroundColor = colorsFromTheme;
                themeForegroundColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
                themeForegroundColor = ThemeUtils.getContrastColor(themeForegroundColor);

                colorsFromTheme = themeForegroundColor;
                activeColor = colorsFromTheme;
            }
        }
        else
            activeColor = colorsFromTheme;

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int themeForegroundColor = colorsFromTheme;
            themeForegroundColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.blendColor(themeForegroundColor, activeColor);
        }

        // Play, pause, previous, next, the title and both time labels take the active color.
        // Shuffle and repeat start in the inactive color until their update methods tint them
        // again.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(activeColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(activeColor);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
     * the sync task before unbinding the cache service. It then unbinds playback, unregisters all
     * receivers and drops cached views so they are looked up again after the next start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio602956_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            // The task checks isCancelled on each track, so cancelling here ends its loop early.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (bindRequested || serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropped so that updateControls and setTrackTitle look them up again; the time views stay
        // cached.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Cancels a running lookup, drops the lookup item and the service reference, and stops the
     * blinker before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist matches
     * it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Reconciles cache records with the playlist off the main thread and returns a Boolean telling
     * whether any record changed. With a bound player it also corrects playing, streaming and
     * paused markers and starts queued downloads; without one it only reconciles downloaded files.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio602956 activity;

        @Override
        protected Object doInBackground(Object[] arg0)
        {
            // Reads the activity's fields from the background thread when the run starts.
            Playlist currentPlaylist = activity.playlist;
            boolean listChanged = false;

            if (currentPlaylist != null && activity.cacheService != null)
            {
                // The offline caching and auto-download settings are read once per run.
                boolean cacheOffline = CacheSettings.isEnabled();
                boolean cacheQueue = CacheSettings.isAutoDownloadEnabled();

                AudioService player = activity.audioService;
                if (player != null)
                {
                    // Update the playlist if we're currently playing it
                    boolean playingThisPlaylist = currentPlaylist.matches(player.getPlaylist());

                    // Only if we're playing this list - otherwise we can't do anything with the info
                    AudioItem playingItem = playingThisPlaylist ?
                            player.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isPlayingItem = item.matches(playingItem);

                        // Temporary entries, which have the downloaded flag set, lose that flag
                        // unless offline caching is on and the file exists. Regular entries in the
                        // DOWNLOADED state become temporary entries when caching is on and the
                        // file exists, and are reset to NONE otherwise.
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // Temp cache item
                                if (!(cacheOffline && activity.cachedFileExists(cacheItem.fileName)))
                                {
                                    activity.cacheService.setDownloaded(uri, false);
                                    listChanged = true;
                                }
                            }
                            else
                            {
                                // Regular download item
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cacheOffline && activity.cachedFileExists(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(uri, true);
                                    else
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    listChanged = true;
                                }
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // With auto-download on, queued entries start downloading if the item
                            // is cacheable and not a live stream.
                            if (cacheQueue && status == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    // Start downloading the item
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else
                                if (status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING)
                                {
                                    if (!playingThisPlaylist || !isPlayingItem)
                                    {
                                        // It's not the current track -- it's stale
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        listChanged = true;
                                    }
                                }
                        }
                        // The current item of this playlist is marked STREAMING or PLAYING while
                        // playing, or PAUSED while paused, whether or not it had a cache record
                        // above.
                        if (playingThisPlaylist && isPlayingItem)
                        {
                            if (player.isPlaying())
                            {
                                if (player.isStreaming())
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                listChanged = true;
                            }
                            else
                                if (player.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    listChanged = true;
                                }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run. The continue statements skip
                    // entries that need no change, so listChanged is set only for records that
                    // were updated.
                    int trackCount = currentPlaylist.size();
                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                // Temp cache item
                                if (cacheOffline && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.cacheService.setDownloaded(uri, false);
                            }
                            else
                            {
                                // Regular download item
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheOffline && activity.cachedFileExists(cacheItem.fileName))
                                    activity.cacheService.setDownloaded(uri, true);
                                else
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            listChanged = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return listChanged;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Runs on the main thread. The list is redrawn only when the run changed something and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object listChanged)
        {
            if (!isCancelled())
            {
                if ((Boolean) listChanged)
                {
                    if (activity.recycler != null)
                    {
                        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Looks the view up on first use and caches it; the later setters work the same way.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The text is recorded even when the view is missing, so it can still be saved and shown
     * later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * When both buttons exist, exactly one is visible: pause only when playing is reported and
     * this activity's playlist is the one playing, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Play hands the playlist to the service and starts its current index, or 0 without a
     * playlist. Pause and stop send the matching action to the service. Previous and next send the
     * action when this playlist is playing; otherwise they only move the playlist's cursor and
     * redraw the rows. The shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        else
            if (view.getId() == R.id.play)
            {
                if (audioService != null)
                {
                    // The playlist is set on the service before the play intent that carries its
                    // index.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                                    playlist != null ?
                                            playlist.getCurrentIndex() :
                                            0);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventPrefix();
                    getString(R.string.Audio602956_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602956");
                }
            }
            else
                if (view.getId() == R.id.pause)
                {
                    if (audioService != null)
                    {
                        Intent intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                else
                    if (view.getId() == R.id.stop)
                    {
                        if (audioService != null)
                        {
                            Intent intent = new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    else
                        if (view.getId() == R.id.prev)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                Intent intent = new Intent(
                                        audioService.getPreviousAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                                startService(intent);
                            }
                            else
                                if (playlist != null)
                                {
                                    // Result is ignored
                                    playlist.previous();

                                    RecyclerView.Adapter adapter = recycler.getAdapter();
                                    if (adapter != null)
                                        adapter.notifyDataSetChanged();
                                }
                                else
                                {
                                    int resId = R.string.error_no_playlist;
                                    Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                        }
                        else
                            if (view.getId() == R.id.next)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    Intent intent = new Intent(
                                            audioService.getNextAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                                else
                                    if (playlist != null)
                                    {// Result is ignored
                                        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                                        playlist.next(reason);

                                        RecyclerView.Adapter adapter = recycler.getAdapter();
                                        if (adapter != null)
                                            adapter.notifyDataSetChanged();
                                    }
                                    else
                                    {
                                        int resId = R.string.error_no_playlist;
                                        Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
                                        toast.show();
                                    }
                            }
                            else
                                if (view.getId() == R.id.indicator_shuffle)
                                {
                                    // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                    {
                                        setShuffleMode(
                                                Playlist.ShuffleMode.SHUFFLE,
                                                getString(R.string.audio_shuffle_is_on));
                                    }
                                    else
                                    {
                                        setShuffleMode(
                                                Playlist.ShuffleMode.SEQUENTIAL,
                                                getString(R.string.audio_shuffle_is_off));
                                    }
                                }
                                else
                                    if (view.getId() == R.id.indicator_repeat)
                                    {
                                        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                                        Playlist.RepeatMode repeatMode = getRepeatMode();
                                        switch (repeatMode)
                                        {
                                            case OFF:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ONE_TRACK,
                                                        getString(R.string.repeating_current_song));
                                                break;
                                            case ONE_TRACK:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.ALL_TRACKS,
                                                        getString(R.string.repeating_all_songs));
                                                break;
                                            case ALL_TRACKS:
                                                setRepeatMode(
                                                        Playlist.RepeatMode.OFF,
                                                        getString(R.string.repeat_is_off));
                                                break;
                                        }
                                    }
    }

    /**
     * Uses the row position as each entry's item id so onContextItemSelected can find the track,
     * and the group id selects the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info is offered only when the item exists, and ringtone only on devices with
     * telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6: track info
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Groups 1-4: ringtone, notification sound, alarm sound, share
            if (ringtoneAllowed && isPhone())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Negative positions are ignored; any other tapped row starts playing.
     */
    @Override
    public final void onItemClick(int position)
    {
        int index = position;
        if (index < 0)
            return;

        playTrack(index);
        getEventPrefix();
        getString(R.string.Audio602956_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio602956");
    }

    int currentIndex = -1;

    /**
     * The item id is the track index set when the menu was built, and the group id picks the
     * action. An id of -1 and unknown groups go to the superclass, and entries handled here return
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int item_id = item.getItemId();
        if (item_id == -1)
            return super.onContextItemSelected(item);
        else
        {
            int groupId = item.getGroupId();
            if (groupId == 6)
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem aItem = playlist.getItem(item_id);
                    if (aItem != null)
                    {
                        infoItem = aItem;
                        // The progress dialog's onPrepareDialog starts the lookup for infoItem, so
                        // the item must be set before showDialog.
                        showDialog(GET_TRACK_INFO_ID);
                    }
                }
            }
            else
            {
                Intent intent = null;
                switch (groupId)
                {
                    case 1: // ringtone
                        if (ringtoneAllowed)
                        {
                            // Setting a sound needs the write-settings approval first and then the
                            // storage permission. requestSettingsPermission leads back to
                            // requestStoragePermission through onActivityResult.
                            if (settingsPermissionGranted())
                                requestStoragePermission(RINGTONE_REQUEST_CODE, item_id);
                            else
                                requestSettingsPermission(RINGTONE_REQUEST_CODE, item_id);
                        }
                        break;
                    case 2: // notification sound
                        if (notificationAllowed)
                        {
                            if (settingsPermissionGranted())
                                requestStoragePermission(NOTIFICATION_REQUEST_CODE, item_id);
                            else
                                requestSettingsPermission(NOTIFICATION_REQUEST_CODE, item_id);
                        }
                        break;
                    case 3: // alarm sound
                        if (alarmAllowed)
                        {
                            if (settingsPermissionGranted())
                                requestStoragePermission(ALARM_REQUEST_CODE, item_id);
                            else
                                requestSettingsPermission(ALARM_REQUEST_CODE, item_id);
                        }
                        break;
                    // Shares a text description of the chosen track, falling back to a labelled
                    // index when the description is empty.
                    case 4: // share
                        if (shareAllowed)
                        {
                            String listeningTo = "";
                            if (playlist != null)
                            {
                                AudioItem shareItem = playlist.getItem(item_id);
                                if (shareItem != null)
                                {
                                    listeningTo = describeItem(shareItem);
                                    if (listeningTo.length() == 0)
                                        listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                                }
                                else
                                {
                                    int resId = R.string.error_could_not_get_selected_item;
                                    Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                            else
                            {
                                int resId = R.string.error_no_playlist;
                                Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
                                toast.show();
                            }
                            if (intent != null)
                                startActivity(intent);
                        }
                        break;
                    // Wraps a play intent for this track in a PendingIntent and asks the cache to
                    // download the file and then fire it. A second PendingIntent, for loading this
                    // playlist's JSON, travels inside the play intent. The two use separate
                    // request codes so they remain distinct PendingIntents.
                    case 11: // download and play
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(item_id);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                            {
                                int requestCode = RequestCodes.next();
                                Playlist thePlaylist = playlist;
                                String title = selectedItem.title;
                                Intent playIntent = new Intent(
                                        "net.mivorio.dev528355.app520497.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playIntent.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                                        item_id);
                                playIntent.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                                        0);
                                if (thePlaylist != null)
                                    playIntent.putExtra(
                                            "net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                            thePlaylist.id);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio602956_PlaylistManager.getPrefix());

                                // The title extra is added only for a non-empty title.
                                if (title != null && !title.isEmpty())
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);

                                Intent loadIntent = Audio602956_PlaylistManager.createLoadIntent(
                                        this,
                                        "Audio602956_playlist.json");
                                PendingIntent pendingLoadIntent = PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                        pendingLoadIntent);

                                PendingIntent pendingPlayIntent = PendingIntent.getService(
                                        this,
                                        requestCode,
                                        playIntent,
                                        0);
                                if (pendingPlayIntent != null)
                                {
                                    // The bound cache service is called directly; without it, the
                                    // same request goes out as a DOWNLOAD intent with autoplay
                                    // set.
                                    if (cacheService != null)
                                        cacheService.download(selectedItem.uri, false, true, pendingPlayIntent);
                                    else
                                    {
                                        Intent downloadIntent = new Intent(
                                                "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventPrefix();
                                    getString(R.string.Audio602956_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio602956");
                                }
                                else
                                {
                                    Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        }
                        break;
                    // Queues the download without playing it, through the bound service or a
                    // DOWNLOAD intent with autoplay off.
                    case 12: // queue download
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(item_id);
                            if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                    cacheService.downloadFile(selectedItem.uri);
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    case 13: // cancel download
                        if (playlist != null && cacheService != null)
                        {
                            AudioItem selectedItem = playlist.getItem(item_id);
                            if (selectedItem != null)
                                cacheService.cancelDownload(selectedItem.uri);
                        }
                        break;
                    // Deletes the cached file, through the bound service or a DELETE intent.
                    case 19: // delete download
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(item_id);
                            if (selectedItem != null)
                            {
                                if (cacheService != null)
                                    cacheService.deleteFile(selectedItem.uri);
                                else
                                {
                                    Intent deleteIntent = new Intent(
                                            "net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    // Entries 14 and 15 both start the track.
                    case 14:
                    case 15: // play
                        playTrack(item_id);
                        getEventPrefix();
                        getString(R.string.Audio602956_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio602956");
                        break;
                    // Pauses only if this playlist is playing and the chosen row is its current
                    // track.
                    case 16: // pause
                        if (audioService != null &&
                                playlist != null)
                        {
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(item_id))
                                {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    Intent pauseIntent = new Intent(
                                            audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(pauseIntent);
                                }
                            }
                        }
                        break;
                    // Stops only if this playlist is playing and the chosen row is its current
                    // track.
                    case 17: // stop
                        if (audioService != null &&
                                playlist != null)
                        {
                            if (playlist.matches(audioService.getPlaylist()))
                            {
                                if (playlist.isCurrentIndex(item_id))
                                {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    Intent stopIntent = new Intent(
                                            audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(stopIntent);
                                }
                            }
                        }
                        break;
                    // For the current track of this playlist, it seeks the service to 0 and resets
                    // the stored progress. For any other track, only the stored progress is reset,
                    // which needs the cache service. Rows are redrawn if either happened.
                    case 18: // restart from the beginning
                        if (audioService != null &&
                                playlist != null)
                        {
                            boolean updated = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(item_id))
                            {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);

                                if (cacheService != null)
                                    cacheService.setProgress2(playlist.getUri(item_id), 0);
                                updated = true;
                            }
                            else
                                if (cacheService != null)
                                {
                                    cacheService.setProgress2(playlist.getUri(item_id), 0);
                                    updated = true;
                                }
                            if (updated)
                            {
                                RecyclerView.Adapter adapter = recycler.getAdapter();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }
    }

    /**
     * Share is pinned to the action bar when enabled and removed otherwise. The refresh item is
     * kept only while refreshNeeded is set, and a progress request recorded earlier is replayed
     * once the item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareItemEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning)
                startRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's createOptionsMenu finishes building the menu.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Returns true when the entry is handled here. Shuffle entries, and repeat entries with no
     * playlist, still fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = true;
        Playlist.RepeatMode repeatMode = null;
        Playlist.ShuffleMode shuffleMode = null;

        switch (id)
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Starts from SHUFFLE and switches to SEQUENTIAL for the off entry.
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                if (id == R.id.shuffle_mode_off)
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_all:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    // Defaults to ALL_TRACKS and narrows to OFF or ONE_TRACK by entry id; without
                    // a playlist nothing changes.
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    if (id == R.id.repeat_mode_off)
                        repeatMode = Playlist.RepeatMode.OFF;
                    else
                        if (id == R.id.repeat_mode_single)
                        {
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        }

                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;
            // Stores the scroll position before expanding, so refreshPlaylistView can return to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getString(R.string.Audio602956_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602956");
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // When the service has a track, uses its now-playing text plus the current item's URL;
            // otherwise it describes the playlist's current item. An empty result falls back to
            // the labelled index.
            case R.id.share:
            {
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack())
                {
                    // Get the now-playing info
                    String nowPlaying = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared as a title.
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        listeningTo = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.hasUrl())
                    {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                }
                else
                {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1)
                    {
                        listeningTo = describeItem(playlist.getCurrentItem());
                    }
                }
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedMenuItem = subMenu.findItem(selectedItem);
                if (selectedMenuItem != null)
                    selectedMenuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                int selectedItem = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                    {
                        selectedItem = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem selectedMenuItem = subMenu.findItem(selectedItem);
                if (selectedMenuItem != null)
                    selectedMenuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Moves the playlist cursor, then looks the item up through the adapter; with no adapter or no
     * item, nothing starts. The playlist goes to the service with retries reset and auto-resume
     * off before the play intent. An unbound service is bound with the same intent; a bound one
     * has its controls synced at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);// Result is ignored

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(intent);

                // Nulling the cached view lets updateControls and setTrackTitle take the service's
                // title for the new track.
                trackTitleView = null;

                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateControls();
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Marks a retained configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status. EXPANDED expands again, SAVED reloads with a 24-hour limit, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            // Refresh the playlist
            PlaylistStatus result = Audio602956_PlaylistManager.getStatus(this);
            if (result == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
                if (result == PlaylistStatus.SAVED)
                {
                    long maxAge = 86400000L;
                    loadPlaylist(maxAge);
                }
        }
    }

    /**
     * Codes 1 to 3 apply the matching sound to the pending track when the first grant succeeded;
     * an empty result array means the request was cancelled. Other codes go to the superclass, and
     * the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    int trackIndex = pendingTrackIndex;
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The sound codes serve both as permission request codes and as event ids in
     * requestStoragePermission; 50 identifies the return from the settings screen.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * After the settings screen, approval moves on to the storage permission for the stored track,
     * and refusal clears the pending request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == SETTINGS_REQUEST_CODE)
        {
            if (settingsPermissionGranted())
            {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-live item; ringtones
     * also require a phone. When these hold, SetRingtoneService receives the item, the playlist
     * folder and the type; each failure shows a toast instead.
     */
    private void setAsSound(int trackIndex, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        int duration = Toast.LENGTH_LONG;
                        String description = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, description, duration).show();
                        return;
                    }

                    if (isPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        int duration = Toast.LENGTH_LONG;
                        String description = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, description, duration).show();
                    }
                }
                else
                {
                    int duration = Toast.LENGTH_LONG;
                    String description = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, description, duration).show();
                }
            }
            else
            {
                int duration = Toast.LENGTH_LONG;
                String description = getString(R.string.error_no_playlist);
                Toast.makeText(this, description, duration).show();
            }
        }
        else
        {
            String storageMissing = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            int duration = Toast.LENGTH_LONG;
            Toast.makeText(this, storageMissing, duration).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers must pass one of the three.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Reacts only while this activity's playlist is the one the service plays; other broadcasts
     * are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action))
            {
                // Paused, Playing, Stopped, etc
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the new title and the pause button at once, and zeroes the
                    // bar and the time label.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused starts the blink on the current-time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    case Stopped:
                        // Looks the seek bar up again, because onStop may have dropped it.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopped blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Rows are redrawn after each state change so they reflect the new playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action))
            {
                // Update position in seekbar
                if (seekBar != null)
                {
                    // A missing position extra moves the bar to 0.
                    int pos = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text that arrives while
                // stopped, with a real title already shown, blanks the title instead.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlayingText = "";
                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action))
            {
                // Display error
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // Errors appear in the title line; a missing message leaves the title unchanged.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles manager results. A loaded or expanded playlist is adopted with the stored modes,
     * matched with the service and shown. A missing saved playlist triggers expansion, and an
     * expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playDifferentPlaylist = audioService != null &&
                                                (audioService == null ||
                                                 audioService.getPlaylist() == null ||
                                                 audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist theOtherPlaylist = Audio602956_PlaylistManager.getCurrentPlaylist();
                if (theOtherPlaylist != null)
                {
                    playlist = theOtherPlaylist;

                    // The stored shuffle and repeat choices override the ones read from the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carry the service's progress over to the loaded playlist
                    joinServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The adopted playlist is saved back right away.
                    savePlaylist();

                    if (playDifferentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Controls and the paused blink are synced with the service after the load.
                    updateControls();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist not loaded -- expand it
                expandPlaylist();
            }
            else if ("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingDifferentPlaylist = audioService != null &&
                                                   (audioService == null ||
                                                   audioService.getPlaylist() == null ||
                                                    audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist theOtherPlaylist = Audio602956_PlaylistManager.getCurrentPlaylist();
                if (theOtherPlaylist != null)
                {
                    playlist = theOtherPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carry the service's progress over to the expanded playlist
                    joinServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playingDifferentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Progress stops whether or not a playlist was available.
                stopRefreshProgress();
            }
            else if ("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev528355.app520497.Audio602956.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // Only ERROR_EXPANDING is handled; valueOf throws for an unknown status name.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);
                    switch (result)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Carries the service's position over to our playlist. When the service list differs from ours
     * but matches it, the service's current item is located in ours and becomes our current index.
     * The service's state is then copied, and our playlist is handed to the service. A service
     * list that does not match returns early and keeps its own list.
     */
    private void joinServicePlaylist(Playlist ourList)
    {
        if (audioService != null && ourList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                if (!serviceList.isEqualTo(playlist))
                {
                    if (!serviceList.matches(ourList))
                        return;

                    int currentItemIndex = serviceList.getCurrentIndex();
                    // The service list's own index is used when it points at the service's current
                    // item; otherwise the item is searched in our list, first as an item and then
                    // by URI. Example: with a service index of -1 and the playing item at position
                    // 7 of ours, our index becomes 7; an item found neither way leaves our index
                    // unchanged.
                    if (currentItemIndex == -1 ||
                            !AudioItem.areSame(serviceList.getItem(currentItemIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            currentItemIndex = ourList.indexOf(currentItem);
                            if (currentItemIndex == -1)
                                currentItemIndex = ourList.indexOfUri(currentItem.uri);
                        }
                        else
                            currentItemIndex = -1;
                    }

                    if (ourList.isValidIndex(currentItemIndex))
                        ourList.setCurrentIndex(currentItemIndex);
                }

                // Our playlist takes the service's playback state, so rows can show whether the
                // track is playing or paused.
                ourList.playerState = audioService.getState();
            }
            audioService.setPlaylist(ourList);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only for a non-empty name whose local path from the cache service exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getLocalPath(fileName)).exists();
    }

    /**
     * Builds the share text: the title with any artist, album and year in parentheses, followed by
     * the URL when the item has one, or the URI alone when there is no title. The result is
     * wrapped in the listening_to string. Example: title "Song", artist "Band" and album "Disc"
     * give "Song (Band, Disc)", then a space and the URL.
     */
    private String describeItem(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
                boolean hasAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean hasYear = itemYear != null && itemYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = itemTitle + " (";
                    if (hasArtist)
                    {
                        details += itemArtist;
                        if (hasAlbum)
                            details += ", " + itemAlbum;
                        if (hasYear)
                            details += ", " + itemYear;
                    }
                    else if (hasAlbum)
                    {
                        details += itemAlbum;
                        if (hasYear)
                            details += ", " + itemYear;
                    }
                    else if (hasYear)
                        details += itemYear;
                    itemTitle = details + ")";
                }

                if (item.hasUrl())
                    description = (itemTitle.length() > 0 ? itemTitle + " " : itemTitle) + item.uri;
                else
                    description = itemTitle;
            }
            else
            {
                // If no title, fall back to the URI
                if (item.uri != null && item.uri.length() > 0)
                    description = item.uri;
            }
        }

        // A null item, or one with neither a title nor a URI, wraps an empty string.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Layout used as this activity's content.
     */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio602956_activity_title);
    }

    /**
     * The class names come from a shared string array resource.
     */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the static ad policy shared by all instances.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    /**
     * Reloads the banner after the superclass refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The Activity caches each created dialog until removeDialog is called. The info view is kept
     * in a field so onPrepareDialog can fill it and onSaveInstanceState can read its scroll
     * position.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case TRACK_INFO_ID:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                infoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Closing the dialog clears the flag, so it is not restored after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            }
            case GET_TRACK_INFO_ID:
            {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels a running lookup, drops the item
                        // and removes the cached dialog.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(GET_TRACK_INFO_ID);
                        }
                    }
                });
                return pdialog;
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Runs before every show. For TRACK_INFO_ID, each section either shows its text or is hidden
     * together with its heading and divider when empty. For GET_TRACK_INFO_ID, the lookup for
     * infoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case TRACK_INFO_ID:
            {
                if (showingTrackInfo && infoView != null)
                {
                    TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                    // An empty title shows the track_has_no_title string.
                    String title = infoTitle != null && infoTitle.length() > 0 ?
                            infoTitle :
                            getString(R.string.track_has_no_title);
                    if (titleText != null)
                    {
                        titleText.setText(title);
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null)
                        {
                            String info = infoArtist;
                            artistText.setText(info);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null)
                        {
                            String info = infoAlbum;
                            albumText.setText(info);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null)
                        {
                            String info = infoYear;
                            yearText.setText(info);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null)
                        {
                            String info = infoShoutcast;
                            shoutcastText.setText(info);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null)
                        {
                            descriptionText.setText(infoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll is applied in a runnable posted to the view, so it
                            // runs after the text change is processed.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null)// Scroll to saved (optional) position
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case GET_TRACK_INFO_ID:
            {
                // A live stream queries the stream statistics page unless its URI equals
                // lastBadHtml, in which case the empty result is shown. Assets are read from the
                // package, prefixed with the playlist folder, and every other item is fetched
                // remotely. Each task reports to a listener built from this activity and the item.
                final AudioItem item = infoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Use the stream's statistics page for live streams
                        if (isNewBadHtml(item.uri))
                        {
                            infoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Audio602956ResultListener(this, item));
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, LoadResult.empty());
                        return;
                    }

                    infoItem = item;

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(new Audio602956TrackInfoListener(this, item));
                        infoTask = task;
                        try
                        {
                            String assetPath = item.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null
                            // or empty folder uses the URI as it is.
                            if (audioFolder != null && !"".equals(audioFolder))
                                assetPath = audioFolder + "/" + assetPath;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup state is cleared and an
                            // empty result is posted, so a dialog still appears.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, LoadResult.empty());
                                    }
                                });
                            return;
                        }
                    }

                    RemoteInfoTask webTask = new RemoteInfoTask(new Audio602956TrackInfoListener(this, item));
                    infoTask = webTask;
                    webTask.execute(new String[]{item.uri});
                }
                else
                {
                    // With no item, the progress dialog is removed in a posted runnable, after
                    // this prepare call returns.
                    if (handler != null)
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(GET_TRACK_INFO_ID);
                            }
                        });
                }
                break;
            }
        }
    }

    /**
     * True for any non-null value that differs from lastBadHtml; when lastBadHtml is null, every
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    // Empties the track info contents before a new lookup's values are filled in, so no value of
    // the last track stays.
    void cancelInfoFallback()
    {
        infoTitle = "";
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoShoutcast = "";
        infoDescription = "";
    }

    // The track info dialog shows newly filled contents from the top.
    void setInfoNotAvailable()
    {
        infoScrollY = 0;
    }

    // Drops the track info dialog, so the next showDialog creates it and fills it anew.
    void flipInfoAutoFlippingFlag()
    {
        removeDialog(TRACK_INFO_ID);
    }
}
