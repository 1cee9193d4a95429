/*
 * Shows a list of audio tracks and acts as the front end for a bound AudioService, which plays
 * them, and a bound AudioCacheService, which keeps downloaded copies. The playlist is either built
 * at once from resource arrays or loaded and expanded by the Audio604182_PlaylistManager service,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Those broadcasts swap in
 * the new list, sync the service's copy and redraw the RecyclerView. Player commands go out as
 * startService intents whose actions come from the service. State comes back through
 * AudioServiceReceiver and is applied only while this activity's playlist isSameAs the service's.
 * onStart binds both services and registers three receivers, and onStop undoes each of these, so
 * the two must stay paired.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio604182 extends MivorioActivity
        implements View.OnClickListener, net.mivorio.dev528355.app520497.PlaylistAdapter.ContextMenuListener,
                net.mivorio.dev528355.app520497.PlaylistAdapter.ItemClickListener {

    /**
     * Passed to TrackLabels.getLabel when share text is otherwise empty; it starts at -1.
     */
    int selectedIndex = -1;

    /**
     * Taken in onCreate and used by onStart and onStop to register and unregister the three
     * receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. updateControls and
     * the receivers compare it with the no_track string to decide whether the title may be
     * overwritten, and it is saved and restored with the instance state.
     */
    private String statusText;

    /**
     * Sound type chosen from the context menu, held across the settings screen and the permission
     * dialogs; -1 means nothing is pending. It doubles as the runtime permission request code, so
     * its value routes onRequestPermissionsResult.
     */
    private int pendingType = -1;

    /**
     * Playlist index that goes with pendingType; it is reset to -1 together with it after every
     * outcome, whether granted, denied or cancelled.
     */
    private int pendingTrackIndex = -1;

    /**
     * Found again on each updateControls and cleared in onStop, so a recreated layout never keeps
     * a stale SeekBar.
     */
    private SeekBar seekBar;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy. Most uses test it
     * for null; the prev and next buttons rely on isCurrentPlaylist, which already requires it.
     */
    private AudioService audioService;

    /**
     * Set when the cache connection arrives; while it is null, the cache menu actions fall back to
     * sending intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and reused, so showToast only swaps its text and shows it again.
     */
    private Toast toast = null;

    /**
     * Looked up lazily by updatePlayButtons and onCreate; only one of play and pause is visible at
     * a time.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Cleared by playTrack and onStop so that the next setTrackTitle looks the view up again in
     * the current layout.
     */
    private TextView trackTitleView;

    /**
     * Besides showing the position, this view is what the blinker hides and shows while playback
     * is paused.
     */
    private TextView currentTimeView;

    private TextView totalTimeView;

    /**
     * Colour for the controls, buttons and time labels; applyThemeColors replaces the starting
     * value during onCreate.
     */
    private int activeColor = -536870913;

    /**
     * Colour for the shuffle and repeat indicators when their mode is off, derived from
     * activeColor by applyThemeColors.
     */
    private int inactiveColor = -536870913;

    /**
     * True between onServiceConnected and onStop or a disconnect; with serviceBinding it keeps
     * onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;

    /**
     * Set as soon as bindService is called, before the connection arrives, so a second onStart in
     * between does not bind again; onStop resets it.
     */
    private boolean serviceBinding = false;

    /**
     * Set right after bindService in onStart rather than on connection, so onStop unbinds even
     * when the connection has not arrived yet.
     */
    private boolean cacheBound;

    /**
     * These feature flags all start true and are not changed in this class; they gate the context
     * menu entries and the actions behind them.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Texts shown in the track info dialog. showTrackInfo fills them, onPrepareDialog reads them,
     * and they are saved and restored so the dialog survives recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's ScrollView. It is read back from the live view on save,
     * restored by a posted scrollTo, and set to 0 for each newly fetched result.
     */
    int trackInfoScrollY;

    /**
     * Compared by isNewBadHtml with a live stream's uri; when they match, no stream info task is
     * started and an empty result is shown instead. It is restored from the saved state.
     */
    volatile String lastBad7Html;

    /**
     * Visibility the next blinker tick applies; each tick flips it, so the current time alternates
     * between hidden and shown.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Runs the runnable repeatedly while playback is paused. It is started on a paused state and
     * stopped by stopTitleBlink, which also forces the time back to visible so it never stays
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Created on the thread that constructs the activity, so info task callbacks that post to it
     * have their dialog work run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Index from the launching intent's AutoPlayTrack extra. Whichever of refreshPlaylistView and
     * onServiceConnected first runs with both a playlist and a service consumes it and resets it
     * to -1, so the track is started at most once per launch.
     */
    private int autoPlayTrack = -1;

    /**
     * Polls the service position once a second. It schedules itself again only while isPlaying is
     * true, so it stops on its own after a pause or stop; a position of -1 (no position) shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                final SeekBar seekBar = Audio604182.this.seekBar;
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(net.mivorio.dev528355.app520497.TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // repeat action every second
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Rebuilds every playback control from the service. The full state is drawn only when the
     * service exists and holds this activity's playlist; otherwise the controls are reset to an
     * idle "no track" state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            // isCurrentPlaylist keeps this screen from showing progress for a different list the
            // service happens to be playing.
            if ((audioService != null) && isCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when there is no cached view
                    // yet or the text is empty or no_track, so an error or now-playing text set by
                    // a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null)
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    final int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = net.mivorio.dev528355.app520497.TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);
                    final int duration = audioService.getDuration();
                    // A duration of -1 means the service has none yet, so the total shows "0:00"
                    // instead of a formatted negative time.
                    if (duration != -1) {
                        timeText = net.mivorio.dev528355.app520497.TimeFormatter.format(duration);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    // Starts the once-a-second polling; progressUpdater keeps rescheduling itself
                    // only while playback continues.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every call. Only user drags seek, and only when
                // this playlist is the service's, but the time label follows the thumb in either
                // case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(net.mivorio.dev528355.app520497.TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());

            } else {
                // Idle state: the seek bar is disabled so it cannot send seeks to a service that
                // plays another list, and the rows are redrawn so no row keeps a playing mark.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the bound AudioService. On connection it refreshes the controls, resumes the paused
     * blink, reconciles the two playlists and then starts any requested track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; get() is read once and the result is
            // kept in audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateControls();

            // A service already paused on this list gets the blinking time right away, not only at
            // its next state change.
            if ((audioService != null) && isCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no list yet, it takes this one with retries reset and auto
                // play off. If it holds an equal list (isSameAs), the activity adopts the
                // service's instance so both share one current index and order.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Playlist hasn't been set in the service. Set now
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service holds the same list: use its copy
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        net.mivorio.dev528355.app520497.PlaylistAdapter adapter = (net.mivorio.dev528355.app520497.PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Play the requested track, or the first one if asked to
                if (autoPlayTrack >= 0) {
                    // The track is started only when the service is stopped, or paused on another
                    // list, so a track already playing on this list is not restarted.
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    // Cleared here as well, so a pending first-track start cannot also fire after
                    // an explicit track has been requested.
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file, merges the activity-specific
     * file into it, and then starts a CacheSyncTask to reconcile the cache flags with the playlist
     * and player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604182_cache.dat");
            // A new task is created for each connection; onStop cancels the one kept here.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio604182.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;

            // Clears interstitialAd when the cache connection drops.
            interstitialAd = null;
        }
    };

    /**
     * Shows exactly one of play and pause. playing is forced false unless the service holds this
     * playlist, so another list's playback shows the play button here.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes the elapsed time, looking the view up once and caching it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Fills the dialog fields. With no result, or the shared empty one, only the item's title and
     * description show. With a result, the stream's song title follows the item title after a
     * blank line, for example "Morning Mix", blank line, "Track 7", and a status block lists
     * online state, current and unique listeners, peak, maximum and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem item, final net.mivorio.dev528355.app520497.LoadResult result) {
        if ((result == null) || (result == net.mivorio.dev528355.app520497.LoadResult.empty())) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        } else {
            // The platform line separator joins the lines of both the title and the status block.
            final String lineSep = System.getProperty("line.separator");
            final String title = result.getSongTitle();
            trackInfoTitle = (title.length() > 0) ?
                    (item.title + lineSep + lineSep + result.getSongTitle())
                    : item.title;
            String status = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline);
            StringBuilder builder = new StringBuilder(status);
            builder.append(lineSep).append(
                    getString(R.string.metadata_current_listeners
                            , result.currentListeners, result.uniqueListeners)).append(lineSep);
            builder.append(
                    getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(lineSep);
            builder.append(
                    getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(lineSep);
            builder.append(
                    getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = builder.toString();
            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoDescription = item.description;
        }
    }

    /** Drops the finished fetch and the item it was for. */
    void resetTrackInfo() {
        infoTask = null;
        gettingInfo = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void updateTrackLabels() {
        trackInfoScrollY = 0;
    }

    /** The info dialog is built afresh for the new values. */
    void refreshTrackView() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Called by the info task listeners, possibly off the UI thread. The task references are
     * dropped at once so a cancel no longer applies, and the dialog work is posted to the handler.
     */
    void displayTrackInfo(final AudioItem item, final net.mivorio.dev528355.app520497.LoadResult result) {
        infoTask = null;
        gettingInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Order matters: the progress dialog is closed and the fields are filled
                    // before showingTrackInfo is set and showDialog is called, because
                    // onPrepareDialog fills the views only while that flag is true.
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    showTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon with the inactive tint; SHUFFLE keeps the current drawable
     * and tints it with activeColor; any other value resets the icon and tints it inactive.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
        int color;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this playlist and to the service's. The service's list is shuffled only
     * when its order differs from ours, so when both refer to one list, or already match, it is
     * not shuffled twice. The mode name is then stored under PLAYLIST_MODE_KEY, which
     * loadShuffleMode reads back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Save the shuffle mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode reads
                // it in the next menu or indicator update.
                editor.commit();
            }
        }
        // The menu paths pass null and the indicator button passes a message, so only a button tap
        // shows a toast.
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * OFF shows the plain repeat icon with the inactive tint; ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the active tint; other values fall back to the
     * plain icon tinted inactive.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
        int color;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the playlist, redraws the indicator and stores the
     * enum name under REPEAT_MODE_KEY for loadRepeatMode.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the repeat mode in preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if ((msg != null) && (msg.length() > 0)) {
            showToast(msg);
        }
    }

    /**
     * True for a non-null url that differs from lastBad7Html; while lastBad7Html is null, any
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBad7Html);
    }

    /**
     * statusText is updated before the view lookup, so the text is still saved with the instance
     * state when the view is missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * A colour of -1 means the active colour is taken from the text colour of the toolbar_theme
     * attribute; other values are used as given. The inactive colour is the theme's secondary text
     * colour derived from it, or equals the active colour when no toolbar theme resolves. Controls
     * and text get the active tint, and both indicators start with the inactive one.
     */
    private void applyThemeColors(final int color) {

        int themeRes;

        // When toolbar_theme resolves to 0, activeColor keeps its earlier value.
        if (color == -1) {
            themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                final Context ctx = ThemeUtils.getThemedContext(this, themeRes);
                activeColor = ThemeUtils.getTextColor(ctx);
            }
        } else {
            activeColor = color;
        }

        inactiveColor = activeColor;
        themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            final Context ctx = ThemeUtils.getThemedContext(this, themeRes);
            inactiveColor = ThemeUtils.getSecondaryTextColor(ctx, activeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    /**
     * From API 23 on, changing system sounds needs the write-settings grant, so the platform is
     * asked; below that it is always true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True when the device reports a phone type other than none, or when no TelephonyManager is
     * available; this gates the ringtone menu entry and the ringtone branch of setTrackAsSound.
     */
    private boolean isWifiOnly() {
        boolean result = true;
        TelephonyManager tm = (TelephonyManager) Audio604182.this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Runtime step for storage access. The request is remembered first, because the answer arrives
     * later in onRequestPermissionsResult, which reads pendingTrackIndex; pendingType is also the
     * request code. With the permission already held, the track is set at once and the pending
     * values are cleared.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(Audio604182.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // When the platform asks for a rationale, a dialog is shown first; only OK starts the
            // system request, and negative or cancel clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio604182.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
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
                        }
                );
                // These returns skip the reset at the end, so the pending values survive until the
                // permission result or a dialog cancel arrives.
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                return;
            }
        } else {
            switch (type) {
                case RINGTONE_TYPE:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_TYPE:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Settings step that comes before the storage step. OK opens the system write-settings screen
     * for this package and the answer comes back in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST, which then continues with requestStoragePermission;
     * cancel or negative clear the pending request.
     */
    private void requestSettingsPermission(final int type, final int index) {
        pendingType = type;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent,
                                        WRITE_SETTINGS_PERMISSION_REQUEST);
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
     * Checks in order for mounted storage, a playlist, a valid index and a track that is not a
     * live stream, and shows a toast for whichever check fails first. A ringtone also needs
     * isWifiOnly to be true. The item, folder and type then go to SetRingtoneService, which
     * reports back through SetRingtoneReceiver.
     */
    private void setTrackAsSound(final int index, final int soundType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio604182.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (isWifiOnly() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(Audio604182.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio604182.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty or null messages are ignored, which lets callers pass null when no toast is wanted.
     */
    private void showToast(final String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(Audio604182.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been cached, since there is no view to stop blinking
     * before that.
     */
    private void stopTitleBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when no key is stored. valueOf throws
     * IllegalArgumentException for a string that is not a constant name. Null comes back only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * The stored preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatMode returns null, so the saved choice outlives a playlist replacement.
     */
    private net.mivorio.dev528355.app520497.Playlist.RepeatMode getRepeatMode() {
        net.mivorio.dev528355.app520497.Playlist.RepeatMode result = loadRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = net.mivorio.dev528355.app520497.Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same chain as getRepeatMode: stored value, then playlist, then service, then SEQUENTIAL.
     */
    private net.mivorio.dev528355.app520497.Playlist.ShuffleMode getShuffleMode() {
        net.mivorio.dev528355.app520497.Playlist.ShuffleMode result = loadShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = net.mivorio.dev528355.app520497.Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the playlist cursor and reads the item from the adapter; without an adapter item or a
     * service, nothing more happens. Otherwise the service takes this list with retries reset and
     * auto play off and gets a play intent with the index. It is bound with the same intent if not
     * bound yet; if already bound, the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        net.mivorio.dev528355.app520497.PlaylistAdapter adapter = (net.mivorio.dev528355.app520497.PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Dropping the cached title view makes the next setTrackTitle find it again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the back key
     * goes to cancelListener.
     */
    private void showConfirmDialog(final String msg,
                                   final DialogInterface.OnClickListener actionListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Asks the playlist manager to load the saved file; maxAgeMillis goes in the MAX_AGE_MILLISECS
     * extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        String fileName = "Audio604182_playlist.json";
        Intent playListIntent = new Intent("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.action.LOAD", null,
                this, net.mivorio.dev528355.app520497.Audio604182_PlaylistManager.class);
        playListIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        playListIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playListIntent);
    }

    /**
     * The intent carries only the file name; the list itself goes through the manager's static
     * setLastPlaylist, so that call must come before startService.
     */
    private void savePlaylist() {
        String fileName = "Audio604182_playlist.json";
        Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.action.SAVE", null,
                this, net.mivorio.dev528355.app520497.Audio604182_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", fileName);
        Audio604182_PlaylistManager.setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty list built from this activity's id and current modes, and
     * passes the resource array ids to expand it. SAVE_AFTER_EXPANDING makes the manager store the
     * result itself. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent =
                new Intent("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(),
                        net.mivorio.dev528355.app520497.Audio604182_PlaylistManager.class);

        net.mivorio.dev528355.app520497.Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604182/" + "playlist" + '_' + 89;
        expander.expandMode = net.mivorio.dev528355.app520497.Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        Audio604182_PlaylistManager.setLastPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604182_track_files);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604182_track_titles);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604182_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604182_track_types);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604182_playlist.json");
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();
    }

    /**
     * Creates the adapter the first time and otherwise hands it the current playlist, then
     * restores the saved scroll position and starts any pending track.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio604182));
        } else {
            net.mivorio.dev528355.app520497.PlaylistAdapter adapter = (net.mivorio.dev528355.app520497.PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start the pending track when the service is stopped, or paused on another list
        if ((playlist != null) && (audioService != null)) {
            // A pending explicit track wins over playFirstOnConnect. Either one starts only when
            // the service is stopped or paused on another list, matching the rule in
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns here, and playFirstOnConnect is never
                // touched.
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Gives the service a new playlist while keeping the service's current track. Callers assign
     * playlist first, so the isEqualTo test compares the service's list with the new one; equal
     * lists are swapped in directly. A different list that is not isSameAs the new one leaves the
     * service untouched. Otherwise the current index is kept when it still matches, or found again
     * by item and then by uri; for example a track at index 3 that is now at index 5 gets current
     * index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track in the new list
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) || !servicePlaylist.matches(newPlaylist)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list inherits the service's player state, so the rows draw the same
                // playing or paused mark.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The three receivers are created and registered in onStart and unregistered and set to null
     * in onStop; the null checks keep onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Listener for file and asset info lookups. Its onComplete always shows the dialog with an
     * empty result, so only the item's own title and description appear.
     */
    public class TrackListener {
        Audio604182 activity;

        AudioItem item;

        TrackListener(Audio604182 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onProgress(Object... progress) {

        }

        public void onComplete(Object... results) {
            activity.displayTrackInfo(item, LoadResult.empty());
        }
    }

    /**
     * Listener for live stream lookups: the first result is cast to LoadResult, and a null or
     * empty result array falls back to LoadResult.empty(). Class.cast throws ClassCastException
     * for any other type.
     */
    public class StreamListener {

        Audio604182 activity;

        AudioItem item;

        StreamListener(Audio604182 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        public void onProgress(Object... progress) {
        }

        public void onComplete(Object... results) {
            LoadResult result = (((results != null) && (results.length > 0)) ? LoadResult.class.cast(results[0]) : LoadResult.empty());
            activity.displayTrackInfo(item, result);
        }
    }

    /**
     * Posted when an asset cannot be opened. It runs the same steps as displayTrackInfo with an
     * empty result, so the dialog still opens with the item's own title and description.
     */
    public class ErrorPoster implements Runnable {

        Audio604182 activity;

        AudioItem item;

        ErrorPoster(Audio604182 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
            activity.showTrackInfo(item, LoadResult.empty());
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item, and only closes that dialog.
     */
    public class EmptyPoster implements Runnable {

        Audio604182 activity;

        EmptyPoster(Audio604182 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(GETTING_TRACK_INFO_DIALOG);
        }
    }

    /**
     * Uses the activity's private preferences, a different file from getPrefs, and defaults to the
     * top row.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Refresh action item; it is null before the menu exists or when refresh is removed, which is
     * why startRefreshProgress may have to defer.
     */
    private MenuItem refreshItem;

    /**
     * One fixed preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A controls colour of -1 leaves the controls background as it is; the theme colour always
     * goes on to applyThemeColors.
     */
    @Override
    protected final void applyColors(final int controlsColor, final int themeColor) {
        if (controlsColor != -1) {
            controlsBackgroundColor = controlsColor;
            LinearLayout controlsBox = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBox != null) {
                controlsBox.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(themeColor);
    }

    /**
     * Each entry uses the action as group id and the playlist index as item id;
     * onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, final int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(AUDIO_INFO, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add menu item to set track as phone ringtone, if device supports
            if (ringtoneEnabled && isWifiOnly()) {
                contextMenu.add(RINGTONE_TYPE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(NOTIFICATION_SOUND_TYPE, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(ALARM_SOUND_TYPE, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(SHARE_TYPE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, plus the uri when the
     * item has a URL, then wraps it in the listening_to string. For example title Song, album
     * Live, artist Band and no year give "Song (Live, Band)". An item without a title falls back
     * to its uri alone, and a null item to empty text.
     */
    private String describeTrack(AudioItem item) {
        String content = "";
        if (item != null) {
            String text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.hasUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
                content = text;
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    content = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, content);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative indexes are ignored; any other index starts that track and logs a play event.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getString(R.string.Audio604182_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604182");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604182_activity_title);
    }

    /**
     * Shared by all instances and consulted by shouldShowAds.
     */
    private static MivorioActivity.AdPolicy accessChecker = new MivorioActivity.AdPolicy();

    /**
     * Values 1 to 4 and 6 are context menu group ids; 1 to 3 also serve as runtime permission
     * request codes.
     */
    private static final int RINGTONE_TYPE = 1;

    private static final int NOTIFICATION_SOUND_TYPE = 2;

    private static final int ALARM_SOUND_TYPE = 3;

    private static final int SHARE_TYPE = 4;

    private static final int AUDIO_INFO = 6;

    /**
     * Group ids for cache and playback actions, handled in onContextItemSelected.
     */
    private static final int Audio604182_CACHE_OPTIONS_MENU_DOWNLOAD = 11;

    private static final int Audio604182_CACHE_OPTIONS_MENU_QUEUE = 12;

    private static final int Audio604182_CACHE_OPTIONS_MENU_STOP = 13;

    private static final int Audio604182_CACHE_OPTIONS_MENU_PLAY = 14;

    private static final int Audio604182_MENU_GO_TO_LIST = 15;

    private static final int Audio604182_MENU_PAUSE = 16;

    private static final int Audio604182_MENU_STOP = 17;

    private static final int Audio604182_MENU_RESUME = 18;

    private static final int Audio604182_CACHE_OPTIONS_MENU_REMOVE = 19;

    /**
     * Dialog ids form a separate namespace from menu groups, so the overlap with the sound type
     * values is harmless.
     */
    private static final int TRACK_INFO_DIALOG = 2;

    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, kept apart from the permission codes 1 to
     * 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * These keys store enum names, which loadShuffleMode and loadRepeatMode parse back with
     * valueOf.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private int controlsBackgroundColor;

    protected LinearLayoutManager layoutManager;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;

    /**
     * Set just before the info dialog is shown and cleared by OK or cancel; onPrepareDialog fills
     * the views only while it is true, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Item whose info is being fetched. The context menu sets it and the progress dialog's prepare
     * step reads it to start the task; it is parcelled on save.
     */
    AudioItem gettingInfo;

    private CacheSyncTask cacheTask;

    /**
     * Background lookup for the info dialog, cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    net.mivorio.dev528355.app520497.TrackInfoTask infoTask;

    /**
     * Set to false in onCreate and cleared once used in onServiceConnected or refreshPlaylistView.
     */
    private boolean playFirstOnConnect;

    /**
     * Remembers a refresh spinner request that came before the menu item existed;
     * onCreateOptionsMenu acts on it.
     */
    private boolean startProgressWhenReady;

    /**
     * Keeps the refresh menu item; it is set when the playlist is expandable and saved across
     * recreation.
     */
    private boolean refreshNeeded;

    /**
     * Selects the manager path over building from resources, and makes onStop save and onRestart
     * reload.
     */
    private boolean playlistExpandable;

    /**
     * This activity's list. isCurrentPlaylist compares it with the service's, and it may be
     * replaced by the service's instance, a loaded list or an expanded list.
     */
    private net.mivorio.dev528355.app520497.Playlist playlist;

    protected RecyclerView recyclerView;

    /**
     * Root of the inflated info dialog, kept for onPrepareDialog and for reading the scroll
     * position on save.
     */
    private View trackInfoView;

    @Override
    protected final boolean shouldShowAds() {

        return accessChecker.isAllowed(this, "none");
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

    /**
     * Continues the settings step. The grant is checked again with canWriteSettings rather than
     * read from resultCode; with a request still pending, the flow moves on to the storage
     * permission, and without the grant the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingType != -1) && (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingType, pendingTrackIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingTrackIndex = -1;
                }
                break;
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
     * Handles the playback controls. Play gives the service this list with retries reset and sends
     * the current index, or 0 without a playlist. Pause and stop go to the service whatever list
     * it holds.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        eventName();
                        getString(R.string.Audio604182_activity_title);
                        Analytics.logEvent("Audio", "Play", "Audio604182");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // When the service holds this list, the command goes to it; otherwise only the
                // playlist cursor moves and the rows are redrawn, so nothing starts playing.
                case R.id.prev:
                    if (isCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylist()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode rather than
                    // the playlist's field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for
                    // each step.
                    final Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song)
                            );
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs)
                            );
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off)
                            );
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
     * Runs on a background thread and reconciles the cache records with the files on disk and the
     * player, returning true when anything changed so onPostExecute redraws the rows. isCancelled
     * is checked on each item, so the cancel in onStop ends the loop early.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {

        Audio604182 activity;

        @Override
        protected Boolean doInBackground(final Object... params) {
            Playlist currentPlaylist = activity.playlist;
            AudioService player = activity.audioService;
            boolean result = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                final boolean cacheEnabled = CacheSettings.isEnabled();
                final boolean autoPlay = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    // The current item is taken from the player only when it holds this list;
                    // otherwise the empty item is used for the matching.
                    final boolean isCurrentPlaylist = currentPlaylist.isSameAs(player.getPlaylist());
                    AudioItem currentItem = (isCurrentPlaylist ? player.getCurrentItem() : net.mivorio.dev528355.app520497.AudioItem.empty());
                    final int itemCount = currentPlaylist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (activity.audioCacheService.isDownloaded(uriString)) {
                                net.mivorio.dev528355.app520497.CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                // A record flagged as downloaded whose file is missing, or whose
                                // cache is disabled, loses the flag; for example a deleted file
                                // ends with setDownloaded(false).
                                if (cacheItem.downloaded) {
                                    boolean hasLocalFile = (cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()));
                                    if (!hasLocalFile) {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == net.mivorio.dev528355.app520497.CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalFile = (cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()));
                                    if (hasLocalFile) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, net.mivorio.dev528355.app520497.CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                net.mivorio.dev528355.app520497.CacheItem.CacheState itemState = cacheItem.state;
                                // These state rules apply only inside the isDownloaded branch.
                                // With auto-download on, QUEUED cacheable non-live items are
                                // queued again; PLAYING or STREAMING records that are not the
                                // player's current item become STOPPED.
                                if (autoPlay && (itemState == net.mivorio.dev528355.app520497.CacheItem.CacheState.QUEUED)) {
                                    if (item.isCacheable() &&
                                            !item.type.isLiveStream()) {
                                        activity.audioCacheService.queue(item.uri);
                                    }
                                } else if (((itemState == net.mivorio.dev528355.app520497.CacheItem.CacheState.PLAYING) ||
                                        (itemState == CacheItem.CacheState.STREAMING)) &&
                                        (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uriString, net.mivorio.dev528355.app520497.CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The player's current item always gets its live state, STREAMING,
                            // PLAYING or PAUSED, whatever its cache record says.
                            if (isCurrentPlaylist && isCurrent) {
                                if (player.isPlaying()) {
                                    boolean isStreaming = (player.isStreaming());
                                    activity.audioCacheService.setStatus(uriString,
                                            (isStreaming ? net.mivorio.dev528355.app520497.CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                    result = true;
                                } else if (player.isPaused()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the downloaded-flag repairs run, since playback
                    // states cannot be checked.
                    final int itemCount = currentPlaylist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uriString = item.uri;
                            if (activity.audioCacheService.isDownloaded(uriString)) {
                                net.mivorio.dev528355.app520497.CacheItem cacheItem = activity.audioCacheService.getCacheItem(uriString);
                                if (cacheItem.downloaded) {
                                    boolean hasLocalFile = (cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()));
                                    if (!hasLocalFile) {
                                        activity.audioCacheService.setDownloaded(uriString, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == net.mivorio.dev528355.app520497.CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasLocalFile = (cacheEnabled &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getLocalPath(cacheItem.fileName)).exists()));
                                    if (hasLocalFile) {
                                        activity.audioCacheService.setDownloaded(uriString, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uriString, net.mivorio.dev528355.app520497.CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean changed) {
            // A cancelled task leaves the list alone, which avoids touching an activity that has
            // already stopped.
            if (isCancelled()) {
                return;
            }
            boolean hasChanged = ((changed != null) ? changed : false);
            if (hasChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter
                            = activity.recyclerView.getAdapter();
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

    /**
     * Expands the action view at once when the menu item exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private final void startRefreshProgress() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            startWhenReady = false;
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = startWhenReady;
    }

    /**
     * Clears the deferred flag too, so a later menu build does not restart the spinner.
     */
    private final void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Central check: the service exists and holds a list isSameAs this one. Receivers, controls
     * and the prev and next buttons act only when it is true.
     */
    private boolean isCurrentPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    private AdManager interstitialAd;

    /**
     * The item id carries the playlist index from onCreateItemContextMenu, and INVALID_POSITION
     * goes straight to super. Handled groups return true, and unknown groups are delegated.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        if (index != AdapterView.INVALID_POSITION) {

            Intent intent = null;

            switch (item.getGroupId()) {
                // Only records the item and shows the progress dialog; onPrepareDialog for that
                // dialog starts the actual lookup.
                case AUDIO_INFO:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            gettingInfo = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case RINGTONE_TYPE:
                    // Without the write-settings grant, the settings step runs first; otherwise
                    // the flow goes straight to the storage step.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(RINGTONE_TYPE, index);
                        } else {
                            requestSettingsPermission(RINGTONE_TYPE, index);
                        }
                    }
                    break;
                case NOTIFICATION_SOUND_TYPE:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(NOTIFICATION_SOUND_TYPE, index);
                        } else {
                            requestSettingsPermission(NOTIFICATION_SOUND_TYPE, index);
                        }
                    }
                    break;
                case ALARM_SOUND_TYPE:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(ALARM_SOUND_TYPE, index);
                        } else {
                            requestSettingsPermission(ALARM_SOUND_TYPE, index);
                        }
                    }
                    break;
                case SHARE_TYPE:
                    if (shareEnabled) {
                        if (playlist != null) {
                            final AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String contentText = describeTrack(selectedItem);
                                if (contentText.length() == 0) {
                                    contentText = getString(R.string.listening_to,
                                            net.mivorio.dev528355.app520497.TrackLabels.getLabel(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, contentText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Downloads a cacheable non-live track and hands over a PendingIntent that plays
                // it with this list's id and manager prefix, plus a PendingIntent to load the
                // saved playlist. Each PendingIntent gets its own RequestCodes.next() value as
                // request code. The bound cache service is called directly; without it, a DOWNLOAD
                // intent with AUTOPLAY carries the same PendingIntent.
                case Audio604182_CACHE_OPTIONS_MENU_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                int requestCode = net.mivorio.dev528355.app520497.RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = trackItem.title;
                                Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio604182_PlaylistManager.getActionPrefix());
                                if ((title != null) && !title.isEmpty()) {
                                    playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                                }
                                Intent loadIntent = net.mivorio.dev528355.app520497.Audio604182_PlaylistManager.createLoadIntent(this,
                                        "Audio604182_playlist.json");
                                playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, net.mivorio.dev528355.app520497.RequestCodes.next(), loadIntent, 0));

                                PendingIntent playPendingIntent =
                                        PendingIntent.getService(this, requestCode, playIntent, 0);

                                if (playPendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri, false, true,
                                                playPendingIntent);
                                    } else {
                                        Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                                        cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(cacheIntent);
                                    }
                                    eventName();
                                    getString(R.string.Audio604182_activity_title);
                                    Analytics.logEvent("Audio", "Play", "Audio604182");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues the download without auto play, through the service or a DOWNLOAD intent
                // with AUTOPLAY false.
                case Audio604182_CACHE_OPTIONS_MENU_QUEUE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queue(trackItem.uri);
                                } else {
                                    intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Stopping needs the bound cache service; without it, nothing happens.
                case Audio604182_CACHE_OPTIONS_MENU_STOP:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                audioCacheService.stopDownload(trackItem.uri);
                            }
                        }
                    }
                    break;
                case Audio604182_CACHE_OPTIONS_MENU_REMOVE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.delete(trackItem.uri);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case Audio604182_CACHE_OPTIONS_MENU_PLAY:
                case Audio604182_MENU_GO_TO_LIST:
                    playTrack(index);
                    eventName();
                    getString(R.string.Audio604182_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604182");
                    break;
                // Pause and stop apply only when the service holds this list and the chosen row is
                // its current track, so another row's menu cannot pause the track that is playing.
                case Audio604182_MENU_PAUSE:
                    if (audioService != null) {
                        if (isCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case Audio604182_MENU_STOP:
                    if (audioService != null) {
                        if (isCurrentPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds to the start: the player seeks to 0 when this row is current, the
                // cache's stored position for the uri is set to 0, and the rows are redrawn when
                // either happened.
                case Audio604182_MENU_RESUME:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrent = isCurrentPlaylist() && playlist.isCurrentIndex(index);
                            if (isCurrent) {
                                audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                            }
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(index);
                                audioCacheService.setPlaybackPosition(uri, 0);
                            }
                            if (isCurrent || (audioCacheService != null)) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the auto play extra and then
     * picks a playlist source. If the manager is idle, an expandable list is loaded through it and
     * anything else is built at once from resource arrays. If the manager is already busy, the
     * list it last produced is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604182_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id it has in its own layout.
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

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
        // Advise RecyclerView that item size is fixed, which allows optimizations
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Restore state when reconstructed
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // restored is true when a dialog was showing or an info lookup was pending, which
            // later limits the load age to 0.
            restored = showingTrackInfo;
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingInfo != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;
        // A load already in progress, for example one started before recreation, is not restarted;
        // its broadcast will update this instance.
        if (!Audio604182_PlaylistManager.isLoading(this)) {
            playlistExpandable = (net.mivorio.dev528355.app520497.Playlist.isExpandable(this,
                    R.array.Audio604182_track_types,
                    net.mivorio.dev528355.app520497.R.array.Audio604182_track_files));
            if (playlistExpandable) {
                refreshNeeded = true;
                // A fresh start accepts a saved playlist up to a day old
                boolean fullLoad = (!showingTrackInfo && !restored);
                // A restored instance passes 0 in the age extra.
                loadPlaylist(fullLoad ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built at once from the four resource arrays with the
                // stored modes and shown without any broadcast.
                net.mivorio.dev528355.app520497.Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604182/" + "playlist" + '_' + 89;
                expander = expander.fromResources(this,
                        R.array.Audio604182_track_files,
                        R.array.Audio604182_track_titles,
                        net.mivorio.dev528355.app520497.R.array.Audio604182_track_descriptions,
                        R.array.Audio604182_track_types);
                expander.expandMode = net.mivorio.dev528355.app520497.Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A first launch during a load still decides whether the list is expandable; a
            // recreation already has that flag from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = (net.mivorio.dev528355.app520497.Playlist.isExpandable(this,
                        R.array.Audio604182_track_types,
                        R.array.Audio604182_track_files));
                refreshNeeded = playlistExpandable;
            }
            playlist = Audio604182_PlaylistManager.getLastPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // An expansion already running shows the spinner again, so it stops only when its
            // broadcast arrives.
            if (Audio604182_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the active colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and then only prepared on each show, so the contents
     * are filled in onPrepareDialog; removeDialog forces a fresh build.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the wait stops the lookup and drops the item, so no
                                // late result opens the info dialog.
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    gettingInfo = null;
                                    removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * Keeps share in the toolbar only when enabled, and keeps refresh only for expandable lists,
     * starting a deferred spinner now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(menuInflater, menu);
    }

    /**
     * Cancels any running info lookup and drops the service reference before the activity is
     * destroyed; blinker.stop keeps it from touching views afterwards.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingInfo = null;
        audioService = null;
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Playlist.RepeatMode mode;
        Playlist.ShuffleMode shuffleMode;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                // Share text comes first from the service's title and the current item's URL, then
                // from the playlist's current track via describeTrack, and finally from
                // TrackLabels.
                String contentText = "";
                if ((audioService != null) && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        contentText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if ((item2 != null) && item2.hasUrl()) {
                        if (contentText.length() > 0) {
                            contentText += " ";
                        }
                        contentText += item2.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();
                    contentText = describeTrack(item2);
                }
                if (contentText.length() == 0) {
                    contentText = getString(R.string.listening_to,
                            net.mivorio.dev528355.app520497.TrackLabels.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, contentText);
                startActivity(intent);
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to it once the new list arrives.
                saveListPosition();
                expandPlaylist();
                eventName();
                getString(R.string.Audio604182_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604182");
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            // The shuffle choices leave result false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            // Repeat choices apply only while a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    result = true;
                }
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so restoreListPosition can return to it.
        super.onPause();
        saveListPosition();
        retaining = false;
    }

    /**
     * For the info dialog, each section is shown only when its text is non-empty and hidden along
     * with its heading and rule otherwise. For the progress dialog, the lookup for gettingInfo
     * starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the new text has not been laid out yet,
                            // and scrolling before layout would not reach trackInfoScrollY.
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem item = gettingInfo;
                if (item != null) {
                    // Live streams use a stream lookup unless their uri equals lastBad7Html, in
                    // which case the dialog opens at once with an empty result.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            gettingInfo = item;
                            StreamInfoTask.ResultListener listener = new Audio604182_TrackInfoResultListener(this, item);
                            StreamInfoTask streamInfoTask = new net.mivorio.dev528355.app520497.StreamInfoTask(listener);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            displayTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        gettingInfo = item;
                        TrackInfoListener trackInfoListener = new Audio604182_TrackInfoLoadedListener(this, item);
                        // Assets are opened from the playlist folder, giving "folder/name" when a
                        // folder is set, and read by an AssetInfoTask; other items are fetched by
                        // a RemoteInfoTask. Both report through the listener to displayTrackInfo.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new net.mivorio.dev528355.app520497.AssetInfoTask(trackInfoListener);
                            infoTask = assetInfoTask;
                            try {
                                String assetName = item.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                String fileName = assetName;
                                if ((assetFolder != null) && !"".equals(assetFolder)) {
                                    fileName = assetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor inputStream = getAssets().openFd(fileName);
                                assetInfoTask.execute(new AssetFileDescriptor[]{inputStream});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                gettingInfo = null;
                                if (handler != null) {
                                    handler.post(new ErrorPoster(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new net.mivorio.dev528355.app520497.RemoteInfoTask(trackInfoListener);
                            infoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item, the progress dialog is removed in a posted runnable, which
                    // runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new EmptyPoster(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the radio items for the stored shuffle and repeat modes each time the menu opens; an
     * unknown repeat value checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.RepeatMode mode;
        int id;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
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
     * The request code is the sound type stored in pendingType. A grant sets the track with the
     * stored index, and the pending request is cleared in every case, including denial or an empty
     * result from an interrupted request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_TYPE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * When the activity comes back, an expandable list is rebuilt from the manager's last status:
     * EXPANDED expands again and SAVED reloads with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio604182_PlaylistManager.loadStatus(this);
            if (status == net.mivorio.dev528355.app520497.PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == net.mivorio.dev528355.app520497.PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the live dialog only while it is showing; otherwise the
     * last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (gettingInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingInfo);
        }
        outState.putString("LastBad7Html", lastBad7Html);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent and the cache service, and registers the
     * receivers for player, ringtone and playlist manager broadcasts. updateControls may run
     * before the connection arrives; it then draws the idle state, and onServiceConnected redraws
     * it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = net.mivorio.dev528355.app520497.PodcastPreferences.getPlayerType(this);

        // Bind the audio service unless already bound or binding
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updateControls();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving one.
        if (playlistExpandable) {
            if (!Audio604182_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the cache check task
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unbinding also undoes a bind whose connection has not arrived; both flags are reset so
        // the next onStart binds again.
        if (serviceBinding || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next start looks them up again, and the spinner is
        // stopped because the manager's broadcast can no longer reach this receiver.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Reacts to the playlist manager. Loaded and expanded lists replace the current one while
     * keeping the stored modes; not-loaded triggers an expansion; an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Switch from saved playlist to newly-loaded one
            if ("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no list or holds an equal one, so the service is handed the new list too.
                boolean serviceUsesPlaylist =
                        ((audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist)));
                // Keep selected repeat and shuffle modes
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // Replace playlist with loaded one
                Playlist loadedPlaylist =
                        net.mivorio.dev528355.app520497.Audio604182_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Save the loaded playlist
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();

                    // A service still paused on this list gets its blinking time back after the
                    // swap.
                    if ((audioService != null)
                            && isCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // No saved playlist: expand it from resources
            if ("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }

            // Playlist is fully expanded
            else if ("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, but without a save, because the expand request
                // asked the manager to save after expanding.
                boolean serviceUsesPlaylist =
                        ((audioService != null) && ((audioService.getPlaylist() == null)
                                || audioService.getPlaylist().isSameAs(playlist)));
                // Keep selected repeat and shuffle modes
                Playlist.RepeatMode newRepeatMode = getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getShuffleMode();
                // Replace playlist with expanded one
                net.mivorio.dev528355.app520497.Playlist expandedPlaylist =
                        net.mivorio.dev528355.app520497.Audio604182_PlaylistManager.getLastPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshProgress();

                return;

            } else if ("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;

            } else if ("net.mivorio.dev528355.app520497.Audio604182.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING changes anything here.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

            return;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the service's broadcasts to the controls, but only while the service holds this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // If we are not current playlist, the broadcasts are not for us
            if (!isCurrentPlaylist()) {
                return;
            }
            // UI update for service state change
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra(
                        "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws for a name that is not a PlaybackState, and NullPointerException
                // when the extra is missing.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    case Playing:
                        // Playing calls updateControls, which also restarts the once-a-second
                        // polling.
                        updateControls();
                        updatePlayButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        // Blink the current time while paused
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the position and clears a real title to empty text,
                        // leaving no_track in place.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the new title and the pause button at once, before any
                    // position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Playing position changed. Update seekbar
            if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only once a seek bar has been found by updateControls.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(net.mivorio.dev528355.app520497.TimeFormatter.format(position));
                }
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            // Now playing text changed; cleared when stopped
            if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra(
                        "net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while stopped, a real title is cleared to empty
                // text, as in the Stopped state above.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
                return;
            }
            // Playback error reported by the service
            if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String errMsg = intent.getStringExtra(
                        "net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                // A playback error message replaces the track title.
                if (errMsg != null) {
                    setTrackTitle(errMsg);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ringtone was set
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            // Ringtone could not be set
            else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {

            }

            return;
        }
    }

}
