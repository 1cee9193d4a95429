/*
 * Shows a fixed playlist of audio tracks in a RecyclerView above a playback bar, and drives
 * playback by binding to AudioService and sending it action intents. The playlist is either built
 * straight from four resource arrays or, when those arrays mark it as expandable, loaded from or
 * expanded into a JSON file by Audio604214_PlaylistManager, whose local broadcasts reach
 * PlaylistManagerReceiver and replace the shown list. A second binding to AudioCacheService starts
 * CacheSyncTask, which reconciles each track's cache state with the files on disk and with the
 * player. Long-pressing a track offers track info, share, and setting it as a ringtone,
 * notification or alarm sound after the write-settings and storage permission steps. Shuffle and
 * repeat modes, scroll position and the info dialog's fields survive restarts through shared
 * preferences and the saved instance bundle.
 */
package net.mivorio.dev528355.app520497;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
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

public class Audio604214 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * the ringtone request held in pendingType and pendingTrackIndex.
     */
    private static final int RINGTONE_WRITE_SETTINGS = 50;

    /**
     * The three ringtone types are RingtoneManager's own constants, so they go unchanged to
     * SetRingtoneService, and ringtoneTypeName switches on them to pick a label.
     */
    private static final int RINGTONE_RINGTONE = RingtoneManager.TYPE_RINGTONE;

    private static final int RINGTONE_SOUND = RingtoneManager.TYPE_NOTIFICATION;

    private static final int RINGTONE_ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Context menu group ids. Each menu entry's item id carries the list position, and
     * onContextItemSelected dispatches on the group id to choose the action.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;

    private static final int CONTEXT_MENU_SOUND = 2;

    private static final int CONTEXT_MENU_ALARM = 3;

    private static final int CONTEXT_MENU_SHARE = 4;

    /**
     * Download and playback groups. onContextItemSelected handles them, but
     * onCreateItemContextMenu in this class adds only the set-as-sound, share and heading groups.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;

    private static final int CONTEXT_MENU_DOWNLOAD = 12;

    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;

    private static final int CONTEXT_MENU_PLAY = 14;

    private static final int CONTEXT_MENU_RESUME = 15;

    private static final int CONTEXT_MENU_PAUSE = 16;

    private static final int CONTEXT_MENU_STOP = 17;

    private static final int CONTEXT_MENU_START_OVER = 18;

    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Permission request codes. The same values serve as pendingType and as the code passed to
     * requestPermissions, so onRequestPermissionsResult can map a code back to a ringtone type.
     * They live in a separate number space from the context menu groups, though their values
     * overlap.
     */
    public static final int PERMISSION_REQUEST_RINGTONE = 1;

    public static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;

    public static final int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Ids for the Activity's managed dialogs, built in onCreateDialog and filled in
     * onPrepareDialog each time showDialog runs.
     */
    public static final int DIALOG_TRACK_INFO = 2;

    public static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Group of the track info entry that heads each item's context menu; choosing it opens the
     * progress dialog, which starts the lookup.
     */
    private static final int CONTEXTMENU_GROUP_HEADING = 6;

    /**
     * Set from the binder when serviceConnection connects and cleared in onDestroy. Binding is
     * asynchronous, so every use checks for null first.
     */
    private AudioService audioService;

    /**
     * Set when cacheConnection connects. While it is null, download and delete requests are sent
     * to the service as intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;

    /**
     * Id given to the controls layout that replaces the ViewStub when it is inflated in onCreate.
     */
    private static final int MUSIC_LAYOUT_ID = -1;

    /**
     * Playlist file named in the reload intent attached to download-and-play requests. It is the
     * same name that loadPlaylist, savePlaylistFile and expandPlaylist pass as a literal.
     */
    private static final String QUEUE_ALL_FILENAME = "Audio604214_playlist.json";

    private LocalBroadcastManager broadcastManager;

    /**
     * The three receivers are created and registered in onStart, then unregistered and set back to
     * null in onStop; null means not registered.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last background colour given to applyColors(background, buttons); a value of -1 there leaves
     * it unchanged.
     */
    private int controlsBackground;

    /**
     * Text last put in the title view. It is saved under "StatusText", and it is compared with the
     * no_track string to decide whether a service title may overwrite it.
     */
    private String trackTitle;

    /**
     * Inflated body of the track info dialog. onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved and restored across
     * recreation and reset to 0 whenever a new dialog is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts for the info dialog rows. A null or empty value hides that row's heading, divider and
     * text.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;
    /**
     * Read by updateTrackDisplay: trackLocation is looked up by URI in the playlist, and
     * trackComment becomes the status row's text.
     */
    String trackGenre;
    String trackComment;
    String trackLocation;

    /**
     * Item whose info is being fetched; non-null while a lookup is pending. It is saved in the
     * bundle, and after recreation it makes onCreate request a fresh playlist load.
     */
    AudioItem trackInfoItem;

    /**
     * The running info lookup. It is cancelled from the progress dialog's cancel listener and in
     * onDestroy, and cleared in showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI that hasChanged compares against: a live stream whose URI equals it gets no lookup and
     * opens the dialog with empty info. It is volatile, so a write from another thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as expandable. Then the list comes from the
     * playlist manager, onStop saves it back to file and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When set, the next service connection or refreshList starts track 0, provided no autoplay
     * track is pending.
     */
    private boolean refreshPending;

    private boolean retainingConfig;

    /**
     * The list and its layout manager; saveListState reads the first fully visible row from
     * layoutManager, and restoreListScroll scrolls to it again.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu. It is non-null only after onCreateOptionsMenu has kept
     * the action because needRefresh was set.
     */
    private MenuItem refreshItem;

    /**
     * Request to show the refresh spinner, remembered while refreshItem is still null so
     * onCreateOptionsMenu can apply it later. It is saved across recreation.
     */
    private boolean refreshAnimating;

    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Calls can come before the options menu exists, for example expandPlaylist during onCreate;
     * in that case only the flag is set, and onCreateOptionsMenu replays the request once
     * refreshItem is found.
     */
    private void expandRefresh() {
        if(refreshItem == null) {
            refreshAnimating = true;
            return;
        }
        MenuItemCompat.expandActionView(refreshItem);
        refreshAnimating = false;
    }

    /**
     * Clears the flag even when there is no menu item, so a spinner requested before the menu was
     * built will not show later.
     */
    private void collapseRefresh() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * True while the track info dialog is meant to be up. onPrepareDialog fills the dialog only
     * when it is set; OK and cancel clear it; it is saved in the bundle.
     */
    boolean showingTrackInfo;

    /**
     * Playlist being shown. When the service already holds a matching playlist, this field is
     * pointed at the service's instance, so both share one current index and one set of modes.
     */
    private Playlist playlist;

    private PendingTask pendingTask;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    int currentTrack = -1;

    /**
     * Set-as-sound request kept across the write-settings screen and the permission prompt; -1
     * means none. Every outcome path resets both fields to -1.
     */
    private int pendingType = -1;

    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Default icon colours, replaced by applyColors(-1) at the end of onCreate with colours taken
     * from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true as soon as
     * bindService is called, which stops onStart from binding twice and tells onStop that an
     * unbind is due.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    /**
     * Feature switches checked both when the context menu is built and again when an entry is
     * handled.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean showShareAction = true;

    /**
     * Phase of the paused-time blink: each timer tick shows the label when it is true, hides it
     * when false, and then flips it.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that creates the activity, so Runnables posted from lookup callbacks
     * run on the UI thread, where dialogs may be changed.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra on a fresh start. It is
     * consumed once, by the service connection or refreshList, whichever first has both the
     * service and a playlist, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. On connect it syncs the controls, hands over or adopts the
     * playlist, and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is the app's ServiceBinder; the service instance is taken out of its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Runs before any playlist handover, so the controls first reflect what the service is
            // doing now.
            updateControls();
            // If service is paused while playing this playlist, resume animation
            if(audioService != null &&
                    isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if(blinkTimer != null) blinkTimer.start();
            }

            // A service with no list, or an empty one, simply receives ours with autoplay off. A
            // service holding a matching list keeps it, and we adopt that instance and point the
            // adapter at it, so the service's current track stays shown. A list from some other
            // playlist is left alone.
            if(playlist != null && audioService != null) {
                Playlist curList = audioService.getPlaylist();
                if(curList == null || curList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.matches(curList)) {
                    playlist = curList;
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if(adapter != null) adapter.setPlaylist(curList);
                }
                // Autoplay starts only when the service is idle, or paused on a different
                // playlist, so a paused track of this same playlist is not restarted. Example:
                // launched with AutoPlayTrack 3 while the service is paused on this playlist;
                // nothing plays, and the request is still cleared.
                if(autoPlayTrack >= 0) {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    if(audioService.isIdle() || (audioService.isPaused() && !same)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if(refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }

            updateControlsIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    }

    ;

    private boolean cacheBound;

    private CacheSyncTask syncTask;

    /**
     * Connection to AudioCacheService. Once it connects, the service is configured and a
     * CacheSyncTask is launched.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Selects the current cache file first, then merges the activity's named cache file
            // via mergeAndDelete. The sync task starts only after both calls, so it reads the
            // merged state.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604214_cache.dat");
            // The task reads owner.playlist, owner.audioService and owner.audioCacheService from
            // its background thread; onStop cancels it.
            syncTask = new CacheSyncTask();
            syncTask.owner = Audio604214.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    }

    ;

    // Toggles the current time label on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    })

    ;

    /**
     * Compares with matches() rather than identity, so a separately loaded copy of the same
     * playlist still counts as the one being played.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Redraws the seek bar and time label once, then schedules itself again 1000 ms later while
     * the service is playing; it stops rescheduling as soon as playback stops. updateControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if(audioService == null) return;
            if(seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none; the label then shows "0:00".
                if(position != -1) {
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

    ;

    /**
     * Looks up the seek bar on every call, because onStop clears the field; without that bar
     * nothing here runs.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar == null) return;

        // When the service is missing or playing another playlist, the bar resets and disables,
        // the title shows no_track, blinking stops and the rows redraw so no row stays marked as
        // playing.
        if(audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) adapter.notifyDataSetChanged();
        } else {
            seekBar.setEnabled(true);
            if(audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The service title is copied only when no title is shown yet or the placeholder
                // is showing, so now-playing text set by a broadcast is not overwritten.
                if
                        (
                        titleView == null || trackTitle == null ||
                        trackTitle.equals(getString(R.string.no_track))
                        ) {
                    setTrackTitle(audioService.getTitle());
                }

                int position = audioService.getPosition();
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                // A duration of -1 shows "0:00" as the total time; the bar's maximum was already
                // set from the same call above.
                int duration = audioService.getDuration();
                if(duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));
                } else {
                    setTotalTime("0:00");
                }

                if(audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek. The service moves only while it plays this playlist, but the
            // time label follows the thumb in every case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                    if(!fromUser || audioService == null) return;

                    if(isPlayingCurrentPlaylist()) {
                        audioService.seekTo(value);
                    }

                    setCurrentTime(TimeFormatter.format(value));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks up the view lazily, because playTrack and onStop clear titleView; the text is saved in
     * trackTitle even when no view is found.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if(titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * After stopping the timer the label is made visible again, because the last tick may have
     * left it hidden.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds share text: the title, then in parentheses whichever of album, artist and year are
     * non-empty, joined by ", ", then the URI when hasUrl() holds, all formatted through
     * listening_to. Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
     * 1999)". An item without a title uses its URI alone, and a null item formats an empty
     * description.
     */
    private String describe(AudioItem audioItem) {
        String description = "";
        if(audioItem == null) return getString(R.string.listening_to, description);
        String title = audioItem.title;
        if(title == null || title.length() <= 0) {
            String url = audioItem.uri;
            if(url != null && url.length() > 0) {
                description = audioItem.uri;
            }
            return getString(R.string.listening_to, description);
        }

        String album = audioItem.album;
        String artist = audioItem.artist;
        String year = audioItem.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if(hasAlbum || hasArtist || hasYear) {
            description = title + " (";
            if(hasAlbum) {
                description += album;
                if(hasArtist) {
                    description += ", " + artist;
                }
                if(hasYear) {
                    description += ", " + year;
                }
            } else {
                if(hasArtist) {
                    description += artist;
                    if(hasYear) {
                        description += ", " + year;
                    }
                } else {
                    if(hasYear) {
                        description += year;
                    }
                }
            }
            description += ")";
        } else {
            description = title;
        }

        if(audioItem.hasUrl()) {
            if(description.length() > 0) {
                description += " ";
            }
            description += audioItem.uri;
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play in
     * every other case.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    private boolean canWriteSettings() {
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Throws for any other type; callers pass only the three RINGTONE_ constants.
     */
    private String ringtoneTypeName(int type) {
        switch(type) {
            case RINGTONE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_SOUND:
                return getString(R.string.notification_sound);
            case RINGTONE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * One listener serves both buttons and tells them apart by the button id passed to it; the
     * cancel listener covers back and outside touches, which press neither button.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener buttonClicked, DialogInterface.OnCancelListener cancel) {
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(message).setPositiveButton(android.R.string.ok, buttonClicked).setNegativeButton(android.R.string.cancel, buttonClicked).setOnCancelListener(cancel).create();
        dialog.show();
    }

    /**
     * Keeps the request in the pending fields and asks the user to open the system screen that
     * lets this package write settings. The screen's result comes back to onActivityResult under
     * RINGTONE_WRITE_SETTINGS. Negative, any other button and cancel all drop the request.
     */
    private void setCameraRingtone(int type, int position) {
        pendingType = type;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirm(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                @SuppressLint("InlinedApi") Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, RINGTONE_WRITE_SETTINGS);
                                break;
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
     * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
     * and a phone for ringtones. Each failure shows its own toast and stops. On success it starts
     * SetRingtoneService with the item, the playlist folder and the type; the outcome comes back
     * as a broadcast.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid index leaves audioItem null and leads to the could-not-get-item
                // toast.
                if(playlist.isValidIndex(position)) audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    // Ringtones need telephony, but notification and alarm sounds are allowed on
                    // devices without a phone.
                    if (!hasTelephony() && type == RINGTONE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG
                    ).show();
                }
            } else {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG
                ).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without storage permission, it either shows a rationale dialog first or asks directly, using
     * the request type as the request code; onRequestPermissionsResult then finishes the job. With
     * permission granted, it maps the code to a ringtone type and applies it at once. Example:
     * PERMISSION_REQUEST_NOTIFICATION_SOUND (2) becomes RINGTONE_SOUND, RingtoneManager's
     * notification type.
     */
    private void checkStoragePermission(final int type, final int position) {
        pendingType = type;
        pendingTrackIndex = position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirm(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingType as the request code; it was set to type
                                        // at the top, so the permission result maps back to the
                                        // same sound type.
                                        ActivityCompat.requestPermissions(
                                                Audio604214.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType
                                        );
                                        break;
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
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        } else {
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsSound(position, RINGTONE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsSound(position, RINGTONE_SOUND);
                    break;
                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsSound(position, RINGTONE_ALARM);
                    break;
            }
            // Cleared only on the granted path; on the request paths the pending values must live
            // on until onRequestPermissionsResult reads pendingTrackIndex.
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * A null TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * SHUFFLE tints the current icon with the active colour, and SEQUENTIAL resets the drawable
     * and uses the inactive colour. Any other mode resets the drawable, tints it inactive and
     * returns before the shared tint line.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            int color = inactiveColor;
            switch(mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A named preference file for modes, separate from the activity's default preferences that
     * saveListState writes.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Defaults to SEQUENTIAL when nothing is saved. valueOf throws IllegalArgumentException if the
     * stored text names no constant.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = prefs();
        if(prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * The saved preference wins; the playlist, the service and finally SEQUENTIAL are consulted
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode shuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to our playlist first, reshuffling on SHUFFLE. The service's list is then
     * reshuffled only when its order differs from ours, so when both fields hold the same object
     * it is not shuffled twice. The icon, the saved preference (committed synchronously) and an
     * optional toast follow.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist curList = null;
        if(audioService != null) {
            curList = audioService.getPlaylist();
        }
        if(curList != null) {
            curList.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                if(playlist == null || !curList.hasSameOrder(playlist)) {
                    curList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = prefs();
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
     * Defaults to OFF when nothing is saved; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = prefs();
        if(prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.RepeatMode repeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Picks the repeat-one or repeat drawable. ONE_TRACK and ALL_TRACKS end up tinted with the
     * active colour and OFF with the inactive one; a mode outside those three returns early after
     * an inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if(icon != null) {
            int color = inactiveColor;
            switch(mode) {
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Repeat mode goes to the service directly and to our playlist object, then to the icon and to
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = prefs();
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
     * Evaluates to "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Null or empty messages are skipped; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * LoadResult.empty() is compared by reference as a sentinel for no result. With a real result,
     * a non-empty song title is appended to the item title after a blank line (title "Radio" and
     * song "Live" give "Radio", a blank line, "Live"), and the status row lists online state,
     * listeners, peak, maximum and bitrate on separate lines. Artist, album and year are always
     * cleared, so those rows hide.
     */
    private void fillTrackInfo(AudioItem audioItem, LoadResult trackInfo) {
        String shoutcast;
        if(trackInfo != null && trackInfo != LoadResult.empty()) {
            String newline = System.getProperty("line.separator");

            if(trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newline + newline + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            shoutcast = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + newline
                    + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + newline
                    + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + newline
                    + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + newline
                    + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /** Forgets the running track info lookup and the item it was for. */
    static void clearTrackInfoState(Audio604214 activity) {
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    static void resetDialogState(Audio604214 activity) {
        activity.trackInfoScrollY = 0;
    }

    /** Puts the looked-up fields in the dialog's rows: no year, the comment, the item's description. */
    static void updateTrackDisplay(Audio604214 activity) {
        Playlist playlist = activity.playlist;
        AudioItem item = playlist == null ? null : playlist.getItem(playlist.indexOfUri(activity.trackLocation));
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = activity.trackComment;
        activity.trackInfoDescription = item != null ? item.description : "";
    }

    /**
     * Clears the task and item first, so a later cancel of the progress dialog finds no task. The
     * dialog changes are posted to the handler because this runs from a lookup callback; the
     * posted code removes the progress dialog, fills the fields, resets the scroll and shows the
     * info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler == null) return;

        handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
                fillTrackInfo(audioItem, trackInfo);
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);
                hasChanged(audioItem.uri);
            }
        });
    }

    /**
     * Both icons follow the effective modes, which prefer the saved preferences over the playlist
     * and service.
     */
    private void updateControlsIcons() {
        updateShuffleIcon(shuffleMode());
        updateRepeatIcon(repeatMode());
    }

    /**
     * With -1 the active colour is taken from the text colour of the toolbar theme; if that theme
     * resolves to 0, activeColor keeps its previous value. The inactive colour is the theme's
     * secondary text colour derived from the active one. Transport icons, title and times get the
     * active colour; shuffle and repeat start out inactive.
     */
    private void applyColors(int color) {
        if(color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeId);
                color = ThemeUtils.getTextColor(context);
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(themeId != 0) {
            Context context = ThemeUtils.getThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(context, activeColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if(title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if(total != null) {
            total.setTextColor(activeColor);
        }
    }

    private void setTotalTime(String time) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself is handed to the manager
     * through its static setter just before the service is started.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.action.SAVE", null, this, Audio604214_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604214_playlist.json");
        Audio604214_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Marks the position as current on our playlist and looks the item up through the adapter,
     * returning if there is no item or no service (the index is already changed by then).
     * Otherwise it hands the playlist to the service, sends a play intent with the index, and
     * drops the cached title view so the next title lookup finds it again.
     */
    private void playTrack(int position) {
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(position);
        }
        if(item == null || audioService == null) return;

        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
        startService(intent);
        titleView = null;

        // When not yet bound, the same play intent is used to bind, and the connection callback
        // updates the controls; when bound, the controls update now.
        if(!serviceBound) {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateControls();
        }
    }

    /**
     * maxFileAge is in milliseconds and is passed to the manager as the oldest acceptable saved
     * file. onCreate and onRestart pass 1000*60*60*24*1 = 86,400,000, one day, or 0 in onCreate
     * when an info dialog or lookup is pending.
     */
    private void loadPlaylist(long maxFileAge) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.action.LOAD", null, this, Audio604214_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604214_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAge);
        startService(intent);
    }

    /**
     * Publishes an empty expander playlist carrying the id, modes and name through the manager's
     * static setter, then passes the four resource array ids so the manager fills it and saves it
     * afterwards. The refresh spinner shows until PLAYLIST_EXPANDED, or an ERROR_EXPANDING status,
     * collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604214_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio604214/playlist_121";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = shuffleMode();
        builder.repeatMode = repeatMode();
        builder.name = getClass().getName();
        Audio604214_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604214_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604214_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604214_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604214_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604214_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefresh();
    }

    // Hands the loaded playlist to the audio service, keeping the track it is currently on
    private void updateQueue(Playlist list) {
        if(audioService == null || list == null) return;

        Playlist curList = audioService.getPlaylist();
        if(curList != null) {
            // When the service already holds this very list object, no index mapping is needed.
            // A service list for some other playlist is left untouched.
            if(curList != list) {
                if(!curList.matches(list)) {
                    return;
                }
                // The service list's own index is kept when it still points at the service's
                // current item. Otherwise the current item is searched in the new list, first by
                // item equality and then by URI. Example: service on X at index 4, new list
                // holding X at 2; index becomes 2.
                int index = curList.getCurrentIndex();
                if(index == -1 || !AudioItem.areSame(curList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if(current != null) {
                        index = list.indexOf(current);
                        if(index == -1) {
                            index = list.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 (nothing playing or not found) leaves the new list's current
                // index as it was.
                if(list.isValidIndex(index)) {
                    list.setCurrentIndex(index);
                }
            }
            // The new list takes over the service's playback state before it replaces the
            // service's list.
            list.playerState = audioService.getState();
        }
        audioService.setPlaylist(list);
        audioService.retryCount = 0;
    }

    /**
     * Hook from the base activity: a background of -1 leaves the bar colour unchanged, while the
     * button colour always goes through applyColors(int), where -1 means use the theme.
     */
    @Override
    protected final void applyColors(int background, int buttons) {
        if(background != -1) {
            controlsBackground = background;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(controlsBackground);
            }
        }
        applyColors(buttons);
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
        return getString(R.string.Audio604214_activity_title);
    }

    /**
     * Shared by all instances of the activity; shouldShowAds asks it each time.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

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

    private static boolean enabled = true;

    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Only the write-settings return is handled here. Permission is checked again rather than read
     * from resultCode: if now granted and a request is pending, the flow moves on to the storage
     * permission step; otherwise the request is dropped. super runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case RINGTONE_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if(pendingType != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v == null) return;

        int viewId = v.getId();

        // Play hands our playlist to the service and plays its current index, or 0 without a
        // playlist, with player type 0.
        if(viewId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio604214.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getString(R.string.Audio604214_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604214");
            }
        } else if(viewId == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(viewId == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio604214.this, audioService.getClass());
                startService(intent);
            }
        } else if(viewId == R.id.prev) {
            // When the service is on another playlist, previous and next only move this list's
            // current index and redraw the rows; nothing plays.
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if(viewId == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if(playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if(viewId == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off, so a click always lands on one of
            // the two modes.
            Playlist.ShuffleMode mode = shuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
            Playlist.RepeatMode mode = repeatMode();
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the adapter position; RecyclerView.NO_POSITION (-1) means the menu was
        // not built for a row and goes to super.
        final int position = item.getItemId();
        Intent intent;
        if(position == RecyclerView.NO_POSITION) return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch(groupId) {
            // Each set-as-sound entry first needs write-settings permission, via
            // setCameraRingtone, and then storage permission, via checkStoragePermission.
            case CONTEXT_MENU_RINGTONE:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        setCameraRingtone(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }

                break;
            case CONTEXT_MENU_SOUND:
                if(notificationEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        setCameraRingtone(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }

                break;
            case CONTEXT_MENU_ALARM:
                if(alarmEnabled) {
                    if(canWriteSettings()) {
                        checkStoragePermission(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        setCameraRingtone(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }

                break;
            case CONTEXT_MENU_SHARE:
                intent = null;
                if(shareEnabled) {
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            String description = describe(audioItem);
                            // Falls back to the label for currentTrack when describe produced
                            // empty text.
                            if(description.length() == 0) {
                                description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } else {
                        Toast.makeText(
                                this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    if(intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // lookup.
            case CONTEXTMENU_GROUP_HEADING:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;
            // Only cacheable tracks that are not live streams can be downloaded and played. A PLAY
            // intent for AudioService is built with the index, player type, playlist id, manager
            // action prefix, optional title and a PendingIntent that reloads the playlist file.
            // That intent is then wrapped as the download's autoplay PendingIntent.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent takes a fresh request code from RequestCodes.next(),
                        // so the system does not treat a new request as an earlier one with an
                        // equal intent and hand back the old PendingIntent.
                        int requestCode = RequestCodes.next();
                        intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if(playlist != null) {
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604214_PlaylistManager.getActionPrefix());
                        String title = audioItem.title;
                        if(title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio604214_PlaylistManager.createLoadIntent(this, QUEUE_ALL_FILENAME);
                        int loadRequestCode = RequestCodes.next();
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent autoPlay = PendingIntent.getService(this, requestCode, intent, 0);
                        if(autoPlay != null) {
                            // A bound cache service downloads directly; otherwise the same request
                            // goes to the service as a DOWNLOAD intent carrying the URI and the
                            // autoplay PendingIntent.
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlay);
                            } else {
                                String action = "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD";
                                intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoPlay);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio604214_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604214");
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }

                break;
            case CONTEXT_MENU_DOWNLOAD:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            String action = "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD";
                            intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            // Cancelling needs a bound cache service; without one the entry does nothing.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if(playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_RESUME:
                playTrack(position);
                eventName();
                getString(R.string.Audio604214_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604214");
                break;
            // Pause and stop act only on the row the service is playing: the service must hold
            // this playlist and the position must be its current index.
            case CONTEXT_MENU_PAUSE:
                if(audioService != null && playlist != null) {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    boolean editable = same && playlist.isCurrentIndex(position);

                    if (same && editable) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, Audio604214.this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            case CONTEXT_MENU_STOP:
                if(audioService != null && playlist != null) {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    boolean editable = same && playlist.isCurrentIndex(position);

                    if (same && editable) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, Audio604214.this, audioService.getClass());
                        startService(intent);
                    }
                }

                break;
            // Start-over resets the track's saved progress in the cache service; if the track is
            // the one playing, the service also seeks to 0. Rows redraw only when something
            // changed.
            case CONTEXT_MENU_START_OVER:
                if(audioService != null && playlist != null) {
                    boolean same = playlist.matches(audioService.getPlaylist());
                    boolean editable = same && playlist.isCurrentIndex(position);
                    boolean updated = false;

                    if(same && editable) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            String filename = playlist.getUri(position);
                            audioCacheService.setProgress2(filename, 0);
                        }
                        updated = true;

                    } else {
                        if(audioCacheService != null) {
                            String filename = playlist.getUri(position);
                            audioCacheService.setProgress2(filename, 0);
                            updated = true;
                        }
                    }

                    if(updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }

                break;
            case CONTEXT_MENU_DELETE:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            String action = "net.mivorio.dev528355.app520497.AudioCache.action.DELETE";
                            intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int note) {
        if(note < 0) return;
        playTrack(note);
        eventName();
        getString(R.string.Audio604214_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604214");
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist list = playlist;
        if(list == null || !list.isValidIndex(position)) {
            return;
        }

        final AudioItem item = list.getItem(position);

        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXTMENU_GROUP_HEADING, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if(ringtoneEnabled && hasTelephony()) {
            menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled) {
            menu.add(CONTEXT_MENU_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The track index comes from pendingTrackIndex, stored before the prompt. A denial simply
     * drops the request, and the pending fields are cleared after any request code, including
     * those passed on to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_SOUND);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RINGTONE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Inflates the controls stub and wires the buttons, sets up the list, restores saved state,
     * and reads the autoplay extra only on a fresh start. It then gets the playlist from one of
     * three places: the manager if a load is running, a file load if the list is expandable, or
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604214_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated controls layout receives MUSIC_LAYOUT_ID in place of the stub's id.
            controlsStub.setInflatedId(MUSIC_LAYOUT_ID);
            if(controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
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

        boolean shouldRefresh = false;

        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup cut short by recreation makes onCreate pass a file age of 0 below.
            if(trackInfoItem != null) shouldRefresh = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            trackTitle = savedInstanceState.getString("StatusText");
            if(trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated activity skips the extra, so rotating the screen does not restart the
        // autoplay track.
        if(intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // While the manager is still loading, its current playlist is shown instead of starting a
        // second load; the refresh spinner is restored if it is expanding.
        if(Audio604214_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604214_track_types, R.array.Audio604214_track_files);
                needRefresh = playlistExpandable;
            }
            playlist = Audio604214_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                refreshList();
            }
            if(Audio604214_PlaylistManager.isExpanding(this)) {
                expandRefresh();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604214_track_types, R.array.Audio604214_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                long allowedAge = 0;
                // 1000*60*60*24*1 = 86,400,000 ms, one day; 0 is passed when the info dialog is up
                // or a lookup was pending.
                if(!showingTrackInfo && !shouldRefresh) allowedAge = 1000 * 60 * 60 * 24 * 1;
                loadPlaylist(allowedAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio604214/playlist_121";
                // Builds the list from the four parallel resource arrays: files, titles,
                // descriptions and track types.
                Playlist.PlaylistExpander resources = builder.fromResources(this, R.array.Audio604214_track_files, R.array.Audio604214_track_titles, R.array.Audio604214_track_descriptions, R.array.Audio604214_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = shuffleMode();
                resources.repeatMode = repeatMode();
                resources.name = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            rotation = display.getRotation();
        }

        // -1 derives the control colours from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, which is why the
     * progress dialog is removed after every lookup. onPrepareDialog refills them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;
            case DIALOG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running task with interruption, forgets the item, and
                // removes the dialog so the next request builds a new one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
        TextView textView;
        View heading;
        View line;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // A dialog shown without showingTrackInfo set, or before its view was inflated, is
                // left as it is.
                if(!showingTrackInfo || trackInfoView == null) break;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(textView != null) {
                    String title;
                    if(trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    textView.setText(title);
                }

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if(line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if(textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted Runnable so it runs after
                        // the description text has been laid out.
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
                    if(heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if(line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if(textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Runs each time the progress dialog is shown, so every request starts a new lookup. A
            // missing item posts the dialog's removal and a failure toast, because the dialog is
            // still being prepared here.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = trackInfoItem;
                if(item == null) {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                showToast(getString(R.string.audio_context_track_info_failed));
                            }
                        });
                    }
                    return;
                }

                // Live streams get a StreamInfoTask unless hasChanged reports the URI as equal to
                // lastBadHtml; in that case the dialog opens at once with empty info.
                if(item.type.isLiveStream()) {
                    if(hasChanged(item.uri)) {
                        trackInfoItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio604214ResultHandler(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                    return;
                }

                trackInfoItem = item;
                TrackInfoListener infoListener = new Audio604214TrackInfoHandler(this, item);
                // Assets are opened as file descriptors under the playlist folder when it is
                // non-empty. Example: folder "music" and URI "a.mp3" open "music/a.mp3". An
                // IOException clears the lookup and posts the failure toast.
                if(item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String src = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if((folder != null) && (!"".equals(folder))) {
                            src = folder + "/" + src;
                        }
                        assetInfoTask.execute(getAssets().openFd(src));
                    } catch(IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showToast(getString(R.string.audio_context_track_info_failed));
                                }
                            });
                        }

                    }
                } else {
                    // Any other track is looked up remotely by its URI.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(item.uri);
                }
                break;
            }
        }
    }

    /**
     * Keeps the share action on the bar or removes it, and keeps the refresh action only when
     * needRefresh is set. Now that refreshItem exists, a spinner requested earlier is expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if(refreshAnimating) {
                expandRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Cancels the lookup so its callback cannot post to this activity after it is gone, and stops
     * the blink timer.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent;
        switch(item.getItemId()) {
            // Saves the scroll position before expanding, so refreshList can scroll back once the
            // expanded list arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                handled = true;

                eventName();
                getString(R.string.Audio604214_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604214");
                break;

            // Shares the service's current title, unless it is the no_track placeholder, plus its
            // URL. Without a current track it describes this playlist's current item, and with
            // neither it uses the label for currentTrack.
            case R.id.share:
                String description = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null) && (audioItem.hasUrl())) {
                        if(description.length() > 0) {
                            description += " ";
                        }
                        description += audioItem.uri;
                    }
                } else {
                    Playlist playlist = this.playlist;
                    if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        description = describe(playlist.getCurrentItem());
                    }
                }

                if(description.length() == 0) {
                    description = getString(R.string.listening_to, TrackLabels.getLabel(this, currentTrack));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;

            case R.id.stop:
                if(audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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

            // Always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                handled = true;

                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes; any repeat
     * mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                int id = shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                int id = R.id.repeat_mode_off;
                switch(repeatMode()) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                item = subMenu.findItem(id);
                if(item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the scroll row, player state and current index every time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set just before a configuration-change recreation and cleared again in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists are refreshed here. A manager status of EXPANDED expands again,
     * SAVED reloads the file with a one-day age limit, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(!playlistExpandable) return;
        AdManager.refresh();

        PlaylistStatus status = Audio604214_PlaylistManager.readStatus(this);
        if(status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else if(status == PlaylistStatus.SAVED) {
            loadPlaylist(1000 * 60 * 60 * 24 * 1);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Keys must match those read in onCreate. The info dialog's scroll offset is read live from
     * its ScrollView, so a rotation keeps the reader's place.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if(trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", trackTitle);
    }

    /**
     * Binds AudioService once per start with the START action and player type 0, then binds the
     * cache service and registers the three receivers with LocalBroadcastManager, so they hear
     * only broadcasts sent within the app.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound) {
            if(!bindRequested) {
                bindRequested = true;
                String action = "net.mivorio.dev528355.app520497.audio.action.START";
                Intent intent = new Intent(action, null, this, AudioService.class);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // cacheBound is set as soon as bindService is called, so onStop unbinds even when the
        // connection has not been reported yet.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        updateControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving. It then cancels the cache
     * sync, unbinds both services, unregisters the receivers, and drops the cached views that
     * onStart and updateControls look up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(playlistExpandable && !Audio604214_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        if(syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(bindRequested || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if(audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Also clears refreshAnimating, so a spinner request is not carried into the next start.
        collapseRefresh();
    }

    /**
     * A null URI reports false; any other URI reports true unless it equals lastBadHtml.
     */
    private boolean hasChanged(String currentHtml) {
        return currentHtml != null && !currentHtml.equals(lastBadHtml);
    }

    /**
     * Creates the adapter the first time, with this activity as its context-menu and click
     * listener, and later only swaps the playlist. It then restores the saved scroll and applies
     * the same autoplay rule as the service connection.
     */
    private void refreshList() {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604214));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListScroll();

        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean same = playlist.matches(audioService.getPlaylist());
                if(audioService.isIdle() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no autoplay track and no refresh pending, it returns before clearing
                // refreshPending.
                if(!refreshPending) return;

                boolean same = playlist.matches(audioService.getPlaylist());
                if(audioService.isIdle() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Stores the first fully visible row in the activity's default preferences, with 0 when none
     * is fully visible. With a playlist it also stores the player state name and the current
     * index.
     */
    private void saveListState() {
        if(layoutManager == null) return;

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(position == RecyclerView.NO_POSITION) position = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", position);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's broadcasts: a loaded or expanded list replaces the shown one, a
     * missing file triggers expansion from the resource arrays, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the list shown until now; a service holding no list also counts.
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist list = Audio604214_PlaylistManager.getCurrentPlaylist();
                if(list != null) {
                    // The new list takes the effective modes, so a loaded file does not override
                    // the user's saved shuffle and repeat choices.
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateQueue(playlist);
                    refreshList();
                    updateControlsIcons();
                    // The loaded list is written straight back to file.
                    savePlaylistFile();
                    if(same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateControls();
                    // If service is paused while playing this playlist, resume animation
                    if(audioService != null &&
                            isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null) blinkTimer.start();
                    }
                }
            } else if("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays; the later
                // PLAYLIST_EXPANDED broadcast lands back here.
                expandPlaylist();
            } else if("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handover as a load, but without saving, since expandPlaylist asks the
                // manager to save after expanding; the spinner collapses either way.
                boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = repeatMode();
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                Playlist list = Audio604214_PlaylistManager.getCurrentPlaylist();
                if(list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateQueue(playlist);
                    refreshList();
                    updateControlsIcons();
                    if(same) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                collapseRefresh();
            } else if("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.Audio604214.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if(errorStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING changes anything.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch(status) {
                        case ERROR_EXPANDING:
                            collapseRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is playing this playlist, so another screen's
     * playback cannot move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) return;

            if("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

                // Playing refreshes the whole bar and stops the blink; Paused shows play and
                // starts the blink; Preparing shows the service's title and resets the position;
                // Stopped resets position and buttons and blanks any real title. The rows redraw
                // after every state change.
                switch(AudioService.PlaybackState.valueOf(status)) {
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null) blinkTimer.start();
                        break;

                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if(trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // The seek position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. If the service has stopped while a
                // real title is shown, the text is replaced by an empty string, which blanks the
                // title as the Stopped state does.
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if(message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else if(audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if(trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                        message = "";
                    }
                }

                setTrackTitle(message);
            } else if("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves the title
                // unchanged.
                final String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Untyped AsyncTask that walks the shown playlist off the UI thread, syncs each track's cache
     * record with disk and with the player, and reports whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604214 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns false when there is no playlist or no bound cache service, so onPostExecute
            // redraws nothing.
            Playlist currentPlaylist = owner.playlist;
            if(currentPlaylist == null || owner.audioCacheService == null) {
                if(owner.playlist != null) {
                    AudioCacheService cacheService = owner.audioCacheService;
                }
                return false;
            }

            boolean isChanged = false;

            // The cache settings are read once for the whole pass.
            boolean cacheEnabled = CacheSettings.isEnabled();
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            AudioService player = owner.audioService;
            if(player != null) {
                // When the service plays another playlist, AudioItem.empty() stands in for its
                // current item.
                boolean same = currentPlaylist.matches(player.getPlaylist());
                AudioItem currentItem = same ? player.getCurrentItem() : AudioItem.empty();

                int tracks = currentPlaylist.size();
                for(int i = 0; i < tracks; ++i) {
                    if(isCancelled()) break;

                    AudioItem item = currentPlaylist.getItem(i);
                    if(item == null) continue;

                    String url = item.uri;
                    boolean isCurrent = item.matches(currentItem);
                    // Only tracks the cache reports as downloaded are checked. A record flagged
                    // downloaded whose file is missing, or any such record while caching is
                    // disabled, is marked not downloaded. A record in the DOWNLOADED state but not
                    // flagged is flagged when its file exists and reset to NONE when it does not.
                    if(owner.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                        if(cacheItem.downloaded) {
                            boolean fileExists = false;
                            if(cacheEnabled) {
                                if(owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(owner.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                    fileExists = true;
                                }
                            }
                            if(!fileExists) {
                                owner.audioCacheService.setDownloaded(url, false);
                                isChanged = true;
                            }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if(cacheEnabled) {
                                if(owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(owner.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                    fileExists = true;
                                }
                            }
                            if(fileExists) {
                                owner.audioCacheService.setDownloaded(url, true);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }
                            isChanged = true;
                        }
                        // With auto-download on, a queued, cacheable, non-live track starts
                        // downloading. A record marked PLAYING or STREAMING for a track the
                        // service is not playing becomes STOPPED.
                        CacheItem.CacheState state = cacheItem.state;
                        if(autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                            if(item.isCacheable() && !item.type.isLiveStream()) {
                                owner.audioCacheService.downloadFile(item.uri);
                            }
                        } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                ((!same) || (!isCurrent))) {
                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                            isChanged = true;
                        }
                    }
                    // The track the service is on gets STREAMING or PLAYING while playing and
                    // PAUSED while paused, whatever its download state.
                    if(same && isCurrent) {
                        if(player.isPlaying()) {
                            if(player.isStreaming()) {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                            }
                            isChanged = true;
                        } else if(player.isPaused()) {
                            owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                            isChanged = true;
                        }
                    }
                }
            } else {
                // Without a player only the disk checks run; playback states are left as they are.
                int tracks = currentPlaylist.size();
                for(int i = 0; i < tracks; ++i) {
                    if(isCancelled()) break;

                    AudioItem item = currentPlaylist.getItem(i);
                    if(item == null) continue;

                    String url = item.uri;
                    if(owner.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(url);

                        if(cacheItem.downloaded) {
                            boolean fileExists = false;
                            if(cacheEnabled) {
                                if(owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(owner.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                    fileExists = true;
                                }
                            }
                            if(!fileExists) {
                                owner.audioCacheService.setDownloaded(url, false);
                                isChanged = true;
                            }
                        } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = false;
                            if(cacheEnabled) {
                                if(owner.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        (new File(owner.audioCacheService.getLocalPath(cacheItem.fileName))).exists()) {
                                    fileExists = true;
                                }
                            }
                            if(fileExists) {
                                owner.audioCacheService.setDownloaded(url, true);
                            } else {
                                owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                            }

                            isChanged = true;
                        }
                    }
                }
            }

            return isChanged;
        }

        /**
         * Runs on the UI thread; the rows redraw only when the pass was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean isChanged = (Boolean) result;
            if(!isCancelled() && isChanged) {
                RecyclerView.Adapter adapter = null;
                if(owner.recyclerView != null) {
                    adapter = owner.recyclerView.getAdapter();
                }
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
