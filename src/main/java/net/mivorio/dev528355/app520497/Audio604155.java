/*
 * Runs a playlist screen that binds to AudioService for playback and to AudioCacheService for
 * download state, and keeps its own Playlist in step with the one the service holds. A playlist
 * that isn't expandable is built directly from resource arrays. An expandable one is loaded,
 * expanded and saved by Audio604155_PlaylistManager through intents, and the results come back as
 * local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver, the service connection and
 * progressUpdater drive the seek bar, time texts, play and pause buttons and title, mostly through
 * updatePlaybackUi(). Context menu actions set sounds after write-settings and storage permission
 * steps, share text, manage the cache, or fetch track info through dialog 3 (progress) and dialog
 * 2 (result). Shuffle and repeat modes are stored in shared preferences and read back each time a
 * mode is needed.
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
 * An activity that shows a playlist of tracks together with controls for playing them.
 */
public class Audio604155 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;

    /** Decides whether the activity may be shown. */
    private static MivorioActivity.AdPolicy accessGate = new MivorioActivity.AdPolicy();

    /** The background color of the music controls. */
    private int backgroundColor;

    /** The text shown as the track title. */
    private String statusText;

    /** Blinks the current time while playback is paused. */
    private BlinkTimer blinker;

    /** The audio cache service. */
    private AudioCacheService cacheService;

    /** Audio cache service connection. */
    private ServiceConnection cacheConnection;

    /** Whether the audio cache service is bound. */
    private boolean cacheBound;

    /** Cleared when the audio cache service disconnects. */
    private AudioCacheService cacheObserver;

    /** Task for synchronizing playlist status to audio cache. */
    private CacheSyncTask cacheTask;

    /** Passed on when building the default share text. */
    int lastIndex = -1;

    /** Stream address for which no new metadata request is made. */
    volatile String lastBadHtml;

    /** Whether the playlist can be expanded. */
    private boolean playlistExpandable;

    /** True if the first track should be played once the playlist and the service are ready. */
    private boolean autoPlayPending;

    /** True if we've saved retained objects. */
    private boolean retainingInstance;

    /** Which player should be used to play tracks. */
    private PlayerType playerType = PlayerType.STREAM;

    /** The View used to show the track title. */
    private TextView trackTitleView;

    /**
     * The type of sound we're trying to set as a pending extra. When the right permissions are acquired, we'll pick this
     * back up and finish the job.
     */
    private int pendingRingtoneType = -1;

    /**
     * The index of the item we're trying to set as a pending extra. When permissions are acquired, we'll pick this back
     * up and finish the job.
     */
    private int pendingTrackIndex = -1;

    /** Used to display brief messages for shuffling and looping. */
    private Toast toast = null;

    /** Colors for the controls and for the inactive indicators. */
    private int shuffleColor = 0xdfffffff;
    /**
     * Both colors are replaced by applyThemeColors(): shuffleColor is the active control color and
     * repeatColor its inactive variant.
     */
    private int repeatColor = 0xdfffffff;

    /**
     * Connects this activity to the service.
     */
    private ServiceConnection audioConnection;

    /** The audio service. */
    private AudioService audioService;

    /** True if the service has been bound. */
    private boolean serviceBound = false;

    /** True if bind for the service has been requested. */
    private boolean bindRequested = false;

    /** The private playlist data structure for this activity. */
    private Playlist playlist;

    /** True if the phone is allowed to set tracks as ringtones. */
    private boolean ringtoneAllowed = true;

    /** True if the phone is allowed to set tracks as notification sounds. */
    private boolean notificationAllowed = true;

    /** True if the phone is allowed to set tracks as alarm sounds. */
    private boolean alarmAllowed = true;

    /** True if the phone is allowed to share tracks. */
    private boolean shareAllowed = true;

    /** True if the action bar share icon is visible. */
    private boolean shareMenuVisible = true;

    /** Receives updates from the audio service. */
    private AudioServiceReceiver audioServiceReceiver;

    /** Receives updates when a ringtone is set. */
    private SetRingtoneReceiver ringtoneReceiver;

    /** Receives updates when the playlist is loaded, saved, or expanded. */
    private PlaylistManagerReceiver playlistReceiver;

    /** Helps with sending broadcast messages. */
    private LocalBroadcastManager broadcastManager;

    /** Whether the blinking time text is shown next. */
    private boolean timeTextVisible = false;

    /** The seek bar. */
    private SeekBar seekBar;

    /** The current time. */
    private TextView currentTimeView;

    /** The total time. */
    private TextView totalTimeView;

    /** The play button. */
    private ImageButton playButton;

    /** The pause button. */
    private ImageButton pauseButton;

    /** The recycler view. */
    protected RecyclerView recyclerView;

    /** The layout manager. */
    protected LinearLayoutManager layoutManager;

    /** The refresh button, or null if the button isn't being shown. */
    private MenuItem refreshItem;

    /** True if the refresh icon should be spinning. */
    private boolean refreshSpinning;

    /** True if we need to add a refresh button to the action bar and refresh the playlist. */
    private boolean refreshNeeded;

    /** Main handler. */
    private final Handler handler = new Handler();

    /** Progress updater. */
    private Runnable progressUpdater;

    /** The initial display orientation, as measured by rotation. */
    private int initialRotation = -1;

    /** The track to automatically play when the playlist is loaded. */
    private int autoPlayTrack = -1;

    // Track info
    // ========================================================================

    /** The view of the track info dialog. */
    private View trackInfoView;

    /** The scroll position of the track info dialog. */
    int trackInfoScrollY;

    /**
     * Texts for the track info dialog, filled by setTrackInfo() and kept across recreation through
     * onSaveInstanceState().
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    /**
     * Holds the multi-line stream status text built by setTrackInfo(); it is saved and restored
     * under the key TrackInfoShoutcast and shown in the stream section of dialog 2.
     */
    String infoComment;
    String infoDescription;

    /** The item whose track info is being fetched. */
    AudioItem pendingTrackInfoItem;

    /** The task fetching the track info. */
    TrackInfoTask trackInfoTask;

    /** True while the track info dialog is shown. */
    boolean infoReady;

    // Activity state
    // ========================================================================

    /**
     * Starts the progress spinner for refreshing the playlist.
     * 
     * Call only from UIThread!
     */
    private void startRefreshSpinner()
    {
        // Without a menu item yet, the request is remembered in refreshSpinning, and
        // onCreateOptionsMenu() calls this again once the item exists.
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view starts the spinner. The deferred flag is
            // cleared because the request has now been carried out, so a later
            // onCreateOptionsMenu() won't start it again.
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
        else
        {
            // Wait for onCreateOptionsMenu().
            refreshSpinning = true;
        }
    }

    /**
     * Stops the progress spinner for refreshing the playlist.
     * 
     * Call only from UIThread!
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            // With no menu item there is nothing on screen to stop, so only the flag below matters
            // in that case.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // This also clears a deferred start, so a menu created later doesn't start spinning.
        refreshSpinning = false;
    }

    /**
     * Called when the playlist is loaded/changed or the audio service connected.
     */
    private void updatePlaybackUi()
    {
        // The seek bar is looked up on every call because onStop() clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        // If the layout has no seek bar, this method changes nothing, so the buttons, time texts
        // and title keep whatever they showed before.
        if (seekBar != null)
        {
            // The controls follow the service only while it plays this activity's playlist;
            // anything else shows the idle state below.
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                // The bar is enabled only on this branch. The idle branch below disables it, so
                // the user can't drag while nothing from this playlist is playing.
                seekBar.setEnabled(true);
                // Before the player is prepared only the progress is zeroed. Duration, position
                // and title are not queried, and progressUpdater is not scheduled.
                if (audioService.isPrepared())
                {

                    // Progress uses the same units as getDuration(). A -1 position from the
                    // service means unknown and shows 0:00.
                    seekBar.setMax(audioService.getDuration());

                    // If there is no track title, set it.
                    if (trackTitleView == null
                            || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        // trackTitleView is null after playTrack() or onStop(), which forces the
                        // title to be taken from the service.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Example: a position of -1 gives progress 0 and the text 0:00. Any other
                    // value is used directly as progress and passed to TimeFormatter for the
                    // current time text.
                    int cp = audioService.getCurrentPosition();
                    String cs;
                    if (cp != -1)
                    {
                        seekBar.setProgress(cp);
                        cs = TimeFormatter.format(cp);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        cs = "0:00";
                    }
                    setCurrentTimeText(cs);
                    // The total time follows the same rule as the position: -1 shows 0:00, and any
                    // other value is formatted by TimeFormatter.
                    int dur = audioService.getDuration();
                    String ds = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(ds);
                    if (audioService.isPlaying())
                    {
                        // This starts the one-second refresh chain of progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Seek only on changes made by the user.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser is false for the setProgress() calls made by this class, by
                        // progressUpdater and by the POSITION_CHANGED broadcast, so those never
                        // send a seek back to the service.
                        if (fromUser)
                        {
                            // Dragging while another playlist plays moves only the time text, not
                            // the playback.
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }
                                // This line sits inside the null check, so without a service a
                                // drag moves only the bar itself and the time text keeps its old
                                // value.
                                String ct = TimeFormatter.format(progress);
                                setCurrentTimeText(ct);
                            }
                        }
                    }
                });

                // setOnSeekBarChangeListener() replaces any earlier listener, so repeated calls
                // don't stack listeners. updatePlayPauseButtons() shows pause only if the service
                // is playing and this playlist is also the service's.
                boolean playing = audioService.isPlaying();

                updatePlayPauseButtons(playing);

            }
            else
            {
                // Not playing or playlist is changing or something.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                // setTrackTitle() stores the no_track text in statusText. The prepared branch
                // above compares against that text, which makes it take the title from the service
                // the next time.
                setTrackTitle(getString(R.string.no_track));
                // A blink left over from an earlier paused state would otherwise keep toggling the
                // time text while the controls show idle.
                stopBlinking();
                // Rows are rebound to match the idle state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Utility routines
    // ========================================================================

    /**
     * Stops the blinking display of the play time.
     */
    private void stopBlinking()
    {
        // Both the timer and the view must exist. The view is forced visible because a stop during
        // an invisible blink phase would otherwise leave the time hidden.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Constructs the now playing text.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Example: title "Song", album "LP", artist "Band" and no year give "Song (LP, Band)"; a
        // remote address is appended after a space. With no title only the address is used, and a
        // null item gives an empty text. The result is always wrapped in the listening_to string.
        String nowPlaying = "";
        if (item != null)
        {
            // The title may be null or empty. The check below then takes the address-only branch,
            // and album, artist and year are ignored.
            nowPlaying = item.title;

            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;

                // Parts go inside the parentheses in the order album, artist, year, joined with a
                // comma and a space. Missing parts are skipped, so for example artist "Band" and
                // year "1999" with no album give " (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";
                    if (hasAlbum)
                    {
                        nowPlaying += item.album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + item.artist;
                        }
                        if (hasYear)
                        {
                            nowPlaying += ", " + item.year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += item.artist;
                        if (hasYear)
                        {

                            nowPlaying += ", " + item.year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += item.year;
                    }
                    nowPlaying += ")";
                }

                // Only remote addresses are appended; other tracks show just the title part.
                if (item.hasUrl())
                {
                    // nowPlaying still holds the non-empty title here, so the space before the
                    // address is always added on this branch.
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else
            {
                // With no title, hasUrl() is not consulted. Any non-empty uri is shown, including
                // a local one, and a null or empty uri leaves an empty text inside listening_to.
                nowPlaying = "";
                String url = item.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Loads the playlist.
     */
    private void loadPlaylist(long maxLoadAgeMillisecs)
    {
        // The maximum age goes to the manager together with the file name. Callers pass 86400000
        // ms (24 hours), or 0 while track info is shown or pending.
        Intent load = new Intent(
                "net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.action.LOAD", null,
                this, Audio604155_PlaylistManager.class);
        load.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604155_playlist.json");
        load.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxLoadAgeMillisecs);
        // Nothing is returned here. The outcome arrives later as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles once onStart() has
        // registered it.
        startService(load);
    }

    /**
     * Shows a simple alert dialog from within the activity.
     */
    private void showAlertDialog(String alertText,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        // One listener serves both buttons, so callers switch on BUTTON_POSITIVE and
        // BUTTON_NEGATIVE. Dismissal with back or a touch outside goes to cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(alertText)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Fills the track info fields from the item and the stream metadata.
     */
    private void setTrackInfo(AudioItem item, LoadResult result)
    {
        String shoutcast;
        // LoadResult.empty() is treated like null: only the item's title is shown, and the stream
        // section stays empty.
        if (result != null && result != LoadResult.empty())
        {
            String separator = System.getProperty("line.separator");
            // A non-empty stream song title goes below the item title after a blank line, for
            // example "Station", blank line, "Song".
            infoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            // The text has five lines: online status, current and unique listeners, peak
            // listeners, maximum listeners, and bitrate, separated by the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        }
        else
        {
            // Used for both a null and an empty result, so no stream text from an earlier item can
            // remain in infoComment.
            infoTitle = item.title;
            shoutcast = "";
        }
        infoComment = shoutcast;
        // Artist, album and year are always cleared, so onPrepareDialog() hides those sections;
        // only the title, stream data and description can appear.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        // In both branches the description comes from the item. It may be null, which
        // onPrepareDialog() treats the same as empty and hides the description section.
        infoDescription = item.description;
    }

    /**
     * Shows the track information dialog.
     */
    /** The fetch is over: the task and the pending item are dropped. */
    void onTrackInfoRetrieved()
    {
        // With both cleared, onSaveInstanceState() no longer writes GettingTrackInfo, and the
        // cancel listener of dialog 3 finds no task to cancel.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    /** A new result always opens at the top. */
    void updateInfoFields()
    {
        // onPrepareDialog() posts a scroll to this value once the description is shown, so 0
        // starts the dialog at its top.
        trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the new values. */
    void prepareInfoDialog()
    {
        // After removal, the next showDialog(2) calls onCreateDialog() again, which inflates a new
        // trackInfoView instead of reusing the old views.
        removeDialog(2);
    }

    /**
     * Receives the item whose info was requested and its stream result. onPrepareDialog() calls it
     * with LoadResult.empty() when the address equals lastBadHtml, which gives a dialog with only
     * the item's title and description.
     */
    void onLoadResult(final AudioItem item, final LoadResult result)
    {
        // The fetch is over, so the task and the pending item are dropped before the dialog
        // switch, and onSaveInstanceState() no longer saves a pending item.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            // The switch is posted to the main handler so it runs on the UI thread whatever thread
            // calls this. The progress dialog (3) is removed before the info dialog (2) is shown.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(item, result);
                    // A new result always opens at the top; the saved scroll position applies only
                    // after recreation.
                    trackInfoScrollY = 0;
                    // infoReady must be true before showDialog(2), because onPrepareDialog() fills
                    // the views only while it is set. An OK press or a cancel on the dialog clears
                    // it again.
                    infoReady = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Updates the shuffle mode indicator.
     * 
     * @param shuffleMode
     *            The new shuffle mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        // Without the shuffle button in the layout, nothing is recolored. The mode itself is still
        // kept by the callers in the playlists and preferences.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color = 0;

            // Shuffle on uses the active color shuffleColor, and off uses the inactive
            // repeatColor. The SHUFFLE case keeps the current icon.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = repeatColor;
                break;

            case SHUFFLE:
                color = shuffleColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = repeatColor;
                break;
            }
            // SRC_IN keeps the icon's shape and paints it entirely in the chosen color. For
            // example, SEQUENTIAL paints it in the inactive repeatColor set by applyThemeColors().
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the shuffle mode of the playlists, updates the indicator and saves the mode. Shows a brief message based
     * on the toast parameter.
     * 
     * @param shuffleMode
     *            The new shuffle mode.
     * @param toastMessage
     *            The message to show in the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // Switching to SHUFFLE reorders the activity's playlist at once; SEQUENTIAL only
            // changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // After onServiceConnected() adopts the service's object, asp and playlist can be the same
        // instance. In that case the shuffle above has already reordered it, and hasSameOrder()
        // keeps it from being shuffled twice.
        Playlist asp = audioService != null ? audioService.getPlaylist() : null;
        if (asp != null)
        {
            asp.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // The service's playlist is shuffled only when it doesn't already share its
                    // order with the activity's playlist, which was shuffled above.
                    if (!asp.hasSameOrder(playlist))
                    {
                        asp.shuffle();
                    }
                }
                else
                {
                    // Without an activity playlist there is nothing to compare against, so
                    // switching to SHUFFLE always reorders the service's list.
                    asp.shuffle();
                }
            }
        }

        // Update the UI.
        updateShuffleIndicator(shuffleMode);

        // Save the preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored and read back with valueOf(), so renaming a constant
                // makes saved values unreadable.
                editor.putString(
                        "PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously and returns only after the preference is stored.
                // getSavedShuffleMode() reads the same key back.
                editor.commit();
            }
        }

        // The options menu items pass null to change the mode silently. The shuffle indicator
        // button in onClick() passes a message.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the repeat mode indicator.
     * 
     * @param repeatMode
     *            The new repeat mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            int color = 0;

            // OFF uses the inactive color and the other modes the active one; ONE_TRACK also
            // switches to the repeat-one icon.
            switch (repeatMode)
            {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = repeatColor;
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = shuffleColor;
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = shuffleColor;
                break;

            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = repeatColor;
                break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode of the service and the playlist, updates the indicator and saves the mode.
     * 
     * @param repeatMode
     *            The new repeat mode.
     * @param toastMessage
     *            The message to show in the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // The service gets the mode through its setter; the activity's playlist gets the field
        // directly.
        if (audioService != null)
        {
            // Unlike setShuffleMode(), the service's playlist object isn't changed here directly;
            // the service is given the mode through its own setter.
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI.
        updateRepeatIndicator(repeatMode);

        // Save the preference.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // The enum name is stored and read back with valueOf() in getSavedRepeatMode().
                editor.putString(
                        "REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null message comes from the options menu items; the repeat indicator button passes a
        // message naming the new mode.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Updates the playback buttons.
     * 
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only while the service plays this activity's playlist; exactly one of the
        // two buttons is visible.
        boolean showPause = playing && isPlayingCurrentPlaylist();

        // Both buttons are looked up once and cached. onStop() doesn't clear them, unlike the seek
        // bar and the title view, so they stay valid for the activity's life.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (showPause)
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
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the address is not the one stored as bad, false if it is.
     */
    private boolean isNewHtml(String html)
    {
        // A null address never counts as new, so it never starts a metadata request.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName)
    {
        // Returns false without a cache service or with an empty name, before any file access.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Attempts to set the specified track as a sound. On Android M and later, we must get permission before
     * calling this thing.
     * 
     * @param type
     *            The type of sound to set, ringtone, notification sound, etc.
     * @param index
     *            The index of the item in the playlist.
     */
    private void setRingtoneWithPermission(int type, int index)
    {
        // The request is kept in the pending fields so that the rationale dialog and
        // onRequestPermissionsResult() can finish it after the asynchronous permission prompt.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Check if we have write permission.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // checkSelfPermission() returns either PERMISSION_GRANTED or PERMISSION_DENIED, so the
        // default case handles a denied permission.
        switch (permissionCheck)
        {
        case PackageManager.PERMISSION_GRANTED:
            // We have permission.
            switch (type)
            {
            // Types here are the context-menu group ids (1 ringtone, 2 notification, 3 alarm),
            // while setAsSound() takes sound types 1, 2 and 4, so type 3 is passed on as 4.
            case 1:
                setAsSound(index, 1);
                break;

            case 2:
                setAsSound(index, 2);
                break;

            case 3:
                setAsSound(index, 4);
                break;
            }
            // The pending values are cleared only after the sound is set directly. This keeps
            // onActivityResult() from repeating a request that has already been handled.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
            break;

        default:
            // We need to request permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // The rationale dialog comes first. Only its OK button opens the system permission
                // prompt, and the result then arrives in onRequestPermissionsResult().
                showAlertDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is the pending type (1, 2 or 3), which
                                    // onRequestPermissionsResult() maps back to a sound type.
                                    ActivityCompat.requestPermissions(Audio604155.this,
                                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRingtoneType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel, or any other button, drops the request so that no
                                    // later permission result can act on the stored index.
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // Don't show any explanation.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
    }

    /**
     * Shows a very brief status message.
     * 
     * @param message
     *            The message.
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing. This matches the null that the options menu passes
        // to setShuffleMode() and setRepeatMode().
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so a new message replaces the one on screen instead of queuing
            // behind it.
            if (toast == null)
            {
                // The toast is created with empty text once. setText() below fills it each time,
                // so a quick second message replaces the first on screen.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track if the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // The service keeps its own playlist when that playlist matches neither the activity's
        // playlist nor the new one. Otherwise the new playlist receives the service's current
        // track and playback state before it is handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist asp = audioService.getPlaylist();
            if (asp != null)
            {
                // Both callers in PlaylistManagerReceiver assign the new playlist to this.playlist
                // before calling, so isEqualTo() and isSameAs() here both compare the service's
                // list with the new one.
                if (!asp.isEqualTo(playlist))
                {
                    if (!asp.isSameAs(newPlaylist))
                    {
                        // This return skips setPlaylist() and the retry reset, so a service
                        // holding an unrelated playlist keeps it untouched.
                        return;
                    }
                    // The service's index is used only if both lists are in the same order and it
                    // still points at the service's current item; otherwise the new playlist is
                    // searched for that item, then for its address.
                    int currentTrack = asp.getCurrentIndex();
                    // Example: the service is on index 3, but matches() fails for the new list,
                    // for instance after a reorder. The service's current item is then looked up
                    // with indexOf() and, failing that, with indexOfUri(), and the index found is
                    // used.
                    if (currentTrack == -1 || !asp.matches(newPlaylist)
                            || !AudioItem.areSame(asp.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        // Search the new playlist for the service's current item.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            currentTrack = newPlaylist.indexOf(current);
                            if (currentTrack == -1)
                            {
                                currentTrack = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }
                    // An index that isn't valid in the new playlist, such as -1, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(currentTrack))
                    {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // The playback state is copied whenever the service has a playlist, even when no
                // matching index was found above.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // If the service had no playlist at all, the new one is handed over without any index
            // or state taken from the service.
            audioService.setPlaylist(newPlaylist);
            // retryCount is reset to 0 whenever a playlist is handed to the service, as in
            // playTrack() and the play button in onClick().
            audioService.retryCount = 0;
        }
    }

    /**
     * If Android settings permission is needed, request it.
     */
    private void requestWriteSettings(int type, int index)
    {
        // Remember the request until the settings screen returns.
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        showAlertDialog(getString(R.string.write_settings_permission_request),
                // positive and negative
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The package: data opens this app's own write-settings page rather
                            // than the general list of apps.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + "net.mivorio.dev528355.app520497"));
                            // Request code 50 is matched in onActivityResult(), which resumes the
                            // pending request only if the permission is now granted.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                // cancel listener
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Updates the total play time text.
     * 
     * @param timeText
     */
    private void setTotalTimeText(String timeText)
    {
        // The view is cached after the first lookup and never cleared, unlike the seek bar, which
        // onStop() resets.
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Applies the control color to the player bar; -1 takes it from the toolbar theme.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            // With no toolbar theme attribute (0), shuffleColor keeps its previous value.
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                shuffleColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            shuffleColor = toolbarColor;
        }

        // repeatColor becomes the inactive variant of the active color; without a toolbar theme it
        // equals the active color.
        repeatColor = shuffleColor;

        // The theme attribute is resolved again here because the branch above resolves it only
        // when toolbarColor is -1, while the inactive color is needed in both cases.
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            repeatColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    shuffleColor);
        }

        // Controls.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        // Each view is looked up fresh and skipped if absent, so a layout lacking some of the
        // controls still receives the colors for the ones it has.
        if (playButton != null)
        {
            playButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        // Info text.
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(shuffleColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(shuffleColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            // The indicators start in the inactive color; updateShuffleIndicator() and
            // updateRepeatIndicator() recolor them by mode.
            shuffleButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(shuffleColor);
        }
    }

    /**
     * Sets the selected audio item as a ringtone, notification or alarm sound.
     * 
     * @param pos
     *            The row position.
     * @param soundType
     *            The type of sound to set.
     */
    private void setAsSound(int pos, int soundType)
    {
        // Checks run in this order: storage mounted, playlist present, index valid, not a live
        // stream, then phone service for ringtones. Each failure shows a long toast and stops.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                // An invalid position leaves item null, which shows
                // error_could_not_get_selected_item below instead of throwing.
                if (playlist.isValidIndex(pos))
                {
                    item = playlist.getItem(pos);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // Can't set a live stream as a sound.
                        String message = getString(
                                R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones (type 1) are refused on devices without a phone radio;
                        // notification and alarm sounds still go through.
                        if (!hasPhoneService() && soundType == 1)
                        {
                            // Can't set ringtone when not on a phone network.
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            // Set the sound.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The service receives the item, its playlist's asset folder and the
                            // sound type 1, 2 or 4.
                            intent.putExtra(
                                    "net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra(
                                    "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                            /*
                             * Results are broadcast from the SetRingtoneService class and received by the
                             * SetRingtoneReceiver class.
                             */
                        }
                    }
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
        }
        else
        {
            // getSoundTypeName() throws for any type other than 1, 2 and 4, so this message needs
            // the already mapped sound type, as all callers pass.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Updates the current time text.
     * 
     * @param timeText
     */
    private void setCurrentTimeText(String timeText)
    {
        // Cached after the first lookup. progressUpdater, the blinker, the seek listener and the
        // broadcasts all write the current time through this one view.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Plays the selected track.
     * 
     * @param index
     *            The row position in the RecyclerView's adapter.
     */
    private void playTrack(int index)
    {
        // Make it the current track in the playlist.
        if (playlist != null)
        {
            // The service receives the playlist with this index already current; the same index
            // also travels in the play intent.
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, not the playlist. Before updateAdapter() has created
        // the adapter, nothing plays, although the playlist's index has already been moved above.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // Without a connected service only the current index changes. The play request is not
        // queued for later.
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            // The action comes from the service instance itself, and the intent is addressed to
            // the service's own class.
            Intent request = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            request.putExtra(
                    "net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(request);

            // Clear the title view so that updatePlaybackUi() will set it.
            trackTitleView = null;

            if (!serviceBound)
            {
                // Bind the audio service. When the service is bound, the UI
                // is updated to show the current playing state.
                bindRequested = true;
                // Binding uses the play intent; bindRequested keeps onStart() from binding a
                // second time.
                bindService(request, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // When already bound, the UI is refreshed at once. Otherwise onServiceConnected()
                // refreshes it after the bind completes.
                updatePlaybackUi();
            }
        }
    }

    /**
     * Sets the track title message.
     * 
     * @param message
     *            The message to display.
     */
    private void setTrackTitle(String message)
    {
        // statusText is stored even when the view can't be found, so onSaveInstanceState() still
        // saves it and onCreate() restores it.
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * Gets the current sound type name.
     * 
     * @param type
     *            The type of sound to set.
     */
    private String getSoundTypeName(int type)
    {
        int id = -1;

        switch (type)
        {
        // Only 1, 2 and 4 are valid here; the alarm type 3 from the context menu must be mapped to
        // 4 before it reaches this method, or this throws.
        case 1:
            id = R.string.ringtone;
            break;

        case 2:
            id = R.string.notification_sound;
            break;

        case 4:
            id = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);

        }

        return getString(id);
    }

    /**
     * Gets the analytics event name from the base class name of the activity.
     */
    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Playlist manager
    // ========================================================================

    /**
     * Expands the current playlist.
     */
    private void expandPlaylist()
    {
        // Intent to expand the playlist.
        Intent expand = new Intent(
                "net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604155_PlaylistManager.class);

        // Unlike onCreate(), no tracks are added to the expander here; the resource array ids
        // below are passed to the manager instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = (
                "Audio604155" + "/playlist_65");
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The modes come from preferences through getShuffleMode() and getRepeatMode(), so the
        // expanded list starts with the user's current choices.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The playlist is handed to the manager before the service is started, so it is in place
        // when the intent arrives.
        Audio604155_PlaylistManager.setLoadedPlaylist(expander.build());

        expand.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio604155_track_files);
        expand.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio604155_track_titles);
        expand.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio604155_track_descriptions);
        expand.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio604155_track_types);

        // The same file name is used by loadPlaylist(), savePlaylist() and the load intent built
        // in onContextItemSelected().
        expand.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604155_playlist.json");

        expand.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // The manager works as a started service. PLAYLIST_EXPANDED then delivers the new list to
        // PlaylistManagerReceiver, which also stops the spinner.
        startService(expand);
        // The spinner runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
        // arrives.
        startRefreshSpinner();
    }

    // Utility routines
    // ========================================================================

    /**
     * Updates the playlist RecyclerView.
     * <p>
     * Call only from the UI thread.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        // Set up the list.
        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once; later calls only swap its playlist.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio604155));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied every time the list is set.
        restoreListPosition();

        // Play the requested track if the user wants it.
        if (playlist != null && audioService != null)
        {
            // autoPlayTrack comes from the AutoPlayTrack intent extra in onCreate(); -1 means no
            // request. onServiceConnected() applies the same rule when the service arrives after
            // the playlist.
            if (autoPlayTrack >= 0)
            {
                // An auto-play track starts only when the service is stopped, or paused on a
                // different playlist. autoPlayTrack is cleared either way, so the track is tried
                // at most once.
                boolean playing = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // autoPlayPending plays the first track under the same conditions. It is cleared
                // only once both the playlist and the service exist.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean playing = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playing))
                {
                    // Unlike the autoPlayTrack branch, autoPlayPending always starts at track 0,
                    // the first row.
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Resets the seek bar and the current time text.
     */
    private void resetProgress()
    {
        // onStop() sets the field to null, so the seek bar is looked up again here after a
        // restart.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Gets the preferences.
     */
    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat modes live in this shared file. The list position and player state go
        // to the activity's own preferences from getPreferences().
        return getSharedPreferences(
                "net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Gets the current repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // getSavedRepeatMode() returns OFF when nothing is stored, so the playlist and service
        // fallbacks apply only when the preferences are unavailable.
        Playlist.RepeatMode mode = getSavedRepeatMode();

        // null comes only when getPrefs() returns null. With working preferences, the stored value
        // or OFF is used, and the playlist and service are never consulted.
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Gets the current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // getSavedShuffleMode() returns SEQUENTIAL when nothing is stored, so the fallbacks apply
        // only when the preferences are unavailable.
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Starts blinking the play time.
     */
    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Returns the saved repeat mode, null if there are no preferences.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name;
            // OFF's name is the default, so a missing key reads as OFF rather than as null.
            name = prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf() throws IllegalArgumentException on a stored name that no constant has.
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Returns the saved shuffle mode, null if there are no preferences.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name;
            name = prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // As with the repeat mode, a stored name that matches no constant makes valueOf()
            // throw IllegalArgumentException.
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    /**
     * Restores the list position.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The default 0 scrolls to the first row when nothing has been saved. The position is
            // also applied on every updateAdapter() call.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Saves the list position and the playlist state.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // The first fully visible row is saved, so restoreListPosition() later scrolls that
            // same row into view again.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, for example in an empty list, position 0 is saved.
            if (position == RecyclerView.NO_POSITION)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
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

    /**
     * Shows the current shuffle and repeat modes.
     */
    private void updateIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns true if the service is playing the activity's current playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // The playback controls, the UI refresh and AudioServiceReceiver all depend on this test.
        // When it fails, they show the idle state or only move this playlist's own index.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True if the user can modify Android settings.
     */
    private boolean canWriteSettings()
    {
        boolean permitted = true;

        // The permission is only checked from API level 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            permitted = Settings.System.canWrite(this);
        }

        return permitted;
    }

    /**
     * True if the device has phone service or the phone type can't be determined.
     */
    private boolean hasPhoneService()
    {
        boolean result = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // getPhoneType() returns PHONE_TYPE_NONE on devices without a voice radio. GSM, CDMA and
        // SIP types all count as phone service here.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            // Either not sure, or actually a cell phone.
            result = true;
        }
        return result;
    }

    /**
     * True if the external storage mounted. External storage is needed for setting ringtones.
     * 
     * @return True if the external storage mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        // Only MEDIA_MOUNTED counts. A read-only mount or any other state returns false, and
        // setAsSound() then shows unable_to_set_no_external_storage.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Overrides
    // ========================================================================

    /** {@inheritDoc} */
    @Override
    protected final void applyColors(int toolbarColor, int controlColor)
    {
        // Set the background color of the music controls.
        if (toolbarColor != -1)
        {
            // -1 leaves the background of the music controls unchanged; the control colors are
            // applied either way.
            backgroundColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }

        // A controlColor of -1 makes applyThemeColors() take the control color from the toolbar
        // theme, as onCreate() also requests.
        applyThemeColors(controlColor);
    }

    /** {@inheritDoc} */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos)
    {
        // Item ids are the row position and group ids select the action; onContextItemSelected()
        // relies on both.
        if (playlist != null && playlist.isValidIndex(pos))
        {
            // Context menu.
            AudioItem item = playlist.getItem(pos);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item.
                menu.add(6, pos, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone service, matching the check in setAsSound().
            if (ringtoneAllowed && hasPhoneService())
            {
                // Group ids used here are 1 ringtone, 2 notification, 3 alarm, 4 share and 6 track
                // info. They are both the cases in onContextItemSelected() and the types passed to
                // setRingtoneWithPermission().
                menu.add(1, pos, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed)
            {
                menu.add(2, pos, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                menu.add(3, pos, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                menu.add(4, pos, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final String[] getActivityClasses()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** {@inheritDoc} */
    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    /** {@inheritDoc} */
    @Override
    public final void onItemClick(int index)
    {
        // A negative index (no row) is ignored.
        if (index < 0)
            return;

        // A row click always calls playTrack(). Whether the service is currently playing another
        // playlist is not checked here.
        playTrack(index);

        // Analytics.
        getEventName();
        getString(R.string.Audio604155_activity_title);
        // Every play path in this class logs the same event with category Audio, action Play and
        // label Audio604155.
        Analytics.logEvent(
                "Audio", "Play", "Audio604155");
    }

    /** {@inheritDoc} */
    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio604155_activity_title);
    }

    /** {@inheritDoc} */
    @Override
    protected final boolean shouldShowAds()
    {
        return accessGate.isAllowed(this, "none");
    }

    /** {@inheritDoc} */
    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.audio_main);
    }

    /** {@inheritDoc} */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        // The banner is loaded again into the same contentAdLayout container that onCreate()
        // fills.
        AdManager.loadBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
        case 50:
            // Returned from the write settings screen.
            if (canWriteSettings())
            {
                // Both pending values must be set; -1 in either means the request was cancelled or
                // already finished. setRingtoneWithPermission() still checks the storage
                // permission afterwards.
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRingtoneType,
                            pendingTrackIndex);
                }
            }
            else
            {
                // Reset the pending request.
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;

        }

        // The superclass sees every result, including request code 50 after it has been handled
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** {@inheritDoc} */
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /** {@inheritDoc} */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this activity's playlist to the service and replaces whatever
                // it was playing, unlike prev and next, which check isPlayingCurrentPlaylist()
                // first.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Without a playlist, track 0 is requested.
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                // TRACK_INDEX is the playlist's current index, or 0 without a playlist.
                // PLAYER_TYPE is passed as 0, as on every play intent built in this class.
                intent.putExtra(
                        "net.mivorio.dev528355.app520497.extra.TRACK_INDEX", currentTrack);
                intent.putExtra(
                        "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                // Analytics.
                getEventName();
                getString(R.string.Audio604155_activity_title);
                Analytics.logEvent(
                        "Audio", "Play", "Audio604155");
            }
        }
        else if (viewId == R.id.pause)
        {
            // Pause and stop send their action whenever a service exists, without checking which
            // playlist it is playing.
            if (audioService != null)
            {
                Intent request = new Intent(
                        audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(request);
            }

        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent request = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(request);
            }

        }
        else if (viewId == R.id.prev)
        {
            // When the service plays another playlist, prev and next only move this playlist's
            // current track and don't start playback.
            if (isPlayingCurrentPlaylist())
            {
                Intent request = new Intent(
                        audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(request);
            }
            else if (playlist != null)
            {
                // Just switch to the previous track.
                playlist.previous();

                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The rows are rebound so the list reflects the playlist's new current index,
                // because no service broadcast will arrive for this change.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent request = new Intent(
                        audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(request);
            }
            else if (playlist != null)
            {
                // Just switch to the next track.
                playlist.next(Playlist.AdvanceReason.MANUAL);

                // Update the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }

        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Handles context item selections for the RecyclerView. The group id selects the action, the item id is the
     * track's index in the playlist.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set by onCreateItemContextMenu(). A -1 id skips every
        // case and goes straight to the superclass.
        int index = item.getItemId();
        if (index != -1)
        {
            // Groups 1 to 4 and 6 are the ones added by onCreateItemContextMenu(); unknown groups
            // go to the superclass.
            switch (item.getGroupId())
            {
            case 6:
                // Track info.
                if (playlist != null)
                {
                    AudioItem trackInfoAudioItem = playlist.getItem(index);
                    if (trackInfoAudioItem != null)
                    {
                        // The item must be stored before showDialog(3), because onPrepareDialog()
                        // for dialog 3 reads pendingTrackInfoItem to decide which fetch to start.
                        pendingTrackInfoItem = trackInfoAudioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Ringtone.
                if (ringtoneAllowed)
                {
                    // Without the write-settings permission the request waits for the settings
                    // screen, which returns with request code 50.
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                // Notification sound.
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                // Alarm sound.
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                // Share.
                if (shareAllowed)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            String nowPlaying = buildNowPlayingText(track);

                            if (nowPlaying.length() == 0)
                            {
                                // Set a default text that refers to the app.
                                String activityTitle = TrackLabels.getLabel(this, lastIndex);
                                nowPlaying = getString(
                                        R.string.listening_to, activityTitle);
                            }

                            // Send the text.
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        // ACTION_SEND with text/plain lets the system offer every app that accepts
                        // plain text.
                        startActivity(sendIntent);
                    }
                }
                break;

            // Groups 11 to 19 are handled here but aren't among the groups that
            // onCreateItemContextMenu() adds.
            case 11:
                // Play from the cache, downloading first if needed.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that aren't live streams are fetched; other items
                    // are ignored without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next();
                        // PendingIntents that differ only in their extras would otherwise resolve
                        // to the same one and keep the old extras.
                        int requestCode = RequestCodes.next();

                        // Intent to play the track once it is downloaded.
                        Playlist theList = playlist;
                        String trackTitle = audioItem.title;
                        // This play intent names AudioService with a fixed action, unlike
                        // playTrack(), which takes the play action from the bound service. The
                        // intent fires only after the download.
                        Intent playNow = new Intent(
                                "net.mivorio.dev528355.app520497.audio.action.PLAY", null,
                                this, AudioService.class);
                        playNow.putExtra(
                                "net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                                index);
                        playNow.putExtra(
                                "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                                0);

                        if (theList != null)
                        {
                            playNow.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                    theList.id);
                        }
                        playNow.putExtra(
                                "net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604155_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                        {
                            playNow.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.TITLE",
                                    trackTitle);
                        }

                        // Intent to load the playlist when needed.
                        Intent loadIntent = Audio604155_PlaylistManager.createLoadIntent(
                                this, "Audio604155_playlist.json");
                        // The load PendingIntent gets its own code from RequestCodes.next(),
                        // separate from the play intent's code, so the two don't resolve to the
                        // same PendingIntent.
                        playNow.putExtra(
                                "net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent intent = PendingIntent
                                .getService(
                                        this, requestCode, playNow, 0);
                        if (intent != null)
                        {
                            // A bound cache service downloads directly; otherwise the service is
                            // started with the address and the play intent as extras so it can
                            // start playback after the download.
                            if (cacheService != null)
                            {
                                cacheService.download(
                                        audioItem.uri, false, true, intent);
                            }
                            else
                            {
                                // Must start up the service first.
                                Intent download = new Intent(
                                        "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        audioItem.uri);
                                download.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                download.putExtra(
                                        "net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", intent);
                                startService(download);
                            }

                            // Analytics.
                            getEventName();
                            getString(R.string.Audio604155_activity_title);
                            Analytics.logEvent(
                                    "Audio", "Play", "Audio604155");
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // An unbound cache service is started with the DOWNLOAD action and
                        // AUTOPLAY false, so the file is only downloaded. A bound one queues the
                        // address instead.
                        if (cacheService == null)
                        {
                            // Must start up the service first.
                            Intent request = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            request.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    audioItem.uri);
                            request.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(request);
                        }
                        else
                        {
                            // Queue it for download.
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download.
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the row exactly like a row click, with the same
                // analytics event.
                playTrack(index);

                // Analytics.
                getEventName();
                getString(R.string.Audio604155_activity_title);
                Analytics.logEvent(
                        "Audio", "Play", "Audio604155");
                break;

            case 16:
                // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    // Pause and stop act only on the row the service is currently playing from
                    // this playlist; for any other row they do nothing.
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent request = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(request);
                }
                break;

            case 17:
                // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);

                    Intent request = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(request);
                }
                break;

            case 18:
                // Reset the listening position of the track.
                if (audioService != null && playlist != null)
                {
                    boolean updateList = false;
                    // For the playing track, playback also seeks to 0. For any other track only
                    // the cached position is reset, which requires the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        // Seeking to 0 moves the live playback. The cached position is reset too
                        // when the cache service is bound.
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setPosition(
                                    playlist.getUri(index), 0);
                        }
                        updateList = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setPosition(
                                playlist.getUri(index), 0);
                        updateList = true;
                    }
                    if (updateList)
                    {
                        // Update the list.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                // Delete from the cache.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService == null)
                        {
                            // Must start up the service first.
                            Intent request = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            request.putExtra(
                                    "net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    audioItem.uri);
                            startService(request);
                        }
                        else
                        {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                // Unknown groups return the superclass's result instead of true.
                return super.onContextItemSelected(item);
            }
            // true marks the selection as consumed, even when a case did nothing because one of
            // its checks failed.
            return true;
        }
        else
        {
            // There is no list position.
            return super.onContextItemSelected(item);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle saved)
    {
        super.onCreate(saved);

        // Helps with sending broadcast messages.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604155_activity_title);

        // Updates the seek bar and the current time while playing.
        progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                // The runnable posts itself again every 1000 ms only while playing, so the chain
                // ends by itself after a pause or stop.
                if (audioService != null)
                {
                    // The updater uses the seekBar field, which onStop() sets to null, so a
                    // pending tick after onStop() does nothing and the chain ends.
                    if (seekBar != null)
                    {
                        int cp = audioService.getCurrentPosition();
                        if (cp != -1)
                        {
                            seekBar.setProgress(cp);
                            String ct = TimeFormatter.format(cp);
                            setCurrentTimeText(ct);
                        }
                        else
                        {
                            seekBar.setProgress(cp);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying())
                        {
                            // Keep on updating.
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        // Setup the audio connection.
        audioConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // The service instance is taken from the ServiceBinder's service reference. Every
                // use below checks audioService for null after this assignment.
                audioService = (AudioService) ((ServiceBinder) service).service.get();
                serviceBound = true;

                // The UI is refreshed first; then the playlists are reconciled and any pending
                // auto-play starts.
                updatePlaybackUi();
                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }

                if (playlist != null && audioService != null)
                {
                    // If the audio service has a matching playlist, use it instead.
                    Playlist svc = audioService.getPlaylist();

                    // Only a non-empty service playlist can replace the activity's. An empty one
                    // is treated like a missing one and overwritten in the else branch.
                    if (svc != null && svc.size() != 0)
                    {
                        // When both describe the same playlist, the activity takes the service's
                        // object, so index and state changes are shared by both.
                        if (playlist.isSameAs(svc))
                        {
                            // Replace the activity's playlist with the service
                            // playlist.
                            playlist = svc;

                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);

                            // Update the list.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(svc);
                            }
                        }
                    }
                    else
                    {
                        // A missing or empty service playlist is replaced by the activity's.
                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                    }

                    // As in updateAdapter(), the track plays only when the service is stopped, or
                    // paused on a different playlist.
                    if (autoPlayTrack >= 0)
                    {
                        boolean playing = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playing))
                        {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }
                    else if (autoPlayPending)
                    {
                        // Unlike the autoPlayTrack branch, this plays track 0 without checking
                        // whether the service is stopped or paused.
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }

                // Show the appropriate indicators.
                updateIndicators();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the flag is cleared; audioService keeps its last reference.
                serviceBound = false;
            }
        };

        // Setup the cache connection.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                cacheBound = true;

                // setCurrentFile() runs before mergeAndDelete(), and the sync task starts only
                // after both have returned.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.mergeAndDelete("Audio604155_cache.dat");
                // A new CacheSyncTask starts on every connection. onStop() cancels the one held in
                // cacheTask before unbinding.
                cacheTask = new CacheSyncTask();
                cacheTask.activity = Audio604155.this;
                cacheTask.execute();
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Only the flag and cacheObserver are cleared here. cacheService keeps its last
                // reference, so the download and delete paths still call into it.
                cacheBound = false;
                cacheObserver = null;
            }
        };

        // Create the blinker.
        blinker = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Each tick flips the current time between visible and invisible; stopBlinking()
                // forces it back to visible.
                if (currentTimeView != null)
                {
                    if (timeTextVisible)
                    {
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    timeTextVisible = !timeTextVisible;
                }
            }
        });

        // Inflate the music controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id that the inflated layout declares itself, instead of letting
            // the stub assign one.
            stub.setInflatedId(View.NO_ID);
            // inflate() replaces the stub with the music_controls layout. The buttons looked up
            // below, and the colors set by applyThemeColors(), depend on this step.
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            // All controls use this activity as click listener. onClick() tells them apart by view
            // id.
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
        ImageButton indicatorButton;

        indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null)
        {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null)
        {
            indicatorButton.setOnClickListener(this);
        }

        // Connect the recyclerView.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize(true) tells RecyclerView that adapter changes don't change the view's
        // own size, so it can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);

        // Add the layoutManager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Showing or getting track info?
        boolean trackInfoPending;
        if (saved != null)
        {
            // A restored pending item means a fetch was under way; trackInfoPending then also
            // changes the age passed to loadPlaylist() below.
            trackInfoPending = saved.getBoolean("ShowingTrackInfo");
            infoReady = trackInfoPending;
            lastBadHtml = saved.getString("LastBad7Html");
            // A non-null item means dialog 3 was open while a fetch ran. Once the dialog is shown
            // again, onPrepareDialog() starts a new fetch for it.
            pendingTrackInfoItem = (AudioItem) saved.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                trackInfoPending = true;
            }

            // These restore the texts that onPrepareDialog() shows when dialog 2 is shown again
            // after recreation.
            infoTitle = saved.getString("TrackInfoTitle");
            infoAlbum = saved.getString("TrackInfoAlbum");
            infoArtist = saved.getString("TrackInfoArtist");
            infoYear = saved.getString("TrackInfoYear");
            infoComment = saved.getString("TrackInfoShoutcast");
            infoDescription = saved.getString("TrackInfoDescription");
            // The value is 0 when the key is absent, which happens when the info dialog wasn't
            // showing at save time.
            trackInfoScrollY = saved.getInt("TrackInfoScrollY", 0);

            // Title bar text.
            statusText = saved.getString("StatusText");
            // If nothing was saved, the title keeps the text from the layout until
            // updatePlaybackUi() or a broadcast sets it.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshSpinning = saved.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = saved.getBoolean("NeedRefreshAction");
            // The restored value survives only while the manager is loading. Otherwise it is
            // recomputed from the resources just below.
            playlistExpandable = saved.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Non-save state...
        Intent current = getIntent();
        if (current != null)
        {
            // -1 means no track should auto-play. updateAdapter() or onServiceConnected() plays
            // the track once both the playlist and the service are present.
            autoPlayTrack = current.getIntExtra("AutoPlayTrack", -1);
            current.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy, its broadcast delivers the playlist later instead of it being
        // built here.
        if (!Audio604155_PlaylistManager.isLoading(this))
        {
            // The decision uses only the track types and track files resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio604155_track_types,
                    R.array.Audio604155_track_files);

            if (playlistExpandable)
            {
                // The playlist is expandable, so show the refresh button and
                // load the saved playlist.
                refreshNeeded = true;

                // 86400000 ms is 24 hours. While track info is shown or being fetched, 0 is passed
                // instead.
                loadPlaylist(!infoReady && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                // Create the playlist directly from the resources.
                Playlist.PlaylistExpander expander;
                expander = new Playlist.PlaylistExpander(this);
                // The id is the same as the one set in expandPlaylist().
                expander.id = (
                        "Audio604155" + "/playlist_65");

                // fromResources() returns the expander to use, so its result replaces the local
                // variable before the modes are set.
                expander = expander.fromResources(this,
                        R.array.Audio604155_track_files,
                        R.array.Audio604155_track_titles,
                        R.array.Audio604155_track_descriptions,
                        R.array.Audio604155_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                // The playlist is built synchronously here, so the non-expandable case needs no
                // manager broadcast before the list can be shown.
                playlist = expander.build();

                // Update the list.
                updateAdapter();
            }
        }
        else
        {
            // The manager is loading or expanding the playlist.
            if (saved == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio604155_track_types,
                        R.array.Audio604155_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The manager may already hold a playlist. If it doesn't, the list fills in later when
            // PLAYLIST_LOADED or PLAYLIST_EXPANDED arrives.
            playlist = Audio604155_PlaylistManager.getLoadedPlaylist();
            if (playlist != null)
            {
                updateAdapter();
            }

            if (Audio604155_PlaylistManager.isExpanding(this))
            {
                // The expander is already running.
                startRefreshSpinner();
            }
        }

        // Volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)
                findViewById(R.id.contentAdLayout));

        // Get the rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        // -1 takes the control color from the toolbar theme. This runs after the controls are
        // inflated so they can be found.
        applyThemeColors(-1);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        // Dialog ids: 2 is the track info and 3 the progress shown while it is fetched.
        // showDialog() and removeDialog() use the same ids.
        case 2:
            // Track info.
            trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

            // The dialog is created empty. onPrepareDialog() fills trackInfoView every time the
            // dialog is shown, from the info fields.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which)
                        {
                            // Any button or a cancel clears infoReady, so the dialog isn't
                            // filled again after recreation.
                            infoReady = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            infoReady = false;
                        }
                    })
                    .create();
            break;

        case 3:
            // Progress while getting the track info.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            // Being indeterminate, the dialog never shows progress values, only the
            // getting_track_info message.
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    // Cancelling only acts while a task runs. The task is cancelled with
                    // interruption, and the dialog is removed so the next showDialog(3) builds a
                    // new one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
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

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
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
            // With sharing hidden, the item is removed from the menu rather than just made
            // invisible.
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // refreshItem is kept only when the refresh action is shown; otherwise it stays null,
            // and the spinner methods only set the flag.
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass's createOptionsMenu() receives the same inflater and menu, and its return
        // value becomes this method's result.
        return super.createOptionsMenu(inflater, menu);
    }

    /** {@inheritDoc} */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The reference is dropped here, whereas onServiceDisconnected() keeps it. Unbinding
        // itself already happened in onStop().
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;

        switch (item.getItemId())
        {
        case R.id.goto_current_track:
            // This item shows only the no_current_track message and doesn't scroll the list.
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;

        case R.id.refresh:
            // The list position is saved before the playlist is rebuilt.
            saveListPosition();
            expandPlaylist();

            // Analytics.
            getEventName();
            getString(R.string.Audio604155_activity_title);
            Analytics.logEvent("Audio", "Refresh", "Audio604155");
            break;

        case R.id.repeat_mode_all:
            // Without a playlist the repeat items stay unhandled, so the superclass is asked
            // instead.
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
            break;

        case R.id.share:
            String nowPlaying = "";

            // The service's now-playing text is preferred, with a remote address appended.
            // Otherwise the playlist's current item is used, and an empty result falls back to a
            // text built from TrackLabels.
            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();

                // The no_track text is never shared as a title.
                if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to,
                            trackTitle);
                }

                // Include the address if it is remote.
                AudioItem trackInfoItem = audioService.getCurrentItem();
                if (trackInfoItem != null && trackInfoItem.hasUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += trackInfoItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                // Playlist is active.
                AudioItem track = playlist.getCurrentItem();
                // getCurrentItem() may be null. buildNowPlayingText() then gives listening_to
                // wrapped around an empty text.
                nowPlaying = buildNowPlayingText(track);
            }

            if (nowPlaying.length() == 0)
            {
                // Set a default text that refers to the app.
                String activityTitle = TrackLabels.getLabel(this, lastIndex);
                nowPlaying = getString(
                        R.string.listening_to, activityTitle);
            }

            // Send the text.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

            startActivity(sendIntent);
            break;

        case R.id.shuffle_mode_off:
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            // handled stays false for both shuffle items, so the superclass also receives them
            // after the mode has been set.
            handled = false;
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            handled = false;
            break;

        case R.id.stop:
            if (audioService != null)
            {
                Intent request = new Intent(
                        audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(request);
            }
            break;

        default:
            handled = false;
            break;
        }

        // The superclass is asked only when this method didn't handle the item itself.
        return handled || super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public void onPause()
    {
        super.onPause();
        // The list position is saved on every pause so restoreListPosition() can return to it.
        saveListPosition();
        // The flag is reset on every pause. onRetainCustomNonConfigurationInstance() sets it again
        // when the activity is being recreated.
        retainingInstance = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while infoReady is set. Each section is hidden when its
        // text is null or empty.
        if (id == 2)
        {
            // trackInfoView is null until onCreateDialog(2) has inflated it.
            if (infoReady && trackInfoView != null)
            {
                View heading;
                View line;
                TextView text;

                // Title.
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // A null or empty title shows track_has_no_title instead of hiding the row, so
                    // the title line is always present.
                    text.setText(infoTitle != null
                            && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }

                // Artist.
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description all follow one rule: heading,
                // divider line and text are shown together or hidden together, depending on
                // whether the text is empty.
                if (infoArtist != null
                        && infoArtist.length() > 0)
                {
                    // Show the artist data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the artist data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Album.
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (infoAlbum != null
                        && infoAlbum.length() > 0)
                {
                    // Show the album data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the album data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Year.
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (infoYear != null
                        && infoYear.length() > 0)
                {
                    // Show the year data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the year data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Shoutcast.
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                // infoComment holds the five-line stream status from setTrackInfo(). It is empty
                // for non-stream items, which hides this section.
                if (infoComment != null
                        && infoComment.length() > 0)
                {
                    // Show the shoutcast data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoComment);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Hide the shoutcast data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }

                // Description.
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (infoDescription != null
                        && infoDescription.length() > 0)
                {
                    // Show the description data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(infoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore the scroll position. This is done in post()
                        // because it has no effect unless the text is shown.
                        final ScrollView scrollView;
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // trackInfoScrollY is read when the posted runnable runs, not
                                    // when it is posted. A value saved before recreation is
                                    // therefore applied once the text is laid out.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    // Hide the description data.
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts a fetch every time it is prepared, including after recreation when
            // pendingTrackInfoItem was restored from the saved state.
            AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Try to get the stream metadata.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.ResultListener listener = new Audio604155_AudioLoadCallback(this, item);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // trackInfoTask is set before execute(), so the cancel listener of dialog
                        // 3 can cancel the request as soon as the dialog is showing.
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        // An address equal to lastBadHtml skips the network request. It goes
                        // straight to dialog 2 with an empty result, which shows only the title
                        // and description.
                        onLoadResult(item, LoadResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    TrackInfoListener remoteInfoListener = new AudioTrackInfoCallback(this, item);
                    // Asset items are read from the app package with an asset file descriptor. All
                    // other items are fetched from their address.
                    if (item.isAsset())
                    {
                        // Get the track info from an asset.
                        AssetInfoTask assetTask = new AssetInfoTask(remoteInfoListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetPath = item.uri;
                            // Without a loaded playlist there is no folder, and the uri is used
                            // as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null
                                    && !"".equals(folder))
                            {
                                // For example, folder "tracks" and uri "a.mp3" open
                                // "tracks/a.mp3"; a null or empty folder uses the uri as it is.
                                assetPath = folder + "/" + assetPath;
                            }

                            // openFd() throws IOException for an asset it can't open, for example
                            // a missing or compressed one. The catch below then reports the
                            // failure.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            // Report the error.
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                // The report is posted, so it runs after onPrepareDialog() has
                                // returned rather than while the dialog is being prepared.
                                handler.post(new AudioTrackInfoRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Get the track info from the track's address.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(remoteInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Nothing to get. Remove the dialog.
                if (handler != null)
                {
                    // The removal is posted rather than done here, because this runs while the
                    // dialog is being prepared.
                    handler.post(new Audio604155_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the checked state for the shuffle mode menu item.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Every mode other than SEQUENTIAL checks the shuffle-on item.
                int modeId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    modeId = R.id.shuffle_mode_off;
                }
                MenuItem shuffleCheckItem = shuffleModeMenu.findItem(modeId);
                if (shuffleCheckItem != null)
                {
                    shuffleCheckItem.setChecked(true);
                }
            }
        }

        // Set the checked state for the repeat mode menu item.
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any other mode not listed below, checks the repeat-off item.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                case ONE_TRACK:
                    modeId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    modeId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
                }
                MenuItem repeatCheckItem = repeatModeMenu.findItem(modeId);
                if (repeatCheckItem != null)
                {
                    repeatCheckItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Every outcome clears the pending request afterwards, including denial and request codes
        // handled by the superclass.
        switch (requestCode)
        {
        // Request codes are the types passed to requestPermissions(), and 3 (alarm) maps to sound
        // type 4. The index comes from pendingTrackIndex, so it must still hold the value stored
        // by setRingtoneWithPermission().
        case 1:
            // Ringtone.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // pendingTrackIndex still holds the index stored before the prompt. It is cleared
                // only after this switch.
                setAsSound(pendingTrackIndex, 1);
            }
            break;

        case 2:
            // Notification sound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 2);
            }
            break;

        case 3:
            // Alarm sound.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setAsSound(pendingTrackIndex, 4);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Reset the pending request.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio604155_PlaylistManager.readStatus(this);
            // An EXPANDED status starts a new expansion, and SAVED reloads with a 24-hour maximum
            // age. Other states do nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                // Expand the playlist.
                expandPlaylist();
                // Returning skips the load, because the expansion delivers the playlist through
                // PLAYLIST_EXPANDED.
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // Load the playlist, passing the maximum age.
                loadPlaylist(86400000L);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /** {@inheritDoc} */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /** {@inheritDoc} */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** {@inheritDoc} */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);
        // These keys must match the ones read in onCreate(), including "LastBad7Html". The pending
        // item is written only when there is one.
        if (pendingTrackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", infoReady);
        // The scroll position is written only while the info dialog is shown; otherwise no key is
        // stored and onCreate() restores 0.
        if (infoReady && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                // The current scroll offset is read from the view, so the dialog reopens at the
                // same place after recreation.
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info texts are saved every time, even with no dialog showing, and onCreate() reads
        // them back unconditionally.
        state.putString("TrackInfoTitle", infoTitle);
        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);
        state.putString("TrackInfoShoutcast", infoComment);
        state.putString("TrackInfoDescription", infoDescription);
        // The deferred spinner flag and the refresh button state are carried over because the menu
        // is rebuilt after recreation.
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // State of title bar text.
        state.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // The service is bound only once. bindRequested covers the time until
        // onServiceConnected(), and onStop() clears both flags after unbinding.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent request = new Intent(
                    "net.mivorio.dev528355.app520497.audio.action.START", null, this,
                    AudioService.class);
            request.putExtra(
                    "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                    0);
            bindService(request, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set right after bindService(), before the connection arrives. This makes
        // onStop() unbind even a bind that hasn't connected yet.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Receivers are created and registered only when absent, so onStart() never registers one
        // twice; onStop() unregisters them and clears the fields.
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
                // LocalBroadcastManager delivers only broadcasts sent within this process.
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The UI is refreshed with whatever service reference is known now. The refresh for a new
        // binding comes later from onServiceConnected().
        updatePlaybackUi();
    }

    /**
     * Saves the playlist if needed, unbinds the audio service and unregisters the broadcast receivers.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio604155_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // bindRequested covers a bind whose connection hasn't arrived yet, so that bind is undone
        // too, and both flags are cleared for the next onStart().
        if (bindRequested || serviceBound)
        {
            unbindService(audioConnection);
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

        // The views are dropped so that later lookups go through findViewById() again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /** {@inheritDoc} */
    @Override
    protected void onUserLeaveHint()
    {
    }

    // Broadcast receiver
    // ==========================================================================

    /**
     * Receives broadcast intents from the set-ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET"
                    .equals(action))
            {
                // Nothing to do when the ringtone was set.
            }
            else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do when the ringtone was not set.
            }
        }
    }

    // Utility Methods
    // ==========================================================================

    /**
     * Saves the playlist.
     */
    private void savePlaylist()
    {
        Intent save = new Intent(
                "net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.action.SAVE", null,
                this, Audio604155_PlaylistManager.class);
        save.putExtra(
                "net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604155_playlist.json");
        // The playlist is handed to the manager before the SAVE intent is sent, as
        // expandPlaylist() does, so the manager already holds the object to write.
        Audio604155_PlaylistManager.setLoadedPlaylist(playlist);
        startService(save);
    }

    // App Methods
    // ==========================================================================

    /**
     * Receives broadcast intents from the audio service for state updates.
     */
    public class AudioServiceReceiver extends BroadcastReceiver

    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                // Only updates for the activity's playlist are shown.
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED"
                    .equals(action))
            {
                String playbackString = intent
                        .getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");

                intent.getIntExtra(
                        "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
                        0);
                // valueOf() throws on a missing or unknown state name, so the service must send
                // the name of a PlaybackState constant.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState
                        .valueOf(playbackString);
                switch (playbackState)
                {
                case Preparing:
                    // The track is preparing.
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // The pause button is shown while the track is preparing, just as while it
                    // plays.
                    updatePlayPauseButtons(true);

                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);

                    stopBlinking();
                    // Stopping blanks the title unless it already shows no_track.
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // The track is playing.
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    // Blinking marks the paused state. Preparing, Stopped and Playing all stop it
                    // again.
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Rows are rebound after every state change so the list shows the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED"
                    .equals(action))
            {
                if (seekBar != null)
                {
                    // A missing extra gives position 0, which resets the bar and shows 0:00.
                    int seekPos = intent
                            .getIntExtra(
                                    "net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String ct = TimeFormatter.format(seekPos);
                    setCurrentTimeText(ct);
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action))
            {
                String nowPlaying = null;
                nowPlaying = intent
                        .getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new text is
                // blanked unless the title already shows no_track.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED"
                    .equals(action))
            {
                // No UI update here.
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent
                        .getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // A null message leaves the current title unchanged.
                if (errorMessage != null)
                {
                    // Show the message.
                    setTrackTitle(errorMessage);
                }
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

    /**
     * Brings the cache states of the playlist's items in line with the files and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /** The activity. */
        Audio604155 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The playlist and service are copied into locals once, so reassignments on the UI
            // thread don't change which objects this run works on.
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean changed = false;
            // The activity field must be set before execute(). The task reads the activity's
            // playlist and services from the background thread and returns whether any cache entry
            // changed.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                boolean keepDownloads = CacheSettings.isEnabled();
                boolean fetchQueued = CacheSettings.isAutoDownloadEnabled();

                if (player != null)
                {
                    // Background service is active.
                    boolean playing = currentPlaylist.isSameAs(player.getPlaylist());

                    // Get the currently playing item.
                    AudioItem playingItem = playing ? player.getCurrentItem() : AudioItem.empty();

                    int total = currentPlaylist.size();
                    // isCancelled() is checked before each item, so cancel(true) from onStop()
                    // ends the loop early. The changes made so far remain.
                    for (int ii = 0; ii < total && !isCancelled(); ii++)
                    {
                        AudioItem item = currentPlaylist.getItem(ii);
                        if (item != null)
                        {
                            String url = item.uri;
                            // When another playlist is playing, playingItem is AudioItem.empty(),
                            // so no item of this playlist matches it.
                            boolean isPlayingCurrentTrack = item.matches(playingItem);
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(url);

                                // A downloaded flag survives only if downloads are kept and the
                                // file still exists. A DOWNLOADED state without the flag is either
                                // promoted to downloaded or reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    // Keep the download only if its file still exists.
                                    if (!(keepDownloads && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED entries are queued again only when resuming is enabled. A
                                // PLAYING or STREAMING state left on a track that isn't playing
                                // now becomes STOPPED.
                                if (fetchQueued && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        // Queuing again doesn't set changed, so this alone won't
                                        // make onPostExecute() rebind the list.
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isPlayingCurrentTrack))
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing track takes STREAMING, PLAYING or PAUSED from the
                            // service; any other service state leaves its entry as it is.
                            if (playing && isPlayingCurrentTrack)
                            {
                                if (player.isPlaying())
                                {
                                    if (player.isStreaming())
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (player.isPaused())
                                {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Background service is not connected.
                    int total = currentPlaylist.size();
                    // Without the audio service only the download flags are reconciled; playback
                    // states are not touched.
                    for (int ii = 0; ii < total && !isCancelled(); ii++)
                    {
                        AudioItem item = currentPlaylist.getItem(ii);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.cacheService
                                        .getItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // continue skips the changed flag for entries that need no
                                        // change.
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepDownloads && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // Reset the cache status.
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            // Tell onPostExecute() whether the data set changed.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is the Boolean returned by doInBackground(), which is autoboxed from a
            // primitive and so is never null.
            Boolean changed = (Boolean) result;
            // A cancelled run never touches the list. The result is the Boolean returned by
            // doInBackground().
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                // Update the list.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives broadcast intents from the playlist manager service for load/save/expand status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // The service gets the new playlist if it has none or the same one.
                boolean playing = true;
                // The playing flag is decided against the old playlist, before it is replaced
                // below. It is true only when the service exists and has no playlist or the same
                // one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    playing = false;
                }

                // Preserve the modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The modes were read before the swap, so the loaded playlist takes the current
                // modes rather than the ones it was stored with.
                Playlist loadedPlaylist = Audio604155_PlaylistManager.getLoadedPlaylist();
                // A null playlist from the manager leaves the activity and the service unchanged.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Restore the playlist's shuffle and repeat modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist() runs after the swap. The service may therefore receive
                    // the loaded object with its current track and playback state carried over.
                    syncServicePlaylist(playlist);
                    updateAdapter();

                    // Show the appropriate indicators.
                    updateIndicators();

                    // Save the playlist.
                    savePlaylist();

                    // playing was decided before the swap. A service that had no playlist, or the
                    // old one, therefore gets the loaded list even when syncServicePlaylist()
                    // returned early.
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    // Blink the time if the current track is paused.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // The playlist could not be loaded, so expand it.
                expandPlaylist();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // The service gets the new playlist if it has none or the same one.
                boolean playing = true;
                // The decision is the same as for PLAYLIST_LOADED. Unlike that branch, no save
                // follows here, and the pause blink isn't restored.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    playing = false;
                }

                // Preserve the modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio604155_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;

                    // Restore the playlist's shuffle and repeat modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    updateAdapter();

                    // Show the appropriate indicators.
                    updateIndicators();

                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
                // Nothing to do after saving.
            }
            else if ("net.mivorio.dev528355.app520497.Audio604155.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent
                        .getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf() throws on an unknown status name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        // Unable to expand the playlist.
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

}
