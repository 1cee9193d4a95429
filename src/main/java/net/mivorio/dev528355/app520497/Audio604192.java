/*
 * Shows a fixed audio playlist, drives a bound AudioService through start intents, and offers
 * per-track actions: track info, setting a ringtone, notification or alarm sound, sharing and
 * cache downloads. The playlist is built directly from resource arrays or loaded, saved and
 * expanded by Audio604192_PlaylistManager, which hands it back through a static slot and local
 * broadcasts. Both service connections and three receivers live from onStart to onStop, and
 * service broadcasts update the controls only while the service plays this playlist. A track-info
 * lookup starts when dialog 3 is prepared and ends in handleStreamResult, which shows dialog 2.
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
 * The activity is its own click listener for the control buttons and the adapter's listener for
 * row taps and row context menus, so every user action lands in a method of this class.
 */
public class Audio604192 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Managed dialog ids. Dialog 2 shows the looked-up details, and dialog 3 is the progress
     * dialog whose preparation starts the lookup. Both go through showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstStart = true;
    /**
     * Static, so one policy is shared by every instance of this activity.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

    /**
     * Set true in onStart as soon as the bind is requested, not only once it connects. onStop can
     * then unbind even if the connection never arrived, and onStart won't bind twice.
     */
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Taken from the binder's serviceRef on connect and nulled only in onDestroy. Most actions
     * check it first and do nothing, or only update local state, while it is null.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * A fresh sync task starts every time the cache service connects, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Passed to TrackLabels.getLabel when the share text would otherwise be empty.
     */
    int currentTrackIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The inflated body of dialog 2. It is kept so onPrepareDialog can fill its rows and
     * onSaveInstanceState can read its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset for the dialog's scroll view, applied after layout in onPrepareDialog. A new
     * result resets it to 0, and a save while the dialog is showing refreshes it from the live
     * view.
     */
    int trackInfoScrollY;
    /**
     * The texts shown in dialog 2. fillTrackInfo or updateDisplay fill them, and they are saved
     * and restored under the TrackInfo* keys, so the dialog can be redrawn after recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String infoYear;
    /**
     * Read by updateDisplay. infoComment becomes the shoutcast text, and infoUrl selects the
     * playlist item whose description is shown.
     */
    String infoComment;
    String infoUrl;
    /**
     * The item being looked up. It is non-null from the context-menu choice until the lookup
     * finishes or is cancelled, and it is saved so a lookup in progress is known after recreation.
     */
    AudioItem infoItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Saved and restored under LastBad7Html, and compared with a live stream's URI by isNewTrack.
     * Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String streamMessage;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. Only then is
     * the playlist loaded, saved at stop and refreshed through Audio604192_PlaylistManager.
     */
    private boolean expandable;
    /**
     * When true, refreshList and onServiceConnected play track 0; each clears it once handled.
     * onCreate starts it as false.
     */
    private boolean pendingExpand;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private boolean refreshing;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and
     * saved as NeedRefreshAction.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 should display content. The dialog's OK and cancel handlers clear it,
     * onPrepareDialog fills the view only while it is set, and it is saved as ShowingTrackInfo.
     */
    boolean trackInfoShown;
    /**
     * The playlist the list shows. It can be replaced by the service's own instance on connect, or
     * by the manager's last playlist after a load or expand, so other references to an older
     * instance may go stale.
     */
    private Playlist currentPlaylist;
    private PendingTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 in pendingType or pendingTrack means no ringtone request is waiting for a permission.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value until applyColors replaces them. activeColor
     * tints the transport controls and labels, and inactiveColor tints shuffle and repeat when
     * they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Background of the music-controls bar. It changes only when applyColors gets a background
     * other than -1.
     */
    private int backgroundColor;
    /**
     * The text last given to setTrackTitle, kept even when the view is missing and saved as
     * StatusText. Comparisons with the no-track string decide whether now-playing or stop events
     * may overwrite it.
     */
    private String statusText;
    /**
     * serviceBound becomes true in onServiceConnected. bindRequested becomes true once bindService
     * is called, so onStop unbinds even if the connection never came and a second bind isn't
     * issued meanwhile.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Menu switches, all starting true. The first four decide which context-menu entries appear
     * and which chosen entries act; showShareAction keeps or removes the share item in the options
     * menu.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Blink phase: the next tick shows the time label when true and hides it when false, then
     * flips.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity, so posts run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int initialRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra. It is played once both the list
     * and the service are ready, and -1 means no autoplay is wanted.
     */
    private int autoPlayTrack = -1;

    /**
     * If the menu item doesn't exist yet, the flag records the request. onCreateOptionsMenu then
     * starts the animation once the refresh item is found. The flag is saved as
     * StartProgressWhenActionReady.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshing = false;
        } else {
            refreshing = true;
        }
    }

    /**
     * The flag is cleared in both cases, so a later menu creation won't restart an animation that
     * has already finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    /**
     * The seek bar is looked up on each call because onStop clears the field. The controls are
     * enabled only while the service is playing this playlist; otherwise they reset to "no track".
     */
    private void updatePlaybackControls() {
        // Called from onStart, onServiceConnected, playTrack and broadcasts, so it must cope with
        // a missing service; that case takes the reset branch and shows "no track".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same unit the service reports. For example, a duration of 180000 and a
                    // position of 60000 leaves the thumb one third along.
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the title only when none is shown or it reads
                    // "no track". Error text set by broadcasts stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int length = audioService.getDuration();
                    // A duration of -1 means it is not known yet and shows as 0:00, matching the
                    // position fallback above.
                    setTotalTimeText(length != -1 ? TimeFormatter.format(length) : "0:00");
                    if (audioService.isPlaying()) {
                        // Start updating the progress bar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the player, and only while the service plays this playlist.
                // Otherwise only the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // ignore
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // ignore
                    }
                });
                // Play and pause follow the service's state only on this branch; the reset branch
                // always shows play.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // recyclerView is set in onCreate before any caller here runs, so it is used
                // without a null check.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Does nothing until the time view has been looked up. Once it has, the timer stops and the
     * label is made visible, so it is never left hidden mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Used when a Stopped broadcast arrives. Only the position and current time are reset; the
     * total-time label keeps its text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Both modes are read through their fallback chains, so the indicators reflect a stored
     * preference before the playlist's or the service's own mode.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * The same listener serves both buttons. Callers switch on the button index and treat anything
     * but BUTTON_POSITIVE as a decline.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The cancel listener covers dismissal by back press or an outside tap, which calls
        // neither button.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Before API 23 there is no runtime check for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Example: title "Song", no album, year "1999", artist "Band" gives "Song (1999, Band)". A
     * sharable item gets " " plus its URI. Without a title only the URI is used, and a null item
     * gives empty text.
     */
    private String buildListeningText(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                trackInfo = title;
                // Only non-empty parts are joined, comma-separated, in the fixed order album,
                // year, artist. For example, album "LP" and artist "Band" with no year gives "Song
                // (LP, Band)".
                if (showAlbum || showYear || showArtist) {
                    trackInfo += " (";
                    if (showAlbum) {
                        trackInfo = trackInfo + album;
                        if (showYear) {
                            trackInfo = trackInfo + ", " + year;
                        }
                        if (showArtist) {
                            trackInfo = trackInfo + ", " + artist;
                        }
                    } else {
                        if (showYear) {
                            trackInfo = trackInfo + year;
                            if (showArtist) {
                                trackInfo = trackInfo + ", " + artist;
                            }
                        } else {
                            if (showArtist) {
                                trackInfo = trackInfo + artist;
                            }
                        }
                    }
                    trackInfo += ")";
                }
                // A sharable item's URI is added even after a title. For example, title "Song",
                // artist "Band" and uri U gives "Song (Band) U".
                if (item.hasUrl()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // Without a title, the URI alone is used when it is non-empty; otherwise trackInfo
                // stays empty.
                String streamUri = item.uri;
                if (streamUri != null && streamUri.length() > 0) {
                    trackInfo = item.uri;
                }
            }
        }
        // Every path, including a null item, ends by formatting trackInfo into the listening_to
        // string.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * -1 means no colour was supplied, so the current background stays. Opaque white (0xFFFFFFFF
     * as an int) cannot be set this way.
     */
    @Override
    protected final void applyColors(int background, int foreground) {
        if (background != -1) {
            backgroundColor = background;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }
        // The foreground is always applied, even when the background stays unchanged.
        applyColors(foreground);
    }

    /**
     * -1 derives the active colour from the toolbar theme. If that theme attribute is missing,
     * activeColor keeps its field value. The inactive colour is the theme's secondary text colour,
     * and falls back to the active one.
     */
    private void applyColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        // Each view is looked up by id and skipped if missing, so layouts that lack some controls
        // still get the rest tinted.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive colour here. updateShuffleIndicator and
        // updateRepeatIndicator later choose the tint for the actual mode.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * The type and track are stored before the dialog opens so onActivityResult can resume after
     * the system settings screen. Declining or cancelling clears them, and -1 means nothing is
     * pending.
     */
    private void requestWriteSettings(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                switch (index) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings screen for this app directly,
                        // not the full list of apps.
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        // Code 50 ties the return from the settings screen to onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    // The negative button, any other button and a cancel all drop the pending
                    // request alike.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * The sound type 1-3 doubles as the permission request code, so onRequestPermissionsResult can
     * map the code back. pendingTrack carries the track index across the asynchronous request.
     */
    private void requestStorageAndSet(final int type, final int track) {
        pendingType = type;
        pendingTrack = track;
        // Storage permission is checked on every call. The write-settings permission is handled
        // before this by the callers and onActivityResult.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the explanation dialog comes first, and only
            // OK leads on to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        switch (index) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType still holds the request type, so the request code is
                                // 1, 2 or 3, the same as in the direct branch below.
                                ActivityCompat.requestPermissions(Audio604192.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
            } else {
                // Without a rationale, the system prompt appears at once. Its answer arrives in
                // onRequestPermissionsResult with the type as the request code, and pendingTrack
                // still holds the track.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Request codes 1-3 map to ringtone, notification and alarm sound types
            switch (type) {
                case 1:
                    setAsSound(track, 1);
                    break;
                case 2:
                    setAsSound(track, 2);
                    break;
                case 3:
                    // Request type 3 maps to sound type 4. setAsSound and getSoundTypeName take 1,
                    // 2 or 4, never 3.
                    setAsSound(track, 4);
                    break;
                default:
                    break;
            }
            // With the permission already granted, the work is done here, so nothing is left
            // pending.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * statusText is stored even when the view can't be found, so later comparisons and the saved
     * state use the intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Codes 1-3 come from requestStorageAndSet. The pending request is cleared whatever the
     * outcome, so a later grant can't act on an old track.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults, as after an interrupted request, counts as not granted
                // and sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 maps to sound type 4, matching requestStorageAndSet.
                    setAsSound(pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Accepts only the sound types 1, 2 and 4. Passing a request code such as 3 throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int textId;
        switch (type) {
            case 1:
                textId = R.string.ringtone;
                break;
            case 2:
                textId = R.string.notification_sound;
                break;
            case 4:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(textId);
    }

    /**
     * 50 is the code used by requestWriteSettings. The result code is ignored and the permission
     * is checked again, then the storage-permission step continues with the saved type and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set. A request cleared meanwhile makes the return a
                // no-op apart from the superclass call.
                if (pendingType != -1 && pendingTrack != -1) {
                    // This continues into the storage check, so a write-settings grant can still
                    // end in a storage permission prompt before anything is set.
                    requestStorageAndSet(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Without a TelephonyManager the device is assumed to be a phone. PHONE_TYPE_NONE blocks
     * ringtone setting.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            int phoneType = telephony.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Checks run in order: external storage, playlist, valid item, not a live stream, then phone
     * capability for ringtones. The actual work goes to SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem selectedItem = null;
                // An out-of-range index leaves selectedItem null and leads to the "could not get
                // selected item" toast instead of an exception.
                if (currentPlaylist.isValidIndex(trackIndex)) {
                    selectedItem = currentPlaylist.getItem(trackIndex);
                }
                if (selectedItem != null) {
                    // Live streams are refused with a message naming the sound type.
                    // getSoundTypeName accepts only 1, 2 and 4, which are the values the callers
                    // pass.
                    if (selectedItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead on any device.
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, the playlist's folder and the type.
                            // Its outcome comes back as the RINGTONE_SET or ERROR broadcast that
                            // onStart registers for.
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                                    currentPlaylist.folder);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A read-only mount reports a different state, so it counts as unavailable too.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The view is cached after the first successful lookup. While it can't be found, the text is
     * dropped without error.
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
     * The index is set on the activity's playlist before the service receives it. startPosition 0
     * with resume off makes the track start from the beginning. startService comes before
     * bindService, so the service keeps running after the activity unbinds.
     */
    private void playTrack(int position) {
        AudioItem trackItem = null;
        if (currentPlaylist != null) {
            // The selection moves even when no service is bound yet, so the list highlights the
            // chosen row either way.
            currentPlaylist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The item is read through the adapter, so it reflects the playlist the list is
            // currently showing.
            trackItem = (AudioItem) adapter.getItem(position);
        }
        // Without an item or a service, nothing is started and only the selection has changed.
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // The service reads the index from TRACK_INDEX against the playlist it was just given,
            // so setPlaylist must come before this intent.
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulled so setTrackTitle looks the view up again.
            trackTitleView = null;
            // Once bound, the controls are refreshed right away. Otherwise onServiceConnected
            // refreshes them after the bind completes.
            if (!serviceBound) {
                bindRequested = true;
                // The same play intent serves for binding. When the connection arrives,
                // onServiceConnected refreshes the controls.
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queuing toasts.
     */
    private void showToast(String message) {
        // A null or empty message shows nothing, and the toast is created lazily on first use.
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
     * The pause button shows only while playing this activity's playlist. In every other case the
     * play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Exactly one of the two buttons is visible at a time, so they can share a spot in the
            // layout.
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null URI is never new. Otherwise the URI is new when it differs from streamMessage.
     */
    private boolean isNewTrack(String streamUri) {
        // For example, with streamMessage "A", the URI "A" gives false, so that stream is not
        // queried again, while "B" gives true.
        return streamUri != null && !streamUri.equals(streamMessage);
    }

    /**
     * False when no cache service is bound or the name is empty.
     */
    private boolean localFileExists(String localFile) {
        // The stored name is turned into a full path by the cache service before the
        // file-existence check.
        return cacheService != null && localFile != null && localFile.length() > 0
                && new File(cacheService.getLocalPath(localFile)).exists();
    }

    /**
     * LoadResult.none() counts as no result. Artist, album and year are always blanked, so the
     * dialog hides those rows. A nonzero status shows as online.
     */
    private void fillTrackInfo(AudioItem trackItem, LoadResult result) {
        // The comparison is by identity: only the shared empty instance counts as no result, so
        // any other result object is read for its fields.
        if (result != null && result != LoadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            // The stream's song title follows the track title after a blank line, e.g. "Radio",
            // newline, newline, "Song".
            infoTitle = result.getSongTitle().length() > 0
                    ? trackItem.title + newLine + newLine + result.getSongTitle() : trackItem.title;
            // The shoutcast text is five lines: online status, current and unique listeners, peak
            // listeners, maximum listeners and bitrate.
            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                    + newLine + getString(R.string.metadata_peak_listeners, result.peakListeners)
                    + newLine + getString(R.string.metadata_max_listeners, result.maxListeners)
                    + newLine + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            infoTitle = trackItem.title;
            trackInfoShoutcast = "";
        }
        infoArtist = "";
        infoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, never from the stream.
        trackInfoDescription = trackItem.description;
    }

    /**
     * Task callbacks may arrive off the main thread, so the dialog work is posted to handler.
     * infoTask and infoItem are cleared first, so a save in between won't restore a finished
     * request.
     */
    /** Forgets the running track info lookup and the item it was for. */
    static void stopPlayback(Audio604192 activity) {
        // Only the references are dropped; the task itself is not cancelled here.
        activity.infoTask = null;
        activity.infoItem = null;
    }

    /** Puts the looked-up fields in the dialog's rows (year blank as in fillTrackInfo) and scrolls it to the top. */
    static void updateDisplay(Audio604192 activity) {
        // The item is found by infoUrl within the current playlist. Without a playlist, the
        // description is left blank.
        Playlist playlist = activity.currentPlaylist;
        AudioItem item = playlist == null ? null : playlist.getItem(playlist.indexOfUri(activity.infoUrl));
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = activity.infoComment;
        activity.trackInfoDescription = item != null ? item.description : "";
        activity.trackInfoScrollY = 0;
    }

    static void resetTrackState(Audio604192 activity) {
        // Lets static helpers refresh the playback controls through the private method.
        activity.updatePlaybackControls();
    }

    /**
     * Every lookup path ends here: task callbacks with a real result, and onPrepareDialog with
     * LoadResult.empty() for a repeated stream or an asset that couldn't be opened.
     */
    void handleStreamResult(final AudioItem trackItem, final LoadResult result) {
        // No longer working on this item
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the next request builds a new progress dialog
                    // and runs onPrepareDialog again, which starts the lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The fields are filled before showDialog, so onPrepareDialog of dialog 2
                    // reads the new values.
                    fillTrackInfo(trackItem, result);
                    trackInfoScrollY = 0;
                    // onPrepareDialog leaves the view unfilled unless trackInfoShown is true, so
                    // this must be set before the dialog is shown.
                    trackInfoShown = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrack(trackItem.uri);
                }
            });
        }
    }

    /**
     * Asks the manager service to load the saved playlist file with the given maximum age. The
     * outcome arrives as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.LOAD", null,
                this, Audio604192_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604192_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A named preferences file, separate from getPreferences. Shuffle and repeat modes are stored
     * here, while the list position goes to the per-activity file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, so the result is null only when getPrefs returns
     * null. An unknown stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode readShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String pref = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(pref);
        }
        return result;
    }

    /**
     * The playlist travels through the manager's static slot. The intent names only the file.
     */
    private void saveCurrentPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.SAVE",
                null, this, Audio604192_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604192_playlist.json");
        // The slot is filled before startService, so the playlist is already there when the
        // manager handles the SAVE intent.
        Audio604192_PlaylistManager.setLastPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Scrolls to the index that saveListPosition stored, or to row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * -1 means no row is fully visible and is stored as 0. commit writes synchronously, so the
     * values are on disk before the activity pauses.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Lower-casing gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Fallback order: stored preference, then the activity's playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = readRepeatPref();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    // Don't repeat by default.
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    /**
     * Builds a base playlist with the current modes and hands it over through the manager's static
     * slot, because the intent carries only resource ids and the file name. The application
     * context keeps the request independent of this activity.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604192_PlaylistManager.class);
        // It uses the same id as the playlist onCreate builds directly, so both paths describe the
        // same list.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604192/playlist_99";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Audio604192_PlaylistManager.setLastPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604192_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604192_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604192_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604192_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604192_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Called last. If the menu isn't built yet, the request waits in refreshing until
        // onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Equivalence is decided by matches, not by object identity.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null && currentPlaylist.matches(audioService.getPlaylist());
    }

    /**
     * The adapter is created once and later only given the new playlist. Autoplay runs only when
     * the service is stopped, or paused on another playlist, so it never cuts off playback of this
     * list.
     */
    private void refreshList() {
        // Returns early if the list view isn't set up yet, so receivers can call this at any time.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as both its context-menu listener and its item-click
            // listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
                    R.layout.audio_list_row_audio604192));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // The saved scroll position is restored on every refresh, including after a reload or an
        // expand.
        restoreListPosition();
        if (currentPlaylist != null && audioService != null) {
            // For example, AutoPlayTrack 3 with the service stopped plays track 3. If the service
            // is playing, or is paused on this same list, nothing starts.
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay request is consumed even when nothing was started, so it fires at
                // most once per launch intent.
                autoPlayTrack = -1;
            } else {
                if (pendingExpand) {
                    boolean playingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing pending, so the method returns before the clearing step below, which
                    // then only matters after a pending expand.
                    return;
                }
            }
            pendingExpand = false;
        }
    }

    /**
     * Fallback order: stored preference, then the activity's playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShufflePref();
        if (shuffleMode == null) {
            if (currentPlaylist != null) {
                shuffleMode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Play in order by default.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * As with shuffle: it defaults to OFF when nothing is stored and is null only without
     * preferences.
     */
    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String pref = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(pref);
        }
        return result;
    }

    // Hands the loaded playlist to the audio service, keeping the track that is playing selected.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                // When the service's playlist isEqualTo ours, realigning the index is skipped and
                // only the player state is copied.
                if (!oldPlaylist.isEqualTo(currentPlaylist)) {
                    // A service holding some unrelated playlist keeps it untouched, because the
                    // method returns before setPlaylist.
                    if (!oldPlaylist.matches(playlist)) {
                        return;
                    }
                    int playingIndex = oldPlaylist.getCurrentIndex();
                    // The stored index can be stale, for example after the list was reloaded or
                    // reshuffled. The item the service is actually playing decides, and -1 means
                    // it wasn't found.
                    if (playingIndex == -1
                            || !AudioItem.areSame(oldPlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playingIndex = playlist.indexOf(playingItem);
                            // If the item isn't found in the loaded list directly, its URI is
                            // tried; -1 from both leaves the index unchanged below.
                            if (playingIndex == -1) {
                                playingIndex = playlist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index that wasn't found keeps the loaded playlist's own current index.
                    if (playlist.isValidIndex(playingIndex)) {
                        playlist.setCurrentIndex(playingIndex);
                    }
                }
                // The service's playback state is copied onto the loaded playlist whenever the
                // service had a playlist at all.
                playlist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no playlist, an equal one or a matching one, and the
            // loaded list then replaces it with a fresh retry count.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Once connected, the cache service switches to the shared cache file and merges in this
     * activity's own file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the cache service.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604192_cache.dat");
            // A new sync task runs on each connect, and onStop cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio604192.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * On connect: show the current state, adopt or seed the service's playlist, then run any
     * pending autoplay. autoPlayTrack takes precedence over pendingExpand, and both are cleared
     * once used.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Set the displayed track info.
            updatePlaybackControls();
            // A paused service playing this list starts the time label blinking at once, so the
            // paused state shows straight after binding.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty playlist gets ours, with resume off so it starts from
                // the top.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the service already holds an equivalent playlist, its instance is adopted
                    // here and in the adapter. Both sides then share one current index and shuffle
                    // order.
                    if (currentPlaylist.matches(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                if (autoPlayTrack >= 0) {
                    // This check comes after the adoption above, so an instance just adopted
                    // counts as this playlist.
                    boolean playingPlaylist = currentPlaylist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingExpand = false;
                } else {
                    if (pendingExpand) {
                        // Unlike refreshList, pendingExpand here plays track 0 without checking
                        // whether the service is stopped or paused.
                        playTrack(0);
                        pendingExpand = false;
                    }
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Prev and next go to the service only while it plays this playlist. Otherwise they just move
     * the selection in the local list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands the service this activity's playlist first, even if it
                        // was playing another one.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                                currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getString(R.string.Audio604192_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604192");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (currentPlaylist != null) {
                            currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // The new mode is the opposite of the effective one, so a stored
                        // preference decides which way the toggle goes.
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Each tap cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
                    switch (repeatMode) {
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
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the playlist and the indicator, and is stored so getRepeatMode
     * prefers it from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit stores the new mode right away, so the next getRepeatMode returns it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling happens only when switching to SHUFFLE. When the activity and the service share
     * one instance (see onServiceConnected), it is shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching back to SEQUENTIAL only changes the mode; no call restores the earlier
                // order.
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            // The service's list always gets the new mode. It is shuffled on its own only when it
            // is not isEqualTo ours; after onServiceConnected has adopted the service's instance,
            // the single shuffle above already covers it.
            servicePlaylist.shuffleMode = shuffleMode;
            // Don't shuffle the same playlist twice
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (currentPlaylist == null || !servicePlaylist.isEqualTo(currentPlaylist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each tick toggles the current-time label's visibility, making it blink while paused.
     * stopBlink makes the label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Before the time view has been looked up, a tick does nothing and the phase stays as
            // it was.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while playing. Because it posts through seekBar, it
     * also stops once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, and the label then shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * SHUFFLE only retints and keeps whatever drawable is set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            // ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS share the plain icon and
            // differ only in tint.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604192_activity_title);

        // The music controls are inflated from a stub. NO_ID leaves the inflated root with the id
        // set in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick, and any that are missing from the inflated layout are
        // skipped.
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
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because later code uses recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // gettingTrackInfo only affects the maximum age passed to loadPlaylist below.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // These restore dialog 2's fields and flags, so onPrepareDialog can redraw the dialog
            // after recreation.
            trackInfoShown = savedInstanceState.getBoolean("ShowingTrackInfo");
            streamMessage = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item means a track-info lookup was in progress when the activity was
            // destroyed.
            gettingTrackInfo = infoItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The default of 0 covers saves made while the dialog was hidden, when this key isn't
            // written.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so autoplay doesn't fire again after a
        // rotation.
        if (intent != null && savedInstanceState == null) {
            // -1 means the launching intent asked for no autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingExpand = false;

        // While the manager is busy, no new load is started. expandable is computed only on a
        // fresh start; after recreation it comes from the bundle.
        if (Audio604192_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Audio604192_track_types, R.array.Audio604192_track_files);
                needRefresh = expandable;
            }
            // Whatever the manager last produced is shown now, and the completion broadcast
            // replaces it later.
            currentPlaylist = Audio604192_PlaylistManager.getLastPlaylist();
            if (currentPlaylist != null) {
                refreshList();
            }
            if (Audio604192_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            expandable = Playlist.isExpandable(this, R.array.Audio604192_track_types, R.array.Audio604192_track_files);
            if (expandable) {
                needRefresh = true;
                // 86400000 ms is 24 hours. 0 is passed instead while the track-info dialog is
                // showing or loading.
                long maxAgeMillis = !trackInfoShown && !gettingTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built directly from the resource arrays, without
                // the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604192/playlist_99";
                // fromResources returns the expander to use, so its result replaces the local
                // variable before the modes are set.
                expander = expander.fromResources(this, R.array.Audio604192_track_files, R.array.Audio604192_track_titles,
                        R.array.Audio604192_track_descriptions, R.array.Audio604192_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                currentPlaylist = expander.build();
                refreshList();
            }
        }

        // The volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme. It runs last, after the controls exist.
        applyColors(-1);
    }

    /**
     * The scroll offset is read from the live dialog view, since trackInfoScrollY is not updated
     * while scrolling.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The key is absent when no lookup is pending, so onCreate then reads null and
        // gettingTrackInfo stays false.
        if (infoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", infoItem);
        }
        savedInstanceState.putString("LastBad7Html", streamMessage);
        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShown);
        // The scroll key is written only while dialog 2 is showing and its view exists.
        if (trackInfoShown && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", infoTitle);
        savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
        savedInstanceState.putString("TrackInfoArtist", infoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshing);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", expandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, and refreshList restores it.
        saveListPosition();
        retained = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * bindRequested stops a second bind while the first is still pending. Receivers live only
     * between onStart and onStop, and the null checks prevent double registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Binding alone starts no playback. onServiceConnected takes over when the connection
            // arrives, and later play requests go through startService.
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        if (audioServiceReceiver == null) {
            // The filters are registered with broadcastManager, so only local broadcasts from
            // within the app reach these receivers.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the unbound state until onServiceConnected refreshes the controls.
        updatePlaybackControls();
    }

    /**
     * The playlist is saved unless the manager is already saving or expanding. Unbinding resets
     * both flags so onStart binds again, and views are cleared so they are looked up afresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (expandable) {
            boolean saveAtExit = !Audio604192_PlaylistManager.isSavingOrExpanding(this);
            if (saveAtExit) {
                saveCurrentPlaylist();
            }
        }
        if (cacheSyncTask != null) {
            // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a stopped
            // sync doesn't touch the list.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The unbind also covers a bind that was requested but whose connection never arrived.
        if (bindRequested || serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped, so the next lookups use the current layout; nulling
        // seekBar also stops progressUpdater from rescheduling.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled and forgotten before the activity goes away.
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

    /**
     * Picks up the manager's stored outcome: expanded lists are expanded again, and saved ones are
     * reloaded if at most 24 hours old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604192_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retained stays true until the next onPause.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog, while onPrepareDialog
     * runs before every show. Content is therefore filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the dialog supplies the container. The view is
                // kept in trackInfoView for onPrepareDialog to fill.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        // Both ways of closing clear trackInfoShown, which onPrepareDialog and
                        // onSaveInstanceState check.
                        trackInfoShown = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShown = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and forgets the item,
                // so no result dialog opens later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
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

        // Each section is shown only when its text is non-empty. Its heading and divider are
        // hidden along with it.
        if (id == DIALOG_TRACK_INFO) {
            // When trackInfoShown is false, the view keeps whatever it showed before.
            if (trackInfoShown && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the no-title text instead of a blank line.
                    String title = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }
                // On fillTrackInfo's path, artist, album and year are blank, so those three rows
                // stay hidden and only title, shoutcast and description can show.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoArtist);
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
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(infoAlbum);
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
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is restored after layout by posting. It is only restored
                            // when a description is present.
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
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup. Live streams use StreamInfoTask,
            // assets use AssetInfoTask and anything else uses RemoteInfoTask. Every path ends in
            // handleStreamResult.
            if (infoItem != null) {
                // infoItem is copied to a final local, so the posted runnables and the callbacks
                // keep this item even if the field changes.
                final AudioItem trackItem = infoItem;
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose URI equals streamMessage is not queried again; the dialog
                    // opens at once with an empty result.
                    if (isNewTrack(trackItem.uri)) {
                        infoItem = trackItem;
                        StreamInfoTask.ResultListener callback = new StreamResultListener(this, trackItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[]{trackItem.uri});
                    } else {
                        handleStreamResult(trackItem, LoadResult.empty());
                    }
                } else {
                    infoItem = trackItem;
                    // Asset and remote lookups share one callback, which reports through
                    // TrackInfoListener.
                    TrackInfoListener callback = new Audio604192_TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        try {
                            String asset = trackItem.uri;
                            String audioAssetFolder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // Asset URIs are relative to the playlist's asset folder, if any, e.g.
                            // folder "a" and uri "t.mp3" open "a/t.mp3".
                            if (audioAssetFolder != null && !"".equals(audioAssetFolder)) {
                                asset = audioAssetFolder + "/" + asset;
                            }
                            // openFd throws IOException when the asset can't be opened, which
                            // leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The failure path clears the task and item before posting, and the
                            // posted call then shows dialog 2 with an empty result.
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        handleStreamResult(trackItem, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no item to look up, the progress dialog is removed and an error is shown.
                // Posting keeps this out of the current onPrepareDialog call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio604192.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track position. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if (item != null) {
                // A null item still gets the sound and share entries, but no track-info entry.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with a phone radio, matching the check
            // in setAsSound.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;

        // An item id of -1 carries no track position, so the item goes to the superclass
        // untouched.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (showRingtoneOption) {
                    if (canWriteSettings()) {
                        // When settings may be written, the storage step runs directly; otherwise
                        // the user is first sent to the system settings screen.
                        requestStorageAndSet(1, item.getItemId());
                    } else {
                        requestWriteSettings(1, item.getItemId());
                    }
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(2, item.getItemId());
                    } else {
                        requestWriteSettings(2, item.getItemId());
                    }
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(3, item.getItemId());
                    } else {
                        // Alarm uses request type 3, which requestStorageAndSet maps to sound type
                        // 4.
                        requestWriteSettings(3, item.getItemId());
                    }
                }
                break;
            case 4:
                if (showShareOption) {
                    if (currentPlaylist != null) {
                        String textToShare = "";
                        // The menu item's id is the row index, and it is passed straight to
                        // getItem.
                        AudioItem selectedItem = currentPlaylist.getItem(item.getItemId());
                        if (selectedItem != null) {
                            textToShare = buildListeningText(selectedItem);
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, TrackLabels.getLabel(Audio604192.this, currentTrackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToShare);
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
            case 6:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        // Setting infoItem before showDialog gives onPrepareDialog the item to
                        // look up.
                        infoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download the track and play it when the download is done.
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(item.getItemId());
                    // Only cacheable, non-live items start a download; other items do nothing.
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code. Two PendingIntents for the
                        // same service with equal request codes are treated as the same and would
                        // replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = currentPlaylist;
                        String title = selectedItem.title;
                        Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this,
                                AudioService.class);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", item.getItemId());
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
                        }
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604192_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        // A load intent for the saved playlist file goes along as its own
                        // PendingIntent, with a separate request code from the play request.
                        Intent loadIntent = Audio604192_PlaylistManager.createLoadIntent(this, "Audio604192_playlist.json");
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // The play request is wrapped so the cache service can fire it once the
                        // download completes. Without a bound cache service, the same request goes
                        // through an explicit DOWNLOAD intent.
                        PendingIntent contentIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        if (contentIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri, false, true, contentIntent);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", contentIntent);
                                startService(intent);
                            }
                            eventName();
                            getString(R.string.Audio604192_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604192");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download a cache file in the background
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(item.getItemId());
                    if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            // With the cache service bound, the download starts directly;
                            // otherwise an explicit DOWNLOAD intent with AUTOPLAY false is sent.
                            cacheService.downloadFile(selectedItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a download
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // play
                playTrack(item.getItemId());
                eventName();
                getString(R.string.Audio604192_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604192");
                break;
            case 16:
                if (audioService != null && currentPlaylist != null) {
                    // Pause, stop and reset act only when the chosen row is the current track of
                    // the playlist the service is playing.
                    boolean isPlayingItem = currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(item.getItemId());
                    // Any other row leaves playback alone.
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && currentPlaylist != null) {
                    boolean isPlayingItem = currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(item.getItemId());
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // reset
                if (audioService != null && currentPlaylist != null) {
                    boolean isPlayingItem = currentPlaylist.matches(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(item.getItemId());
                    boolean listNeedsRefresh = false;
                    // Resetting clears both the player position and the stored cache progress. A
                    // track that isn't playing only has its stored progress cleared.
                    if (isPlayingItem) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress2(currentPlaylist.getUri(item.getItemId()), 0);
                        }
                        listNeedsRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress2(currentPlaylist.getUri(item.getItemId()), 0);
                        listNeedsRefresh = true;
                    }
                    if (listNeedsRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(selectedItem.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group returns true, even when a guard skipped the action, so the
        // superclass never sees these items.
        return true;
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
    public final void onItemClick(int index) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (index < 0) {
            return;
        }
        // A tap plays the row at once, whatever the service was doing.
        playTrack(index);
        eventName();
        getString(R.string.Audio604192_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604192");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604192_activity_title);
    }

    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (Audio604192.this.showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is captured here so that startRefreshAnimation can act on it. A refresh
        // requested before the menu existed is started now. Without needRefresh the item is
        // removed and the animation has nothing to attach to.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Check the option for the current shuffle mode
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                // Check the option for the current repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF and any other mode check the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The current scroll position is saved before expanding, so refreshList restores
                // it when the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio604192_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604192");
                handled = true;
                break;
            case R.id.share:
                String textToShare = "";
                // Prefers the service's now-playing text and sharable URI. Without a track it
                // falls back to the list's current item, then to a label.
                if (audioService != null && audioService.hasTrack()) {
                    // The no-track string counts as no title, so it never reaches the shared text.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentTrack.uri;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = currentPlaylist.getCurrentItem();
                        textToShare = buildListeningText(currentTrack);
                    }
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, TrackLabels.getLabel(Audio604192.this, currentTrackIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices leave handled false, so the superclass also receives them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    // Repeat choices apply only when there is a playlist; otherwise the item falls
                    // through to the superclass.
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
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    // This broadcast receiver is called when PlaylistManager tells us something.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needToSendToService is decided against the old playlist, before currentPlaylist
                // is swapped below.
                boolean needToSendToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist))) {
                    needToSendToService = false;
                }
                // The modes are read from preferences before the swap and then forced onto the
                // loaded playlist, so the stored file's own modes never win over the user's last
                // choice.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio604192_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already give the service the new list.
                    // needToSendToService sends it again when the service held our old list or
                    // none.
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    // After a load the playlist is saved again. The expanded branch below does not
                    // save, because expandPlaylist already asked the manager to save after
                    // expanding.
                    saveCurrentPlaylist();
                    if (needToSendToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                    // The controls and blink state are refreshed only after a load, once the
                    // service has the new list.
                    updatePlaybackControls();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                // The refresh animation then runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
                // arrives.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean needToSendToService = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist))) {
                    needToSendToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Audio604192_PlaylistManager.getLastPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    syncServicePlaylist(currentPlaylist);
                    refreshList();
                    updateModeIndicators();
                    if (needToSendToService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.retryCount = 0;
                    }
                }
                // The animation stops even when no playlist came back.
                stopRefreshAnimation();
            } else if (!"net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev528355.app520497.Audio604192.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reached only for ERROR broadcasts, so PLAYLIST_SAVED causes no action.
                String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must be a PlaylistStatus name, because valueOf throws on
                    // anything else. Only ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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

    // This broadcast receiver is called when SetRingtoneService tells us something.
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // This broadcast receiver is called when AudioService tells us something.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored entirely, so this screen keeps its own
            // state while the service plays something else.
            if (isPlayingPlaylist()) {
                if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be a PlaybackState name, because valueOf throws on
                    // anything else.
                    switch (AudioService.PlaybackState.valueOf(stateString)) {
                        case Stopped:
                            resetSeekBar();
                            updatePlayPauseButtons(false);
                            stopBlink();
                            // The title is blanked on stop, except when it already shows the
                            // no-track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing refreshes everything through updatePlaybackControls, which
                            // also restarts the progress updates.
                            updatePlaybackControls();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlink();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                // Preparing shows the new title and the pause button before
                                // playback begins, and resets the position to 0:00.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }
                    // Rows are rebound after every state change, so row content that depends on
                    // the service's state follows it.
                    RecyclerView.Adapter adapter = Audio604192.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows as "no track". A non-empty one received
                    // while stopped is blanked, unless the title already reads "no track".
                    if (nowPlayingText != null && nowPlayingText.length() != 0) {
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    } else {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings cache records in line with the files on disk and the service's state, and reports
     * whether any row changed. activity must be assigned before execute, because doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604192 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // The references are read once at the start, on the background thread.
            // activity.cacheService is read again for each call, so it must stay bound during the
            // run.
            Playlist playlist = activity.currentPlaylist;
            AudioService player = activity.audioService;
            boolean playlistChanged = false;
            if (playlist != null && activity.cacheService != null) {
                boolean useLocal = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean playingPlaylist = playlist.matches(player.getPlaylist());
                    // When another list is playing, AudioItem.empty() is compared instead, so no
                    // row counts as playing.
                    AudioItem currentTrack = playingPlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // Cancellation is checked before each item, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean playing = item.matches(currentTrack);
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A record marked downloaded is unmarked when caching is off or
                                // its local file is gone. A DOWNLOADED status becomes downloaded
                                // only if the file exists, and otherwise drops to NONE.
                                if (cacheItem.downloaded) {
                                    if (!(useLocal && activity.localFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useLocal && activity.localFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED records start downloading only when auto-download is on.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !playing)) {
                                    // A row left PLAYING or STREAMING that is not the current
                                    // track of this playlist becomes STOPPED.
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    playlistChanged = true;
                                }
                            }

                            // The track actually playing gets STREAMING, PLAYING or PAUSED from
                            // the live service state.
                            if (playingPlaylist && playing) {
                                // A stopped player changes nothing here, so a row keeps whatever
                                // state the checks above left it in.
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistChanged = true;
                                } else if (player.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; no play states are
                    // touched.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!(useLocal && activity.localFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useLocal && activity.localFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The Boolean comes from doInBackground, and onPostExecute runs on the main thread,
            // where touching the adapter is allowed.
            Boolean playlistChanged = (Boolean) result;
            // The adapter is refreshed only for an uncancelled run that changed something.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // called by the helpers as Audio604192.name(activity, ...)
    static void handleStreamResult(Audio604192 activity, AudioItem trackItem, LoadResult result) { activity.handleStreamResult(trackItem, result); }
}
