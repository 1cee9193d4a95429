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

public class Audio602887 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static final String TAG = "Audio";
    /**
     * Static, so every instance of this activity asks the same AdPolicy in shouldShowAds.
     */
    private static AdPolicy adGate = new AdPolicy();
    private static boolean debugEnabled = true;
    /**
     * Background of the music_controls bar; applyColors assigns it only when it is given a primary
     * color other than -1.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing. It is saved
     * under STATUS_TEXT, restored in onCreate, and compared with the no_track string to decide
     * whether updateControls and the receiver may overwrite the title.
     */
    private String statusText;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key must stay
     * identical on both sides, or the value restores as null, false or 0.
     */
    private final static String LAST_BAD7_HTML = "LastBad7Html";

    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private final static String STATUS_TEXT = "StatusText";

    /**
     * True when the resource track types need expansion by the playlist manager. It decides
     * whether onCreate loads through the manager, whether onStop saves the playlist and whether
     * onRestart reloads it, and it is saved across recreation.
     */
    private boolean playlistExpandable;

    /**
     * Codes 1 to 3 serve three roles at once: the value kept in pendingRequestType, the request
     * code handed to requestPermissions, and the case chosen in setWithStoragePermission and
     * onRequestPermissionsResult. Changing one number changes all three.
     */
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids of the managed dialogs that onCreateDialog builds and onPrepareDialog fills.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * onCreateItemContextMenu adds only the ringtone, notification, alarm, share and track info
     * groups. onContextItemSelected also dispatches the remaining group ids, plus a literal 15
     * that it treats like MENU_PLAY. Every item's id is the track position.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_MAKE_AVAILABLE_OFFLINE = 12;
    private static final int MENU_REMOVE_FROM_OFFLINE = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_FROM_DEVICE = 19;

    /**
     * Intent extra that names a track to start on launch; onCreate reads it only when there is no
     * saved state.
     */
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * File that the playlist manager loads from, saves to, and saves into after an expansion.
     */
    private static final String PLAYLIST_FILENAME = "Audio602887_playlist.json";
    /**
     * 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms. onCreate and onRestart pass it as the maximum
     * age for LOAD requests.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog copies them into the views;
     * trackInfoScrollY is the description scroll offset restored after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Handed to TrackLabels.getLabel to label a share when the share text comes out empty; starts
     * at -1.
     */
    int trackIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * When true, the next refreshList or service connection plays track 0; onCreate resets it to
     * false.
     */
    private boolean needsAutoPlay;
    private boolean configRetained;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item found in onCreateOptionsMenu; null before the menu exists or when the
     * refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh progress request made before refreshItem existed, so onCreateOptionsMenu
     * can start the progress once it has the item; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set from playlistExpandable in onCreate
     * and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Item whose track info is wanted. onContextItemSelected sets it before showing
     * PROGRESS_DIALOG, onPrepareDialog starts the lookup from it, and showTrackInfo or a cancel
     * clears it. It is parcelled under GETTING_TRACK_INFO, so a lookup in progress survives
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Lookup running for pendingItem; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml against a stream uri and carried across recreation under
     * LAST_BAD7_HTML.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel clear it,
     * and onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * List shown by the adapter. A loaded or expanded playlist from the manager replaces it, and
     * so does the service's own object when onServiceConnected finds a matching one, so the local
     * and service state can be the same instance.
     */
    private Playlist playlist;
    /**
     * Remember which sound type and row to set while the write-settings screen or the permission
     * prompt is open; -1 means no request is pending. Every outcome path resets both to -1.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * primaryColor tints active controls and is the fallback for indicatorColor, which tints
     * shuffle and repeat while they are off; applyThemeColors replaces both initial values.
     */
    private int primaryColor = -536870913;
    private int indicatorColor = -536870913;

    /**
     * updateControls looks it up again and onStop drops it; progressUpdater and the broadcast
     * handlers skip their seek updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * serviceBinding is set before bindService returns, and serviceBound only once the connection
     * arrives. This stops onStart from binding twice in between and lets onStop unbind in either
     * state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Views cached on first lookup by the setters below. playTrack and onStop reset
     * trackTitleView, so the next setTrackTitle finds the view again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Decide which context menu and options menu entries exist; onContextItemSelected checks the
     * same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Current phase of the blink; blinker flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it touch views on that
     * thread.
     */
    private final Handler handler = new Handler();

    private Audio602887.SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private int lastRotation = -1;
    /**
     * Track index from the AUTOPLAY_TRACK extra, or -1 when there is none. Whichever of
     * refreshList and onServiceConnected first has both a playlist and a service uses it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Brings the cache records in line once the cache service connects; cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track info dialog, kept so onPrepareDialog can fill it and onSaveInstanceState
     * can read its scroll position.
     */
    private View trackInfoView;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; it keeps its value after
     * onServiceDisconnected.
     */
    private AudioService audioService;
    /**
     * Set as soon as onStart calls bindService, before the connection arrives, and cleared by
     * onStop after unbinding.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private PendingTask cacheSession;

    /**
     * Returns "audio_event": TAG "Audio" lowercased plus "_event".
     */
    private static String getEventName() {
        return TAG.toLowerCase() + "_event";
    }

    /**
     * Only the MEDIA_MOUNTED state counts; read-only or absent shared storage fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below Build.VERSION_CODES.M, write-settings access comes with the manifest alone, so the
     * check passes. From M on the user must grant it, and Settings.System.canWrite reports whether
     * they have.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    }

    /**
     * A device counts as phone-capable unless TelephonyManager reports PHONE_TYPE_NONE; when the
     * telephony service is unavailable it is assumed capable.
     */
    private boolean isPhoneCapable() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            final int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }

        return result;
    }

    /**
     * True only for a non-null value that differs from lastBadHtml. With lastBadHtml null, any
     * non-null uri counts as new; with lastBadHtml "x", "x" returns false and "y" returns true.
     */
    private boolean isNewHtml(String html) {
        boolean result = false;
        if (!(html == null || html.equals(lastBadHtml))) {
            result = true;
        }

        return result;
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
    void populateTrackInfo() {
        trackInfoScrollY = 0;
    }

    // Drops the track info dialog, so the next showDialog creates it and fills it anew.
    void refreshTrackInfoViews() {
        removeDialog(SHOW_TRACK_INFO_DIALOG);
    }

    /**
     * Checks, in order, for mounted storage, a playlist, a valid row, an item that is not a live
     * stream and, for ringtones, a phone radio, and toasts the reason at the first failure. On
     * success it starts SetRingtoneService with the item, the playlist folder and the
     * RingtoneManager type; the outcome comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and ends in the could-not-get-item toast.
                if(playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if(!item.type.isLiveStream()) {
                        // Only the ringtone type is refused on devices without a phone radio;
                        // notification and alarm sounds still go through.
                        if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        // The live stream toast names the sound type through soundTypeLabel, which
                        // throws for any type other than ringtone, notification or alarm.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons report to okClickListener, which tells them apart by its which argument; back
     * or a tap outside goes to cancelListener instead.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, okClickListener).setNegativeButton(android.R.string.cancel, okClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ends a track info lookup. It clears the task and the pending item at once, then posts the
     * dialog work to handler so it runs on the main thread. A null info or the LoadResult.empty()
     * instance shows only the item's own title and description.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info) {
        infoTask = null;
        pendingItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);

                    // LoadResult.empty() is compared by identity, so only that very instance
                    // counts as no result.
                    if(info != null && info != LoadResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        // When the stream returns a song title, the dialog title is the item
                        // title, two line separators, then the song title: "Radio" and "Song" give
                        // "Radio", a blank line, "Song". With an empty song title it is the item
                        // title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate, each
                        // formatted by its string resource.
                        String s = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = s;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides their sections;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result always opens at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog builds the dialog only the first time; each call runs
                    // onPrepareDialog, which copies the fields set above into the views.
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks the view up until it is found; if the layout lacks it, the time is dropped silently.
     */
    private void setCurrentTime(String currentTime) {
        if(currentTimeView == null) {
            this.currentTimeView = ((TextView) super.findViewById(R.id.time_current));
        }

        if(currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so statusText follows every title change even when the
        // view is missing.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = ((TextView)super.findViewById(R.id.track_title));
        }

        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String totalTime) {
        if(totalTimeView == null) {
            this.totalTimeView = ((TextView) super.findViewById(R.id.time_total));
        }

        if(totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Brings the control bar in line with the service. If the service holds this playlist and is
     * prepared, it sets the seek range to the duration, the position and both times, and starts
     * the one-second progress refresh while playing; if the service is not prepared, only the bar
     * is zeroed. With no service, or one on another playlist, everything resets to the no-track
     * state, and nothing happens at all if the layout has no seek bar.
     */
    private void updateControls() {
        // Fetched on every call, since onStop drops the reference.
        seekBar = ((SeekBar)super.findViewById(R.id.seekbar));
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is taken from the service only when the view is not yet cached, no
                    // text was set, or it shows the no_track string, so an error message set by
                    // the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int c = audioService.getCurrentPosition();
                    String currentTime = "0:00";
                    int progress = 0;
                    // A position of -1 from the service means unknown; progress then stays 0 and
                    // the time shows 0:00. The duration below follows the same -1 rule.
                    if (c != -1) {
                        progress = c;
                        currentTime = TimeFormatter.format(c);
                    }

                    seekBar.setProgress(progress);
                    setCurrentTime(currentTime);

                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormatter.format(duration);
                    }
                    setTotalTime(totalTime);

                    if (audioService.isPlaying()) {
                        // progressUpdater re-posts itself every 1000 ms while the service plays;
                        // this post starts that chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Each call replaces the previous listener with a fresh one. A user drag seeks the
                // service only while it holds this playlist, but the current time label follows
                // the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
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

                // The play/pause pair follows the service state, filtered again by
                // isPlayingThisPlaylist inside updatePlayPauseButtons.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // The adapter is notified so the rows redraw against the reset state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Passing -1 takes the primary color from the foreground of the toolbar_theme style; if that
     * attribute is missing, the previous primaryColor stays. indicatorColor is the theme's
     * inactive variant of the primary color, or the primary color itself when there is no theme.
     * Play, pause, previous, next, the title and both times get the primary color; shuffle and
     * repeat get indicatorColor until updateModeIndicators restyles the active one.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.resolveStyle(this, toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.indicatorColor = this.primaryColor;
        int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeID != 0) {
            this.indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbarThemeID), this.primaryColor);
        }

        ImageView playButton = (ImageView) super.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)super.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) super.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }

        TextView ctView = (TextView) super.findViewById(R.id.time_current);
        if (ctView != null) {
            ctView.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) super.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)super.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleButton = (ImageView) super.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatButton = (ImageView)super.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView ttView = (TextView) super.findViewById(R.id.time_total);
        if (ttView != null) {
            ttView.setTextColor(this.primaryColor);
        }
    }

    /**
     * -1 means no primary color and leaves the controls background as it is. The accent color goes
     * to applyThemeColors, where -1 likewise falls back to the theme.
     */
    @Override
    protected final void applyColors(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            this.controlsBackgroundColor = primaryColor;
            LinearLayout controls = (LinearLayout)super.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }

        this.applyThemeColors(accentColor);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and anything
     * else restore the shuffle icon in the dimmer indicatorColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch(mode) {
                case SHUFFLE:
                    button.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, shuffling when the
     * mode is SHUFFLE, then updates the indicator, stores the mode name under PLAYLIST_MODE and
     * shows the optional toast. commit writes synchronously, so getShuffleMode reads the new mode
     * right afterwards.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        Playlist audioPlaylist = null;
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        if(audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if(audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the service's playlist already has the same order as the freshly shuffled
                // local one, it is left as it is; otherwise it gets a shuffle of its own.
                boolean sameOrder = false;
                if(this.playlist != null) {
                    sameOrder = audioPlaylist.hasSameOrder(this.playlist);
                }
                if(!sameOrder) {
                    audioPlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getActivityPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                // Stored as the enum name, which loadSavedShuffleMode turns back with valueOf, so
                // renaming an enum constant breaks values saved earlier.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and unlisted modes show the plain repeat icon in indicatorColor. ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch(mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));

                    view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Updates the service first, then the local playlist, the indicator and the REPEAT_MODE
     * preference. A null or empty toastMessage, as the options menu passes, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist, play otherwise. Playback of another playlist therefore still shows the
     * play button here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingHere = isPlaying && isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = ((ImageButton)findViewById(R.id.play));
        }

        if(playButton != null) {
            if(isPlayingHere) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = ((ImageButton)findViewById(R.id.pause));
        }

        if(pauseButton != null) {
            if(isPlayingHere) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Expanding the refresh action view shows the progress. Before onCreateOptionsMenu has run
     * there is no item, so the request is parked in startProgressWhenReady instead.
     */
    private void startRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a parked request, so a later menu creation starts no stale progress.
     */
    private void stopRefreshProgress() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist, not through the
     * intent, so it must be set before the SAVE request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.action.SAVE", null, this, Audio602887_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio602887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Second step of setting a sound, after write-settings access. It stores the request, then
     * either shows a rationale dialog or asks for the storage permission directly, using the
     * request type as request code, and continues in onRequestPermissionsResult. If the permission
     * is already held, it maps types 1, 2 and 3 to the ringtone, notification and alarm types at
     * once and clears the pending request.
     */
    private void setWithStoragePermission(int ringtoneType, int trackIndex) {
        this.pendingRequestType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        boolean haveExternalWritePermission = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!haveExternalWritePermission) {
            // The rationale dialog appears only when the system reports that it should be shown;
            // OK asks again, while the cancel button or back drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestType is read when OK is tapped, so the request
                                // code is the type stored above.
                                ActivityCompat.requestPermissions(Audio602887.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), okClickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch(ringtoneType) {
                case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                    this.setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Inflates the control bar, wires its buttons and sets up the list before anything can call
     * refreshList, then restores saved state and reads the autoplay extra on a fresh start. The
     * playlist then comes one of three ways: a load request to the manager when the resources need
     * expansion, an immediate build from resource arrays otherwise, or, while the manager is still
     * loading, whatever playlist it currently holds.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio602887_activity_title);

        // The stub is replaced by the music_controls layout; NO_ID keeps the inflated root's own
        // id instead of assigning a new one.
        ViewStub controlsStub = (ViewStub)super.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)super.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)super.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)super.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)super.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)super.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)super.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        trackList = (RecyclerView) super.findViewById(R.id.recycler);
        // Adapter updates do not change the list's own size, which lets RecyclerView skip a full
        // layout pass on them.
        trackList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        boolean showingTrackInfoDialog = false;
        boolean gettingTrackInfo = false;
        // A saved pendingItem means a lookup was in progress when the activity went away; it also
        // lowers the playlist's maximum age below.
        if (savedInstanceState != null) {
            final Bundle savedBundle = savedInstanceState;
            showingTrackInfoDialog = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfoDialog;
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            } else {
                gettingTrackInfo = false;
            }

            trackInfoTitle = savedBundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedBundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedBundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedBundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedBundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedBundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedBundle.getInt(TRACK_INFO_SCROLLY, 0);

            statusText = savedBundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedBundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedBundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedBundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = this.getIntent();
        // Only a fresh launch reads the autoplay extra, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        needsAutoPlay = false;

        // While the manager is still loading, no second load starts; the activity takes the
        // manager's current playlist and shows refresh progress if it is expanding.
        boolean expanding = Audio602887_PlaylistManager.isLoading(this);
        if (!expanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602887_track_types, R.array.Audio602887_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored activity that was showing or fetching track info asks for a maximum
                // age of 0; every other load here accepts a saved playlist up to 24 hours old.
                long maxAgeMs = 0;
                if (!showingTrackInfoDialog && !gettingTrackInfo) {
                    maxAgeMs = PLAYLIST_MAX_AGE_MILLISECS;
                }

                this.loadPlaylist(maxAgeMs);
            } else {
                // A playlist that needs no expansion is built synchronously, with the same id and
                // name that expandPlaylist gives its builder, and shown at once; no manager
                // broadcast follows.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio602887/playlist_30";

                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio602887_track_files, R.array.Audio602887_track_titles, R.array.Audio602887_track_descriptions, R.array.Audio602887_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.name = this.getClass().getName();
                Playlist playlist = expander.build();
                this.playlist = playlist;
                this.refreshList();
            }
        } else {
            // Only a fresh start recomputes the flags here; a restored instance keeps the ones
            // read from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602887_track_types, R.array.Audio602887_track_files);
                needRefreshAction = playlistExpandable;
            }

            this.playlist = Audio602887_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                this.refreshList();
            }

            if (Audio602887_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // Volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary color from the toolbar theme.
        this.applyThemeColors(-1);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio602887_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the user taps the back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service only while it holds this playlist;
     * otherwise they just move the local current index and redraw the list. Shuffle toggles
     * between its two modes and repeat cycles through three, each with a toast.
     */
    @Override
    public void onClick(View v) {
        Intent intent = null;
        if(v != null) {
            switch(v.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        audioService.setPlaylist(playlist);
                        // The service's retryCount goes back to 0 before every explicit play, here
                        // and in playTrack.
                        audioService.retryCount = 0;

                        // The action string and the target class both come from the bound service
                        // instance.
                        intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int trackIndex = 0;
                        if(playlist != null) {
                            trackIndex = playlist.getCurrentIndex();

                        }

                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getString(R.string.Audio602887_activity_title);
                        Analytics.logEvent(TAG, "Play", "Audio602887");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // isPlayingThisPlaylist checks only that the service holds this playlist, not
                    // that it is playing.
                    if(isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    } else if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycle: OFF → ONE_TRACK → ALL_TRACKS → OFF.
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
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getString(R.string.Audio602887_activity_title);
            Analytics.logEvent(TAG, "Play", "Audio602887");
        }
    }

    /**
     * Builds the share text. A titled item gives the title plus artist, album and year in
     * parentheses, skipping missing parts: title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Cacheable items also get their uri appended after a space, and an untitled item
     * falls back to its uri. The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {
        String description = "";
        if(audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = false;
            if(artist != null && artist.length() > 0) {
                hasArtist = true;
            }

            boolean hasAlbum = false;
            if(album != null && album.length() > 0) {
                hasAlbum = true;
            }

            boolean hasYear = false;
            if(year != null && year.length() > 0) {
                hasYear = true;
            }

            description = audioItem.title;
            if(hasArtist || hasAlbum || hasYear) {
                description = description + " (";
                if(hasArtist) {
                    description = description + artist;
                    if(hasAlbum) {
                        description = description + ", " + album;
                    }

                    if(hasYear) {
                        description = description + ", " + year;
                    }
                } else if(hasAlbum) {
                    description = description + album;
                    if(hasYear) {
                        description = description + ", " + year;
                    }
                } else if(hasYear) {
                    description = description + year;
                }

                description = description + ")";
            }

            if(audioItem.isCacheable()) {
                if(description.length() > 0) {
                    description = description + " ";
                }

                description = description + audioItem.uri;
            }
        } else if(audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            description = audioItem.uri;
        }

        return getString(R.string.listening_to, description);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        // The position doubles as the menu item id, so onContextItemSelected reads the track index
        // from getItemId and the action from the group id. Invalid positions get no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                contextMenu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the sound and share entries
                // depend on the flags alone.
                contextMenu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && isPhoneCapable()) {
                contextMenu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                contextMenu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                contextMenu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareMenuEnabled) {
                contextMenu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Items with id -1 and unknown groups go to the superclass. The three sound groups need
     * write-settings access first, through requestWriteSettings, and then the storage permission,
     * through setWithStoragePermission; both steps carry the same request type and row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        long id = menuItem.getItemId();
        int groupId = menuItem.getGroupId();
        boolean isHandled = true;
        if (id != -1) {
            Intent intent = null;
            switch(groupId) {
                case MENU_RINGTONE:
                    if(ringtoneMenuEnabled) {
                        // From M on, without write-settings access, the user is sent to the
                        // settings screen first, and onActivityResult resumes with the storage
                        // step.
                        if(canWriteSettings()) {
                            setWithStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, (int)id);
                        } else {
                            requestWriteSettings(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, (int)id);
                        }
                    }
                    break;
                case MENU_NOTIFICATION_SOUND:
                    if(notificationMenuEnabled) {
                        if(canWriteSettings()) {
                            setWithStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, (int)id);
                        } else {
                            requestWriteSettings(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, (int)id);
                        }
                    }
                    break;
                case MENU_ALARM_SOUND:
                    if(alarmMenuEnabled) {
                        if(canWriteSettings()) {
                            setWithStoragePermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, (int)id);
                        } else {
                            requestWriteSettings(REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, (int)id);
                        }
                    }
                    break;
                case MENU_SHARE:
                    if(shareMenuEnabled) {
                        // textId stays 0 when the share intent is built; any other value names the
                        // error to toast.
                        int textId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem((int)id);
                            if(audioItem != null) {
                                String text = describeItem(audioItem);
                                if(text.length() == 0) {
                                    text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                textId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            textId = R.string.error_no_playlist;
                        }

                        if (textId != 0) {
                            Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Only records the item and shows the progress dialog; onPrepareDialog for
                // PROGRESS_DIALOG starts the actual lookup.
                case MENU_TRACK_INFO:
                    if(playlist != null) {
                        AudioItem item = playlist.getItem((int)id);
                        if(item != null) {
                            this.pendingItem = item;
                            showDialog(PROGRESS_DIALOG);
                        }
                    }
                    break;
                // Downloads the item and plays it once the download ends. The play request for
                // AudioService carries the row, playlist id, manager prefix and title, and is
                // wrapped in a PendingIntent for the cache service to send, along with a second
                // PendingIntent that reloads the playlist file through the manager. Live streams
                // and items that cannot be cached are skipped without a message.
                case MENU_DOWNLOAD_AND_PLAY:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem((int)id);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", (int)id);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if(playlist != null) {
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                            }

                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602887_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio602887_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // The two PendingIntents get separate codes from RequestCodes.next().
                            // PendingIntents that match in action, data, type, class and
                            // categories and share a request code resolve to the same one whatever
                            // their extras.
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                            if(autoPlayIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise a DOWNLOAD intent carries the uri, the
                                // autoplay flag and the pending play intent.
                                if(this.cacheService != null) {
                                    this.cacheService.download(item.uri, false, true, autoPlayIntent);
                                } else {
                                    intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    this.startService(intent);
                                }

                                getEventName();
                                getString(R.string.Audio602887_activity_title);
                                Analytics.logEvent(TAG, "Play", "Audio602887");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // The same download without autoplay, keeping the file for offline use.
                case MENU_MAKE_AVAILABLE_OFFLINE:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem((int)id);
                        if(item != null && item.isCacheable() && !item.type.isLiveStream()) {
                            if(this.cacheService != null) {
                                this.cacheService.makeAvailableOffline(item.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                // Needs a bound cache service; unlike the other cache actions, there is no intent
                // to fall back on.
                case MENU_REMOVE_FROM_OFFLINE:
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem((int)id);
                        if(item != null) {
                            this.cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                case MENU_DELETE_FROM_DEVICE:
                    if(this.playlist != null) {
                        AudioItem item = this.playlist.getItem((int)id);
                        if(item != null) {
                            if(this.cacheService != null) {
                                this.cacheService.deleteFile(item.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_PLAY:
                // Group 15 is handled exactly like MENU_PLAY.
                case 15:
                    this.playTrack((int)id);
                    getEventName();
                    getString(R.string.Audio602887_activity_title);
                    Analytics.logEvent(TAG, "Play", "Audio602887");
                    break;
                case MENU_PAUSE:
                    if (audioService != null) {
                        boolean isThisPlaylist;
                        // Acts only when the service holds this playlist and the chosen row is its
                        // current index; a pause or stop on any other row is ignored. Auto-resume
                        // is turned off before the request is sent.
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex((int)id)) {
                            isThisPlaylist = true;
                        } else {
                            isThisPlaylist = false;
                        }

                        if (isThisPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_STOP:
                    if(audioService != null) {
                        boolean isThisPlaylist;
                        if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex((int)id)) {
                            isThisPlaylist = true;
                        } else {
                            isThisPlaylist = false;
                        }

                        if (isThisPlaylist) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_RESET:
                    // For the current row of the service's playlist it seeks to 0 and clears the
                    // cached position. For any other row only the cache service's saved position
                    // is cleared, which needs the cache service bound. The list redraws only if
                    // something changed.
                    if(audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex((int)id)) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if(cacheService != null) {
                                cacheService.setPosition(playlist.getUri((int)id), 0);
                            }
                            changed = true;
                        } else if(cacheService != null) {
                            cacheService.setPosition(playlist.getUri((int)id), 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                default:
                    isHandled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            isHandled = super.onContextItemSelected(menuItem);
        }

        return isHandled;
    }

    /**
     * Share is pinned to the action bar when enabled. The refresh item is kept only when the
     * playlist can be expanded, and a progress request parked before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the superclass's createOptionsMenu with the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Refresh saves the scroll position, then asks the manager to rebuild the playlist. The repeat
     * and shuffle submenu items set the mode without a toast, and the shuffle items also pass to
     * the superclass and return its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio602887_activity_title);
                Analytics.logEvent(TAG, "Refresh", "Audio602887");
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    Playlist.RepeatMode next = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(next, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    Playlist.RepeatMode next = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(next, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    Playlist.RepeatMode next = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(next, null);
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.share: {
                    String text = "";
                    // Share text prefers the service's now-playing text, skipped when it is the
                    // no_track string, plus the uri of a cacheable current item. Without a
                    // prepared service it describes the local current item, and an empty text
                    // falls back to the TrackLabels label.
                    if(audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        if(title != null && title.length() > 0) {
                            if(!title.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, title);
                            }
                        }

                        AudioItem audioItem = audioService.getCurrentItem();
                        if(audioItem != null && audioItem.isCacheable()) {
                            if(text.length() > 0) {
                                text = text + " ";
                            }

                            text = text + audioItem.uri;
                        }
                    } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = describeItem(audioItem);
                    }

                    if (text.length() == 0) {
                        text = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                    }

                    // ACTION_SEND with text/plain lets the user pick any app that accepts shared
                    // text.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    this.startActivity(intent);
                    break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = super.onOptionsItemSelected(item);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the current modes;
     * getShuffleMode and getRepeatMode put stored preferences ahead of playlist state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch(currentMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type 1, 2 or 3, and only a first grant result of GRANTED
     * sets the sound for pendingTrackIndex. Denials and unknown codes set nothing, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Returning from the write-settings screen, access is checked again with canWriteSettings
     * rather than resultCode. If it is granted and a request is still pending, the storage step
     * follows; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS_PERMISSION:
            if(canWriteSettings()) {
                if(pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setWithStoragePermission(this.pendingRequestType, this.pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }

            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Stores the request and asks the user to grant write-settings access. OK opens the system
     * screen for this package with request code 50; the cancel button or back drops the request.
     */
    private void requestWriteSettings(int requestType, int index) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = index;

        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(i, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), okClickListener, cancelListener);
    }

    /**
     * Saves the scroll position and player details whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stops the running lookup and the blinker; audioService is cleared before super.onDestroy
     * runs.
     */
    @Override
    public void onDestroy() {
        if(infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Reads listIndex from the activity's private getPreferences file, not the named file used for
     * modes, and defaults to the top row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's player
     * state name and current index.
     */
    private void saveListPosition() {
        if(this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());

                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts playlist into the list, creating the adapter on first use with this activity as context
     * menu and click listener, then restores the scroll position. With both a playlist and a
     * service, it starts a pending autoplay track once, or track 0 when needsAutoPlay is set.
     */
    private void refreshList() {
        if(trackList == null) {
            return;
        }

        if(trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602887));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        this.restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean playingThisList = false;
                Playlist servicePlaylist = this.audioService.getPlaylist();
                if(playlist.matches(servicePlaylist)) {
                    playingThisList = true;
                }

                // && binds tighter than ||: a stopped service always starts the track, a paused
                // one only when it holds another playlist, and a playing one never. Either way the
                // request is used up.
                if(audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                needsAutoPlay = false;
            } else if(needsAutoPlay) {
                boolean playingThisList = false;
                Playlist servicePlaylist = audioService.getPlaylist();
                if(playlist.matches(servicePlaylist)) {
                    playingThisList = true;
                }

                if (audioService.isStopped() || audioService.isPaused() && !playingThisList) {
                    playTrack(0);
                }

                needsAutoPlay = false;
            }
        }
    }

    /**
     * loadSavedShuffleMode returns SEQUENTIAL when nothing is stored, so the playlist, service and
     * SEQUENTIAL fallbacks apply only when getActivityPreferences returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if(this.playlist != null) {
                mode = playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * As with shuffle, the stored value, or OFF by default, wins; the fallbacks apply only without
     * a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if(this.playlist != null) {
                mode = playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if(prefs != null) {
            // valueOf throws IllegalArgumentException for a name that is not a ShuffleMode
            // constant; setShuffleMode always stores name().
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPreferences();
        if(prefs != null) {
            // setRepeatMode stores the value with name(), which valueOf reads back here.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * Named private file that holds PLAYLIST_MODE and REPEAT_MODE; the list position lives in the
     * separate getPreferences file.
     */
    private SharedPreferences getActivityPreferences() {
        return this.getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected final String getActivityType() {
        return TAG;
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. Before the EXPAND request
     * starts, the manager's current playlist is set to one built from a bare builder with the same
     * id, name and current modes, and the request tells the manager to save to PLAYLIST_FILENAME
     * afterwards. The result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh
     * progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio602887_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio602887/playlist_30";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = this.getClass().getName();
        Audio602887_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602887_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602887_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602887_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602887_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.action.LOAD", null, this, Audio602887_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        this.startService(intent);
    }

    /**
     * True whenever the service's playlist matches this one, whether or not it is playing; false
     * without a service or a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = false;
        if(audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(playlist.matches(servicePlaylist)) {
                isThisPlaylist = true;
            }
        }
        return isThisPlaylist;
    }

    /**
     * Moves the playlist's current index to index. Then, if the adapter has an item there and the
     * service exists, it gives the service the playlist and starts it on that row; without a
     * service only the index moves. If the service is not bound yet, the same play intent binds
     * it; otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if(adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }

    }

    // Hands the loaded playlist to the audio service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist p) {
        // If the service's playlist equals the local one, no row is remapped; if it does not even
        // match p, the method returns without handing p over. Otherwise the row is found through
        // the service's current item, falling back to its uri, and p's current index moves there
        // when that row exists. A service with no playlist simply receives p.
        if(audioService != null && p != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.isEqualTo(playlist)) {
                    if (!current.matches(p)) {
                        return;
                    }

                    int pos = current.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is playing; otherwise that item is searched for in p.
                    if (pos == -1 || !AudioItem.areSame(current.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            pos = p.indexOf(serviceItem);
                            if (pos == -1) {
                                pos = p.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }

                    if (p.isValidIndex(pos)) {
                        p.setCurrentIndex(pos);
                    }
                }

                // p also takes over the service's playback state.
                p.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(p);
            audioService.retryCount = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the local broadcast manager between onStart and onStop, and ignores every
     * broadcast unless the service holds this playlist. STATE_CHANGED updates the buttons,
     * blinker, seek bar and title for the new state, then redraws the list. The other actions move
     * the seek bar, replace the title, or show an error message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if(isPlayingThisPlaylist()) {
                if("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                    int playerType = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if(blinker != null) {
                                blinker.start();
                            }

                            break;
                        // Preparing shows the now-playing text and the pause button, and resets
                        // the position to 0:00.
                        case Preparing:
                            if(audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }


                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if(seekBar == null) {
                                seekBar = ((SeekBar)findViewById(R.id.seekbar));
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop the title is blanked, unless it already shows the no_track
                            // string.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }


                            break;
                        // Playing runs a full updateControls, which also starts the progress
                        // refresh.
                        case Playing:
                            updateControls();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if(seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. A non-empty text that arrives while the
                    // service is stopped blanks the title, unless it already shows no_track.
                    if(text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Acts only once the current time view is cached, and always leaves it visible, so stopping
     * mid-blink does not hide the time.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the manager's replies. LOADED and EXPANDED install the manager's current playlist,
     * apply the stored modes again, sync it with the service, and refresh the list and indicators.
     * They hand it to the service when the service was on this playlist or had none; LOADED also
     * saves it and refreshes the controls, and EXPANDED ends the refresh progress. NOT_LOADED
     * starts an expansion, and an ERROR_EXPANDING status ends the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist counts as playing this list.
                boolean isPlaying = false;
                if(audioService != null) {
                    boolean playingThisList = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null) {
                        if(servicePlaylist.matches(playlist)) {
                            playingThisList = true;
                        }
                    } else {
                        playingThisList = true;
                    }

                    isPlaying = playingThisList;
                }

                // Modes are read before the swap, so the new playlist takes the user's stored
                // shuffle and repeat settings instead of keeping its own.
                Playlist.RepeatMode repeatMode = Audio602887.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio602887.this.getShuffleMode();
                Playlist p = Audio602887_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    Audio602887.this.playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    Audio602887.this.savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    Audio602887.this.updateControls();
                    // Restarts the blinking time when the service holds this playlist paused.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = false;
                if(audioService != null) {
                    boolean playingThisList = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if(servicePlaylist != null) {
                        if(servicePlaylist.matches(playlist)) {
                            playingThisList = true;
                        }
                    } else {
                        playingThisList = true;
                    }

                    isPlaying = playingThisList;
                }

                Playlist.RepeatMode repeatMode = Audio602887.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio602887.this.getShuffleMode();
                Playlist p = Audio602887_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    Audio602887.this.playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // There is no save here, since the EXPAND request already asked the manager to
                    // save after expanding.
                    Audio602887.this.refreshList();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The progress stops whether or not the manager had a playlist.
                stopRefreshProgress();
            } else if("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if(extra != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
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

    /**
     * Takes the service instance from the binder's serviceRef and marks the binding done. If the
     * service holds a non-empty playlist that matches the local one, the activity adopts the
     * service's object, so both share one index and state. A service playlist that is null or
     * empty is given the local one, and a non-matching one is left alone. Any pending autoplay
     * request is then served.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            // serviceRef.get() may return null, which updateControls and the checks below allow
            // for.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;
            updateControls();

            // After reconnecting, a service paused on this playlist makes the current time blink
            // again.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            Playlist p = Audio602887.this.playlist;
            if(p != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if(current != null && current.size() != 0) {
                    if(p.matches(current)) {
                        playlist = current;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(p);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                if(autoPlayTrack >= 0) {
                    // As in refreshList, only a stopped service, or one paused on another
                    // playlist, starts the track.
                    if(audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if(needsAutoPlay) {
                    // needsAutoPlay starts track 0 here without the stopped or paused check that
                    // refreshList makes.
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service from the binder and marks it bound; a disconnect clears the flag
     * and cacheSession.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio602887_cache.dat");
            // CacheSyncTask starts only after cacheService is assigned and its files are set,
            // because the task reads cacheService straight from the activity.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602887.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Binds AudioService with a START intent unless a binding exists or is under way, then binds
     * AudioCacheService. It registers the three receivers with the local broadcast manager, which
     * delivers only broadcasts sent inside this app's process, and refreshes the controls last.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Set right after bindService, before any connection, so onStop unbinds even if the
            // service never connected.
            cacheServiceBound = true;
        }

        if(audioServiceReceiver == null) {
            IntentFilter rxFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            rxFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            rxFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            rxFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            rxFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            rxFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, rxFilter);
            }
        }

        if(ringtoneReceiver == null) {
            IntentFilter rxFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            rxFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            rxFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, rxFilter);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter rxFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            rxFilter.addAction("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            rxFilter.addAction("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            rxFilter.addAction("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            rxFilter.addAction("net.mivorio.dev528355.app520497.Audio602887.PlaylistManager.broadcast.ERROR");
            rxFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, rxFilter);
            }
        }

        this.updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels CacheSyncTask, unbinds both services and unregisters all receivers, so no broadcast
     * reaches the views after this point.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio602887_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(serviceBinding || serviceBound) {
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again. With seekBar null, a
        // queued progressUpdater run does nothing and the chain ends.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The scroll position is read from the live dialog only while it is showing; otherwise
     * TRACK_INFO_SCROLLY is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(LAST_BAD7_HTML, this.lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * When the activity returns from the background, an expandable playlist is refreshed according
     * to the manager's stored status. EXPANDED expands again, SAVED reloads with the 24-hour
     * limit, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio602887_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    /**
     * Moves the seek bar to the service's position and re-posts itself every 1000 ms while the
     * service plays. The chain ends once playback stops, the service is gone, or onStop has
     * cleared seekBar; a position of -1 shows 0:00.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time display while playback is paused.
    private final BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                // blinkVisible starts false, so the first run hides the time and later runs
                // alternate; nothing changes until the time view is cached.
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
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeLabel(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return this.getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return this.getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected final boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public final void refreshAds() {
        // Reloads the banner after the superclass refresh, into the same contentAdLayout used in
        // onCreate.
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)super.findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds each managed dialog once. The track info dialog keeps its inflated view in
     * trackInfoView, and OK or cancel mark it closed. Cancelling the progress dialog stops the
     * lookup and removes the dialog, so the next showDialog builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case SHOW_TRACK_INFO_DIALOG:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int which) {
                    Audio602887.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface dialog) {
                            Audio602887.this.showingTrackInfo = false;
                    }
            }).create();
            break;
        case PROGRESS_DIALOG:
            dialog = new ProgressDialog(this);
            ProgressDialog progressDialog = (ProgressDialog)dialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(PROGRESS_DIALOG);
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

    /**
     * Runs on every showDialog. For track info it fills the title, using track_has_no_title when
     * that is empty, and shows the heading, divider and text of the artist, album, year, listener
     * statistics and description sections only when their value is non-empty. For the progress
     * dialog it starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                // Nothing is filled while showingTrackInfo is false, so the views keep what they
                // last showed.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        if (text == null || text.length() <= 0) {
                            text = getString(R.string.track_has_no_title);
                        }

                        textView.setText(text);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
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

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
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

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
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

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // Scrolling is posted so it runs after the new text is laid out,
                                // letting the saved offset apply to the full content height.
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
                break;
            case PROGRESS_DIALOG:
                if(pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried by StreamInfoTask only when isNewHtml accepts the
                    // uri; otherwise the dialog opens at once with the empty result.
                    if (item.type.isLiveStream()) {
                        if(isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio602887_TrackInfoResultListener(this, item));
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        pendingItem = item;

                        // Asset tracks open a file descriptor inside the app's assets, under the
                        // playlist folder when one is set: folder "music" and uri "a.mp3" open
                        // "music/a.mp3". Other tracks go to RemoteInfoTask with their uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio602887_TrackInfoLoadedListener(this, item));

                            infoTask = assetInfoTask;
                            try {
                                String uri = item.uri;
                                String audioFolderPath = playlist != null ? playlist.folder : null;
                                if (audioFolderPath != null && !"".equals(audioFolderPath)) {
                                    uri = audioFolderPath + "/" + uri;
                                }

                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio602887_TrackInfoLoadedListener(this, item));
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }

                    }
                } else {
                    // Without a pending item, the dialog is removed and an error toast shown; both
                    // are posted so the current preparation finishes first.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(PROGRESS_DIALOG);
                                Toast.makeText(Audio602887.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
    }

    /**
     * Runs off the main thread and reads playlist, cacheService and audioService straight from the
     * activity. For each track with a download record, it clears records whose file is gone and
     * turns DOWNLOADED records with an existing file into downloaded ones. With a player it also
     * queues QUEUED tracks for offline use again, marks PLAYING or STREAMING records of other
     * tracks STOPPED, and gives the current track its live state. Returns true when any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask<Integer, Integer, Boolean> {
        Audio602887 activity;

        @Override
        protected Boolean doInBackground(Integer... integers) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean result = false;
            if (currentPlaylist != null && this.activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean offlineEnabled = CacheSettings.isEnabled();
                AudioService player = this.activity.audioService;
                if(player != null) {
                    // Whether the service holds this playlist decides which item counts as
                    // current; otherwise currentItem is AudioItem.empty(), and isCurrentItem is
                    // checked against that.
                    boolean playingThisPlaylist = currentPlaylist.matches(player.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    // isCancelled is checked once per track, so the cancel in onStop ends the loop
                    // early.
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            boolean isCached;
                            if (this.activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);
                                CacheItem.CacheState state;
                                // With caching disabled the file is never checked, so every record
                                // marked downloaded is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    isCached = false;
                                    if(cachingEnabled && this.activity.cacheService != null) {
                                        String toUri = cacheItem.fileName;
                                        if(toUri != null && toUri.length() > 0) {
                                            String filePath = this.activity.cacheService.getLocalPath(toUri);
                                            File cacheFile = new File(filePath);
                                            if(cacheFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }

                                    if (!isCached) {
                                        this.activity.cacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = false;
                                    if(cachingEnabled && this.activity.cacheService != null) {
                                        String toUri = cacheItem.fileName;
                                        if(toUri != null && toUri.length() > 0) {
                                            String filePath = this.activity.cacheService.getLocalPath(toUri);
                                            File cacheFile = new File(filePath);
                                            if(cacheFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }

                                    if (isCached) {
                                        this.activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                state = cacheItem.state;
                                // QUEUED tracks are requested for offline use again, and PLAYING
                                // or STREAMING marks on tracks other than the current one become
                                // STOPPED.
                                if (offlineEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if(audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.makeAvailableOffline(audioItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisPlaylist || !isCurrentItem) {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // Applies to the current track of this playlist even when it has no
                            // download record.
                            if (playingThisPlaylist && isCurrentItem) {
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    result = true;
                                } else if (player.isPaused()) {
                                    this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the file checks run.
                    int size = currentPlaylist.size();
                    for(int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (this.activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(fromUri);
                                boolean isCached;
                                if (cacheItem.downloaded) {
                                    isCached = false;
                                    if(cachingEnabled && this.activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if(filePath != null && filePath.length() > 0) {
                                            filePath = this.activity.cacheService.getLocalPath(filePath);
                                            File cachedFile = new File(filePath);
                                            if(cachedFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }

                                    if (!isCached) {
                                        this.activity.cacheService.setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isCached = false;
                                    if(cachingEnabled && this.activity.cacheService != null) {
                                        String filePath = cacheItem.fileName;
                                        if(filePath != null && filePath.length() > 0) {
                                            filePath = this.activity.cacheService.getLocalPath(filePath);
                                            File cachedFile = new File(filePath);
                                            if(cachedFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }

                                    if (isCached) {
                                        this.activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.cacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean flag) {
            // Redraws only when the task was not cancelled and changed a record.
            if (!this.isCancelled() && flag && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
