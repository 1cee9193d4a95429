/*
 * Runs a screen that lists a playlist of audio tracks and controls playback through a bound
 * AudioService, while a bound AudioCacheService keeps track of downloaded copies. onStart binds
 * both services and registers local broadcast receivers for playback state, ringtone results and
 * playlist manager events, and onStop undoes each of these and asks for the playlist to be saved.
 * The playlist is either built at once from resource arrays or loaded and expanded in the
 * background by Audio604191_PlaylistManager. Each playlist that arrives is synced into the service
 * and handed to the RecyclerView adapter. Shuffle and repeat modes live in shared preferences and
 * are copied into both the local playlist and the service's playlist, and context menu groups
 * route a row to playback, caching, sharing, track info or setting it as a system sound.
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

public class Audio604191
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean ENABLE_FOR_ALL_AUTOMATIC_VARIANTS = true;
    /**
     * Shared by every instance of this screen; shouldShowAds asks it whether ads may appear under
     * the "none" key.
     */
    private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();
    /**
     * Background color of the music_controls bar, stored by applyColors whenever a color other
     * than -1 is passed.
     */
    private int controlsColor;
    /**
     * Last text put in the controls bar title; saved under "StatusText". Other code compares it
     * against the no_track string to decide whether the service's title should replace it.
     */
    private String trackTitle;
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background pass that matches cache entries to the playlist; started each time the cache
     * service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * List shown in the RecyclerView. It is replaced by the service's own instance when the two
     * are isSameAs, so that cursor and player state agree with what is playing.
     */
    private Playlist playlist;
    /**
     * Content view of the track info dialog (id 2); inflated in onCreateDialog and filled on each
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Index handed to TrackLabels.getLabel for the fallback share text when a track label comes
     * out empty; nothing in this class changes it from -1.
     */
    int labelIndex = -1;

    // --- Track info
    int trackInfoScrollY;
    /**
     * Track info strings filled by setTrackInfo, shown by onPrepareDialog for dialog 2, and saved
     * and restored under matching bundle keys so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up; non-null from the context menu choice until
     * showTrackInfo or a cancel clears it. It is saved as a Parcelable so the lookup can restart
     * after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info lookup; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is compared from lookup callbacks; a live stream whose URL equals this
     * value skips the network lookup in onPrepareDialog.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * gates the load in onCreate and onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available; each
     * attempt in onServiceConnected or refreshList clears it so it fires at most once.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Sound assignment waiting on a permission prompt or the system settings screen: the type is
     * the context menu group (1 ringtone, 2 notification, 3 alarm) and the index is the playlist
     * row; -1 in either field means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view shows progress; null while the menu is not built or when
     * needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Progress that was asked for before the menu existed; onCreateOptionsMenu starts it once
     * refreshItem is found. Saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is on screen; both of the dialog's exits set it back to
     * false.
     */
    boolean showingTrackInfo;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask pendingTask;
    /**
     * One Toast reused by showToast so a new message replaces the text of the previous one instead
     * of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are recomputed by applyThemeColors from onCreate; primaryColor tints the active
     * controls and secondaryColor the inactive shuffle and repeat indicators.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * serviceBound becomes true only once onServiceConnected runs, while bindRequested marks that
     * bindService was called. Together they stop onStart and playTrack from binding twice and tell
     * onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches read by onCreateItemContextMenu, onContextItemSelected and
     * onCreateOptionsMenu to decide which entries appear and act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on each blink tick so the elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it; used to
     * defer dialog changes out of onPrepareDialog and lookup callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent. Consumed at the
     * first point where both playlist and service exist, either in onServiceConnected or in
     * refreshList.
     */
    private int pendingAutoPlay = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Receives the playback service. On connect it syncs controls, reconciles the playlists and
     * runs any pending auto-play; on disconnect it only clears serviceBound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a serviceRef whose get() yields the service instance; a null
            // result leaves audioService null and skips the playlist block below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            updateControls();
            // If the service is paused on this screen's playlist, the elapsed time starts blinking
            // right away instead of waiting for the next STATE_CHANGED broadcast.
            if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // Three cases: the service has no playlist or an empty one, so it takes ours; it holds
            // the same playlist, so we adopt its instance; or it plays some other list, which is
            // left alone.
            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist;
                if((servicePlaylist = audioService.getPlaylist()) == null || servicePlaylist.size() == 0)
                {
                    // Service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else if(playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's instance keeps the current index and player state
                    // that the adapter shows equal to what is actually playing.
                    playlist = servicePlaylist; // Update with current
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // Auto-play runs only if the service is stopped, or is paused on a different list;
                // Java binds && before ||. For example, a service paused on this playlist keeps
                // its position, and one playing another list is not interrupted.
                if(pendingAutoPlay >= 0) {
                    boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                    if(audioService.isStopped() || audioService.isPaused() && !playingCurrent)
                        playTrack(pendingAutoPlay);
                    // Cleared whether or not a track started, so the launch request never replays
                    // on a later reconnect.
                    pendingAutoPlay = -1;
                    autoPlayFirst = false;
                }
                else if(autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons are refreshed here because getShuffleMode and getRepeatMode can fall back to
            // the service's modes once it is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, selects its data file and starts one CacheSyncTask per
     * connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is set first; then the per-screen file name is passed to
            // mergeAndDelete, and only after both calls does the sync task start.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio604191_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads owner fields from its background thread, so it needs the outer
            // instance assigned before execute.
            cacheSyncTask.owner = Audio604191.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flags are cleared here; a running CacheSyncTask checks cacheService itself.
            cacheBound = false;
            pendingTask = null;
        }
    };

    /**
     * Each tick toggles the elapsed time label so a paused position flashes; started on Paused and
     * stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Progress loop that reposts itself every 1000 ms while the service reports isPlaying; it ends
     * by itself once playback stops or once onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none. ProgressBar clamps setProgress(-1)
                // to its minimum, and the label shows 0:00 instead of a formatted negative time.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if(audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * True only while external storage is mounted; assignSound needs it before handing a track to
     * SetRingtoneService.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String format(int position) {
        return TimeFormatter.format(position);
    }

    public Audio604191() {
    }

    /**
     * Builds the row menu. The group id carries the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, which onContextItemSelected
     * decodes. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist currentPlaylist;
        if((currentPlaylist = playlist) != null && currentPlaylist.isValidIndex(position)) {
            AudioItem item = currentPlaylist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; a null item still gets the
                // sound and share entries under a generic header.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, while notification and alarm sounds
            // need only their switches.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Activity class names come from a string array resource.
     */
    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored; any other row is
     * played through playTrack and logged as a Play event.
     */
    @Override
    public final void onItemClick(int position) {
        if(position < 0)
            return;
        playTrack(position);
        getEventName();
        getString(R.string.Audio604191_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604191");
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio604191_activity_title);
    }

    /**
     * Ads are allowed only when the shared policy permits them for this screen.
     */
    @Override
    protected final boolean shouldShowAds() {
        return adPolicy.isAllowed(this, "none");
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the banner into contentAdLayout after the base class refresh.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 in the first argument leaves the controls background alone. The second argument goes to
     * applyThemeColors, where -1 means the color is taken from the toolbar theme.
     */
    @Override
    protected final void applyColors(int i, int j) {
        LinearLayout linearLayout;
        if(i != -1) {
            controlsColor = i;
            linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null)
                linearLayout.setBackgroundColor(controlsColor);
        }
        applyThemeColors(j);
    }

    /**
     * Picks primaryColor (the explicit color, or the contrast color of the toolbar theme's
     * primary) and derives secondaryColor as the inactive variant. If the theme attribute resolves
     * to 0 with color -1, primaryColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int accentColor = ThemeUtils.getPrimaryColor(this, themeResId);
                primaryColor = ThemeUtils.getContrastColor(accentColor);
            }
        }
        else
            primaryColor = color;
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int accentColor = ThemeUtils.getPrimaryColor(this, themeResId);
            secondaryColor = ThemeUtils.getInactiveColor(accentColor, primaryColor);
        }

        // Track Controls
        // --------------
        ImageView imageView = (ImageView) findViewById(R.id.play);
        // Play, pause, previous, next, title and both time labels get primaryColor. Shuffle and
        // repeat start with secondaryColor; updateShuffleIcon and updateRepeatIcon later turn the
        // active one to primaryColor.
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);

    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If the
     * permission is now granted, the stored assignment continues through tryAssignSound; otherwise
     * it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case 50:
                if(canWriteSettings()) {
                    // Both halves must still be set; a dialog cancel or permission result may
                    // already have reset them to -1.
                    if(pendingType != -1 && pendingIndex != -1)
                        tryAssignSound(pendingType, pendingIndex);
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop go to the service as started-service
     * intents; previous and next move the service only when it plays this playlist; shuffle and
     * repeat change the modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int i = view.getId();
            if(i == R.id.play) {
                if(audioService != null) {
                    // Play gives this screen's playlist to the service even if it was playing
                    // another list, then starts at that playlist's current index, or 0 when there
                    // is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getString(R.string.Audio604191_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604191");
                }
            }
            else if(i == R.id.pause) {
                if(audioService != null ) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if(i == R.id.stop) {
                if(audioService != null ) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if(i == R.id.prev) {
                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the local cursor moves and the list redraws; nothing starts
                // playing.
                if(isPlayingCurrent()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                }
                else {
                    if(playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(i == R.id.next) {
                // Same split as previous: the service advances, or only the local cursor moves,
                // with MANUAL as the advance reason.
                if(isPlayingCurrent()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if(playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if(i == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; setShuffleMode shows the
                // matching confirmation toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if(i == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new state.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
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
    }

    /**
     * The item id is the row position set when the menu was built, and -1 means the item did not
     * come from that menu. Group ids pick the action: 1 to 3 sound assignment, 4 share, 6 info, 11
     * to 13 and 19 cache, 14 to 18 playback. Groups not listed fall to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int action = item.getItemId();
        if(action == -1) {
            return(super.onContextItemSelected(item));
        }
        AudioItem audioItem;
        switch(item.getGroupId()) {
            // Setting a system sound needs WRITE_SETTINGS first. Without it, requestWriteSettings
            // stores the group and row and explains before opening the system screen; the group
            // number becomes the pending type.
            case 1: {
                if(ringtoneEnabled) {
                    if(canWriteSettings()) tryAssignSound(1, action);
                    else requestWriteSettings(1, action);
                }
            }
            break;

            case 2: {
                if(notificationEnabled) {
                    if(canWriteSettings()) tryAssignSound(2, action);
                    else requestWriteSettings(2, action);
                }
            }
            break;

            case 3: {
                if(alarmEnabled) {
                    if(canWriteSettings()) tryAssignSound(3, action);
                    else requestWriteSettings(3, action);
                }
            }
            break;

            // Share sends plain text with the track label, or the listening_to fallback when the
            // label is empty; a missing playlist or item shows an error toast instead.
            case 4: {
                if(shareContextEnabled) {
                    intent = null;
                    if(playlist != null) {
                        audioItem = playlist.getItem(action);
                        if(audioItem != null) {
                            String label = buildTrackLabel(audioItem);
                            if(label.length() == 0)
                                label = getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, label);
                        }
                        else Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) startActivity(intent);
                }
            }
            break;

            // Stores the row item and opens the progress dialog; onPrepareDialog for id 3 then
            // starts the actual lookup.
            case 6: {
                if(playlist != null) {
                    audioItem = playlist.getItem(action);
                    if(audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            break;

            // Download-then-play: builds a PLAY intent for this row and wraps it in a
            // PendingIntent, together with a pending playlist LOAD intent so the service can
            // reload this playlist. Both are handed to the cache service with the download. Live
            // streams and non-cacheable items are skipped.
            case 11: {
                if(playlist != null) {
                    audioItem = playlist.getItem(action);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodes.next().
                        // PendingIntents with equal intents and equal request codes resolve to the
                        // same token, so with flags 0 an older token's extras would be reused.
                        int nextRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", action);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604191_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        {
                            Intent loadIntent = Audio604191_PlaylistManager.createLoadIntent(this, "Audio604191_playlist.json");
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        }
                        PendingIntent playIntent = PendingIntent.getService(this, nextRequestCode, intent, 0);
                        if(playIntent != null) {
                            // A bound cache service is called directly. Otherwise the cache
                            // service is started with a DOWNLOAD intent carrying the same URI,
                            // autoplay flag and play intent.
                            if(cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", playIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getString(R.string.Audio604191_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604191");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Queues a download without playing, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if(playlist != null) {
                    audioItem = playlist.getItem(action);
                    if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null)
                            cacheService.enqueueDownload(audioItem.uri);
                        else {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Cancel reaches the cache service only while it is bound; with no binding the choice
            // does nothing.
            case 13: {
                if(playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(action);
                    if(audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            // Delete goes to the bound cache service, or falls back to a DELETE intent that starts
            // it.
            case 19: {
                if(playlist != null) {
                    audioItem = playlist.getItem(action);
                    if(audioItem != null) {
                        if(cacheService != null)
                            cacheService.deleteDownload(audioItem.uri);
                        else {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            // Both play groups behave the same: play the row and log a Play event.
            case 14:
            case 15: {
                playTrack(action);
                getEventName();
                getString(R.string.Audio604191_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604191");
            }
            break;

            // Pause acts only when the row is the current track of the playlist the service is
            // playing; it also resets retries and turns off auto start first.
            case 16: {
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Stop uses the same current-row check as pause.
            case 17: {
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            break;

            // Restart from the beginning. For the current track the service seeks to 0 and any
            // cached progress is reset; for other rows only the cached progress is reset, and only
            // if the cache service is bound. The list redraws only when something changed.
            case 18: {
                if(audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(action)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setProgress2(playlist.getUri(action), 0);
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress2(playlist.getUri(action), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

            default:
                return(super.onContextItemSelected(item));
        }

        return true;
    }

    /**
     * Inflates the control bar, wires its buttons, restores saved state and then gets a playlist
     * in one of three ways, ending with volume keys, ads, rotation and theme colors.
     */
    @Override
    public void onCreate(Bundle bundle) {
        ViewStub viewStub;
        Intent intent;
        boolean savedSate;
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604191_activity_title);

        // The controls come from a ViewStub; setInflatedId(-1) is View.NO_ID, so the inflated view
        // keeps the id given in its own layout.
        viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The recycler is used without a null check here and in many handlers, so audio_main must
        // provide R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        {
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        }

        // Restores the fields written by onSaveInstanceState under the same keys.
        if(bundle != null) {
            savedSate = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedSate;

            lastBadHtml = bundle.getString("LastBad7Html");

            // A lookup that was in progress counts like an open dialog: savedSate becomes true,
            // which later asks for a load with no age allowance.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
                savedSate = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // The saved title is shown at once so the bar is not blank until the service connects.
            trackTitle = bundle.getString("StatusText");
            if(trackTitle != null)
                setTrackTitle(trackTitle);

            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
            savedSate = false;

        intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the
        // auto-play request.
        if(intent != null && bundle == null) {
            pendingAutoPlay = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is idle, an expandable playlist is loaded in the background; otherwise
        // it is built at once from resources. While the manager is busy, this screen adopts
        // whatever playlist it already holds.
        if(!Audio604191_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio604191_track_types, R.array.Audio604191_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                // The load allows a saved copy up to 86400000 ms (one day) old, or passes 0 when a
                // track info dialog was showing or pending before recreation.
                requestPlaylistLoad(!showingTrackInfo && !savedSate ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // Same id as expandPlaylist uses, so resource-built and expanded versions of this
                // playlist share one identity string.
                playlistExpander.id = "Audio604191/playlist_98";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio604191_track_files, R.array.Audio604191_track_titles, R.array.Audio604191_track_descriptions, R.array.Audio604191_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.name = getClass().getName();

                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else {
            // On a fresh start the expandable flag is computed here. After recreation the restored
            // flags are kept as saved.
            if(bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio604191_track_types, R.array.Audio604191_track_files);
                needRefresh = playlistExpandable;
            }
            playlist = Audio604191_PlaylistManager.getCurrentPlaylist();
            if(playlist != null) {
                refreshList();
            }
            // If the manager is still expanding, the refresh progress shows until
            // PLAYLIST_EXPANDED or an ERROR broadcast stops it.
            if(Audio604191_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is captured once per creation and stored in displayRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 tells applyThemeColors to derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog, and its OK button and cancel both clear showingTrackInfo. Id
     * 3 is an indeterminate progress dialog whose cancel stops the running lookup. Other ids go to
     * the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder busyBuilder = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info);
                dialog = busyBuilder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled and the dialog removed; removeDialog
                        // makes the next showDialog(3) build a new dialog.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default: {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }

    /**
     * Keeps the share item on the action bar when enabled and keeps the refresh item only when
     * needRefresh. A progress request deferred before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // refreshItem must be set before startRefreshing, otherwise the request would only be
        // deferred again.
        if(needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshing();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return(super.createOptionsMenu(menuInflater, menu));
    }

    /**
     * Cancels any lookup and stops blinking so no callback or tick runs against a destroyed
     * screen.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if(blinkTimer != null)
            blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * shuffleChanged1 records whether this method handled the item. Shuffle items leave it false,
     * so the base class result decides their return value, and repeat items count only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean shuffleChanged1 = false;
        int itemId = item.getItemId();
        int resId = itemId;
        switch (resId) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    shuffleChanged1 = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    shuffleChanged1 = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    shuffleChanged1 = true;
                }
                break;
            case R.id.stop:
                shuffleChanged1 = true;
                Intent intent;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                shuffleChanged1 = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                shuffleChanged1 = true;

                String label;
                // The share text uses the service's now-playing title when it has a track, with
                // the current item's URL appended. Otherwise it uses the local current item's
                // label, and the listening_to fallback label when both are empty.
                if(audioService != null && audioService.hasTrack()) {
                    label = audioService.getTrackTitle();
                    if(label != null && label.length() > 0 && !label.equals(getString(R.string.no_track)))
                        label = getString(R.string.listening_to, label);
                    else
                        label = "";
                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null && audioItem.hasUrl()) {
                        if(label.length() > 0)
                            label += " ";
                        label += audioItem.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    label = buildTrackLabel(playlist.getCurrentItem());
                }
                else {
                    label = "";
                }

                // An empty label gets the generic listening_to text built from TrackLabels.
                if(label.length() == 0)
                    label = getString(R.string.listening_to, TrackLabels.getLabel(this, labelIndex));
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, label);
                startActivity(sendIntent);
                break;
            case R.id.refresh:
                shuffleChanged1 = true;

                // The scroll position is saved before expanding because the expanded list is
                // swapped in later by refreshList, which scrolls back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604191_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604191");
                break;
        }
        return shuffleChanged1 || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first fully visible row, player state and current track each time the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For id 2, each section (artist, album, year, stream info, description) shows its heading,
     * line and text only when its string is non-empty. For id 3, it starts the lookup that suits
     * the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if(id == 2) {
            // The dialog is filled only while it is meant to be showing, and only once its view
            // has been inflated.
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null) {
                    // An empty or missing title shows the track_has_no_title text instead of a
                    // blank line.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View separatorView = trackInfoView.findViewById(R.id.artist_line);
                TextView detailsView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if(detailsView != null) {
                        detailsView.setText(trackInfoArtist);
                        detailsView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if(detailsView != null)
                        detailsView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                separatorView = trackInfoView.findViewById(R.id.album_line);
                detailsView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if(detailsView != null) {
                        detailsView.setText(trackInfoAlbum);
                        detailsView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if(detailsView != null)
                        detailsView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                separatorView = trackInfoView.findViewById(R.id.year_line);
                detailsView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if(detailsView != null) {
                        detailsView.setText(trackInfoYear);
                        detailsView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if(detailsView != null)
                        detailsView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorView = trackInfoView.findViewById(R.id.shoutcast_line);
                detailsView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if(detailsView != null) {
                        detailsView.setText(trackInfoShoutcast);
                        detailsView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if(detailsView != null)
                        detailsView.setVisibility(View.GONE);
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                separatorView = trackInfoView.findViewById(R.id.description_line);
                detailsView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(headerView != null)
                        headerView.setVisibility(View.VISIBLE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.VISIBLE);
                    if(detailsView != null) {
                        detailsView.setText(trackInfoDescription);
                        detailsView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content; scrolling before layout would have no height to scroll
                            // into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(headerView != null)
                        headerView.setVisibility(View.GONE);
                    if(separatorView != null)
                        separatorView.setVisibility(View.GONE);
                    if(detailsView != null)
                        detailsView.setVisibility(View.GONE);
                }
            }
        }
        else if(id == 3) {
            // Lookup entry point: live streams use StreamInfoTask, packaged assets use
            // AssetInfoTask, and everything else uses RemoteInfoTask. Every path ends in
            // showTrackInfo, which swaps the progress dialog for dialog 2.
            AudioItem item = trackInfoItem;
            if (item != null) {
                // A stream URL equal to lastBadHtml skips the network and shows the item's own
                // data at once with an empty result.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener callbacks = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoLoaded(LoadResult result) {
                                showTrackInfo(item, result);
                            }

                            public void onProgressUpdate(LoadResult result) {

                            }

                            public void onCancelled(LoadResult result) {

                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }

                // Non-stream results go through Audio604191_TrackInfoLoadedListener, which
                // receives this activity and the item.
                trackInfoItem = item;
                TrackInfoListener callbacks = new Audio604191_TrackInfoLoadedListener(this, item);

                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                    trackInfoTask = assetInfoTask;
                    try {
                        String fileName = item.uri;
                        String dirName = playlist != null ? playlist.folder : null;
                        String path;
                        // The asset path is the playlist folder joined to the item URI. For
                        // example, folder "music" and uri "a.mp3" give "music/a.mp3", while a null
                        // or empty folder leaves "a.mp3".
                        if (dirName != null && !"".equals(dirName)) {
                            path = dirName + "/" + fileName;
                        } else {
                            path = fileName;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callbacks);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }

            // With no item left, for example after a cancel, the progress dialog is removed on a
            // later pass of the loop instead of from inside its own preparation.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if(subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS ticks the off
                // entry.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending type that tryAssignSound passed (1, 2 or 3). A grant assigns
     * the pending row, with alarm mapped to ringtone type 4, and the pending state is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignSound(pendingIndex, 1);
                }
            }
            break;
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignSound(pendingIndex, 2);
                }
            }
            break;
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    assignSound(pendingIndex, 4);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For expandable playlists, returning to the screen refreshes ads and then, based on the
     * manager's saved status, either re-expands or reloads a saved copy no older than one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604191_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                requestPlaylistLoad(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the fields that onCreate reads back under the same keys, including the lookup item
     * only while one is running.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        AudioItem pendingItem;
        if((pendingItem = trackInfoItem) != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the last
        // stored value is written.
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // App State
        bundle.putString("StatusText", trackTitle);
    }

    /**
     * Binds the playback and cache services and registers the three local receivers once per
     * start, then shows the control state the service currently allows.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested is set before binding, so a second onStart before the connection arrives
        // does not bind again.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set right after binding, not on connect, so onStop unbinds even if the
        // connection never arrived.
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // Receivers are created only when null and are unregistered and nulled in onStop, so each
        // start registers exactly one of each.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the service connects this shows the idle state; onServiceConnected calls it again
        // with the service.
        updateControls();
    }

    /**
     * Asks for a save, cancels the cache sync, unbinds both services, drops the receivers and
     * forgets views that the periodic updates touch.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is requested only for expandable playlists and only when the manager is not
        // already saving or expanding.
        if(playlistExpandable && !Audio604191_PlaylistManager.isSavingOrExpanding(this)) {
            requestPlaylistSave();
        }

        // The sync task is cancelled before the cache service is unbound so it stops its loop
        // early.
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if(cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(bindRequested || serviceBound) {
            unbindService(serviceConnection);
            {
                serviceBound = false;
                bindRequested = false;
            }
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

        // With seekBar null, progressUpdater and POSITION_CHANGED stop updating; trackTitleView is
        // looked up again on next use.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * in refreshAnimating so onCreateOptionsMenu starts it later.
     */
    private void startRefreshing() {
        boolean deferred = true;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            deferred = false;
        }
        refreshAnimating = deferred;
    }

    /**
     * Collapses the progress view and clears any deferred request.
     */
    private void stopRefreshing() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Looks the seek bar up again each call. With the service playing this screen's playlist it
     * enables seeking, shows title, position and duration and starts the one-second progress loop.
     * Otherwise every control is reset to the idle state.
     */
    private void updateControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingCurrent()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the bar text only when no title view is cached,
                    // no title was set, or it still shows no_track, so a now-playing text from a
                    // broadcast is not overwritten.
                    if(trackTitleView == null || trackTitle == null || trackTitle.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getTrackTitle());
                    String timeText;
                    int i = audioService.getPosition();
                    if(i != -1) {
                        seekBar.setProgress(i);
                        timeText = format(i);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int time = audioService.getDuration();
                    setTotalTime(time != -1 ? format(time) : "0:00");

                    // Starts progressUpdater, which keeps reposting itself for as long as the
                    // service keeps playing.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. A user drag seeks the service only if it
                // still plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                if(isPlayingCurrent())
                                    audioService.seekTo(progress);
                                String text = format(progress);
                                setCurrentTime(text);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayingControls(audioService.isPlaying());
            }
            else {
                // Idle state: seeking disabled, play button visible, zero times, no_track title,
                // blinking stopped and rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayingControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter  = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Zeroes the bar and the time label, looking the bar up again if onStop cleared it.
     */
    private void resetProgress() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Pause shows only when playback is running and the service plays this screen's playlist; for
     * example, while another playlist plays, play stays visible here.
     */
    private void setPlayingControls(boolean playing) {
        boolean showPause = playing && isPlayingCurrent();

        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the local cursor to the index and, if both the adapter item and the service exist,
     * gives the playlist to the service and starts it at that index. Without a service, only the
     * cursor moves.
     */
    private void playTrack(int index) {
        if(playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem audioItem;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((audioItem = adapter != null? (AudioItem)adapter.getItem(index) : null) != null) {
            AudioService service;
            if((service = audioService) != null) {
                service.setPlaylist(playlist);
                service.retryCount = 0;
                service.setAutoStart(false);
                Intent intent = new Intent(service.getPlayAction(), null, this, service.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing the cached title view makes updateControls take the service's title for
                // the new track.
                trackTitleView = null;
                // If the connection is not up yet, binding with the same intent makes
                // onServiceConnected refresh the controls once it arrives.
                if(!serviceBound) {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Records the request, then makes sure the app may write external storage. It shows a
     * rationale or the system prompt, using the menu group as request code, and assigns at once
     * when permission is already held.
     */
    private void tryAssignSound(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        boolean storagePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if(!storagePermission) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Passing pendingType as the request code lets
                                // onRequestPermissionsResult tell which sound kind was asked for.
                                ActivityCompat.requestPermissions(Audio604191.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                        /* default, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL */
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale to show, the system prompt opens directly; the pending
                // values stay until the result arrives.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Menu group ids map to ringtone types: 1 ringtone, 2 notification, 3 alarm (type 4)
            switch(type) {
                case 1:
                    assignSound(index, 1);
                    break;
                case 2:
                    assignSound(index, 2);
                    break;
                case 3:
                    assignSound(index, 4);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Checks for mounted storage, a valid row and a non-stream item, then starts
     * SetRingtoneService with the item, the playlist folder and the ringtone type (1, 2 or 4).
     * Each failed check shows a toast naming the problem.
     */
    private void assignSound(int index, int type) {
        if(isStorageMounted()) {
            AudioItem item;

            if(playlist != null) {
                item = playlist.isValidIndex(index)? playlist.getItem(index) : null;
                if(item != null) {
                    // Live streams cannot become system sounds; the toast names the kind through
                    // getTypeLabel, which accepts only 1, 2 and 4.
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                    else if(hasPhone() || type != 1) {
                        // Notification and alarm sounds always reach this point, while a ringtone
                        // reaches it only on a device with a phone radio.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps ringtone types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. Any other
     * value, including the menu group 3, throws IllegalArgumentException, so callers must map the
     * group first.
     */
    private String getTypeLabel(int type) {
        int id = -1;
        switch(type) {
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
     * Stores the pending assignment and asks before opening the system write-settings page;
     * declining or cancelling drops the pending values.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this application only.
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        // 50 is the request code that onActivityResult checks to continue the
                        // assignment.
                        startActivityForResult(intent, 50);
                        break;

                    /* default, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL */
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Installs or updates the adapter with the current playlist, scrolls to the saved row and then
     * runs any pending auto-play, at most once.
     */
    private void refreshList() {
        if(recyclerView == null) {
            return;
        }

        // Swap in the new playlist
        if(recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as context, context menu
            // listener and click listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604191));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        // Now play the song indicated, if any
        if(playlist != null && audioService != null) {
            // Uses the same play rule as onServiceConnected: play only when the service is
            // stopped, or paused on another list.
            if(pendingAutoPlay >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playingCurrent)
                    playTrack(pendingAutoPlay);
                pendingAutoPlay = -1;
            }
            else if(autoPlayFirst) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !playingCurrent)
                    playTrack(0);
            }
            else {
                // With nothing pending it returns early, leaving autoPlayFirst untouched.
                return;
            }
            // Only do it once per instance
            autoPlayFirst = false;
        }
    }

    /**
     * Named preference file for the shuffle and repeat modes, separate from the activity-private
     * preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return(getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE));
    }

    /**
     * The stored preference wins. readRepeatPref yields a mode whenever getPrefs returns a file
     * (OFF by default), so the playlist and service fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readRepeatPref();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then the local playlist, then the service,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readShufflePref();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to the local playlist (shuffling it for SHUFFLE) and to the service's
     * playlist, then updates the icon, stores the mode and shows msg if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        AudioService service = audioService;
        Playlist servicePlaylist = service != null? service.getPlaylist() : null;
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled separately only when a local playlist exists and
                // hasSameOrder reports a different order; with no local playlist the expression is
                // false and nothing is shuffled.
                if(!(playlist != null ? servicePlaylist.hasSameOrder(playlist) : true))
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = mode.name();
                // Stored by enum name under "PLAYLIST_MODE"; readShufflePref reads it back with
                // valueOf.
                editor.putString("PLAYLIST_MODE", modeName);
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon, stores it under
     * "REPEAT_MODE" and shows msg if it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        AudioService service = audioService;
        if(service != null) {
            service.setRepeatMode(mode);
        }

        Playlist currentPlaylist = this.playlist;
        if(currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }
        if(msg != null && msg.length() > 0)
            showToast(msg);
    }

    private Playlist.RepeatMode readRepeatPref() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        return(mode);
    }

    private Playlist.ShuffleMode readShufflePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        return(mode);
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row plus, with a playlist, its player state name and current
     * index into the activity-private preferences.
     */
    private void saveListState() {
        if(layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, for example when no row is fully visible, is stored as row 0.
            if(firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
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
     * True only when both exist and the service's playlist isSameAs this screen's list; most UI
     * reactions to the service depend on it.
     */
    private boolean isPlayingCurrent() {
        return((audioService != null && playlist != null) && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The runtime check exists from API 23; older versions grant the permission at install, so
     * this returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so the ringtone option is hidden only
     * when the radio reports PHONE_TYPE_NONE.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service gives for that name.
     */
    private boolean isFileCached(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null URL or one equal to lastBadHtml; onPrepareDialog uses this to skip the
     * stream lookup.
     */
    private boolean isNewUrl(String url) {
        boolean isNew = url != null && !url.equals(lastBadHtml);
        return(isNew);
    }

    /**
     * Can be called from a lookup callback. The lookup state is cleared at once, and on the
     * handler thread the progress dialog is removed, the fields are filled, the scroll is reset
     * and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result) {
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(audioItem, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /** Forgets the running track info lookup and the item it was for. */
    void clearTrackInfo() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void updateSummary() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void updateInfoDialog() {
        removeDialog(2);
    }

    /**
     * With a real result the title gains the song title after a blank line and the stream summary
     * is built. Otherwise only the item's title is used. Artist, album and year are always
     * emptied, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        // The result is compared by reference with what LoadResult.empty() returns, so only that
        // exact object takes the plain branch.
        if(result != null && result != LoadResult.empty()) {
            String title = item.title;
            String separator = System.getProperty("line.separator");
            // For example, item title "Radio" and song title "Tune" give "Radio", two line
            // separators, then "Tune".
            if(result.getSongTitle().length() > 0) {
                title += separator + separator + result.getSongTitle();
            }
            trackInfoTitle = title;

            StringBuilder builder = new StringBuilder();
            {
                // Five lines: online status (any non-zero online value counts as online), current
                // and unique listeners, peak listeners, maximum listeners and bitrate.
                builder.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                builder.append(separator);
                builder.append(getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)));
                builder.append(separator);
                builder.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)));
                builder.append(separator);
                builder.append(getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)));
                builder.append(separator);
                builder.append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)));
            }
            trackInfoShoutcast = builder.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE tints the indicator with primaryColor; SEQUENTIAL resets the icon and uses
     * secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int backColor = secondaryColor;
            switch (mode) {
                case SHUFFLE:
                    backColor = primaryColor;
                    break;

                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted
     * primaryColor; OFF shows the repeat icon in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int backColor = secondaryColor;
            switch (mode) {
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    backColor = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    backColor = primaryColor;
                    break;

                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(backColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds "title (album, artist, year)" with only the non-empty parts, appends the URL when the
     * item has one and wraps the result in listening_to. An item without a title yields just its
     * URI.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String trackLabel = "";
        String trackName;
        if(audioItem != null) {
            if((trackName = audioItem.title) != null && trackName.length() > 0) {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                // For example, title "Song", album "Live" and year "1999" with no artist give
                // "Song (Live, 1999)"; with none of the three the title stays bare.
                boolean format = trackAlbum != null && trackAlbum.length() > 0;
                boolean formatArtist = trackArtist != null && trackArtist.length() > 0;
                boolean formatYear = trackYear != null && trackYear.length() > 0;

                if(format || formatArtist || formatYear) {
                    trackName = trackName + " (";
                    if(format) {
                        trackName += trackAlbum;
                        if(formatArtist) {
                            trackName += ", " + trackArtist;
                        }
                        if(formatYear) {
                            trackName += ", " + trackYear;
                        }
                    }
                    else if(formatArtist) {
                        trackName += trackArtist;
                        if(formatYear) {
                            trackName += ", " + trackYear;
                        }
                    }
                    else if(formatYear) {
                        trackName += trackYear;
                    }
                    trackName += ")";
                }
                trackLabel = trackName;
                if(audioItem.hasUrl())
                    trackLabel = (trackLabel.length() > 0? trackLabel + " " : trackLabel) + audioItem.uri;
            }
            else {
                String url = audioItem.uri;
                if(url != null && url.length() > 0)
                    trackLabel = audioItem.uri;
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * The label is looked up once and cached; unlike seekBar and trackTitleView, onStop does not
     * clear it.
     */
    private void setCurrentTime(String timeText) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Stops the timer and forces the label visible so it is never left hidden mid-blink. Nothing
     * happens when the label has not been looked up yet.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTime(String timeText) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * The text is recorded even when the view is missing, so onSaveInstanceState and later
     * comparisons still see it.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is passed through as
     * the allowed age.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.action.LOAD", null, this, Audio604191_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604191_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist is published to the manager before the SAVE intent starts, so the service saves
     * this screen's current list.
     */
    private void requestPlaylistSave() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.action.SAVE", null, this, Audio604191_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604191_playlist.json");
        Audio604191_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One listener serves both buttons, and the which argument tells OK from Cancel; a cancel goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Aligns newPlaylist with what the service plays. If the service's list is not this activity's
     * list but isSameAs newPlaylist, its cursor moves to the service's current item, found first by
     * item and then by URL. In every case newPlaylist takes the service's state and is given to the
     * service.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if(audioService == null || newPlaylist == null)
            return;

        AudioService service = audioService;
        Playlist serviceList = service.getPlaylist();
        if(serviceList != null) {
            Playlist.prepare();
            if(!serviceList.isEqualTo(playlist)) {
                if(!serviceList.isSameAs(newPlaylist)) {
                    return;
                }

                int index = serviceList.getCurrentIndex();
                // The service's own index is trusted only if it is set, the lists match and its
                // item is the one playing. Otherwise the playing item is searched in newPlaylist,
                // first as an item and then by URI, giving -1 when neither is found.
                if(index == -1 || !serviceList.matches(newPlaylist) || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null) {
                        index = newPlaylist.indexOf(item);
                        if(index == -1) {
                            index = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                if(newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Publishes a playlist built without resource arrays and sends the array ids and file name, so
     * the manager expands and then saves it. Progress shows until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604191_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio604191/playlist_98";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.name = getClass().getName();
        Audio604191_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604191_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604191_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604191_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604191_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604191_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Every broadcast is ignored unless the service plays this screen's playlist, so another
     * screen's playback does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrent()) {
                return;
            }
            if("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, the pause button and a zeroed position before
                    // any audio plays.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        setPlayingControls(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        setPlayingControls(true);
                        stopBlinking();
                        break;

                    // A pause leaves the position where it is and makes it blink until playback
                    // resumes or stops.
                    case Paused:
                        setPlayingControls(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Stop zeroes the position and blanks the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetProgress();
                        setPlayingControls(false);
                        stopBlinking();
                        if(trackTitle != null && !trackTitle.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Every state change redraws the rows so the list reflects the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    int secs = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secs);
                    String time = format(secs);
                    setCurrentTime(time);
                }
            }
            else if("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the bar is blanked instead of showing the new text.
                if (msg == null || msg.length() == 0)
                    msg = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && trackTitle != null
                        && !trackTitle.equals(getString(R.string.no_track)))
                    msg = "";
                setTrackTitle(msg);
            }
            else if("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the broadcast carries a message.
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if(message != null)
                    setTrackTitle(message);
            }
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
     * LOADED and EXPANDED both adopt the manager's playlist with the current modes, sync it to the
     * service and redraw; LOADED also re-saves and refreshes the controls. NOT_LOADED falls back
     * to expanding from resources, and only an ERROR_EXPANDING status stops the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action;
            Playlist.RepeatMode rm;
            Playlist.ShuffleMode sm;
            boolean keepServicePlaylist;
            Playlist p;
            String status;

            if("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action = intent.getAction())) {
                // Worked out before playlist is replaced: true when the service has no list or
                // holds one isSameAs the old playlist, so the new list is handed over without
                // taking another list's place.
                keepServicePlaylist = audioService != null && ((p = audioService.getPlaylist()) == null || p.isSameAs(playlist));
                // The modes are read before the swap so the incoming list takes the user's current
                // choice, not whatever was saved with it.
                rm = getRepeatMode();
                sm = getShuffleMode();
                p = Audio604191_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    requestPlaylistSave();
                    if(keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateControls();
                    if(audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy was usable, so the list is rebuilt by expanding the resource
                // arrays.
                expandPlaylist();
            }
            else if("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                keepServicePlaylist = audioService != null && ((p = audioService.getPlaylist()) == null || p.isSameAs(playlist));
                rm = getRepeatMode();
                sm = getShuffleMode();
                p = Audio604191_PlaylistManager.getCurrentPlaylist();
                if(p != null) {
                    playlist = p;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(keepServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress stops even if the manager yielded no playlist.
                stopRefreshing();
            }
            else if("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Pass
            }
            else if("net.mivorio.dev528355.app520497.Audio604191.PlaylistManager.broadcast.ERROR".equals(action)) {
                status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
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
     * Runs in the background and matches each playlist item's cache entry against the file on disk
     * and against current playback. It returns whether any entry changed, and onPostExecute then
     * redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio604191 owner;

        @Override
        protected final Object doInBackground(Object[] objectArr) {
            Playlist list = owner.playlist;
            AudioService player = owner.audioService;
            boolean changed = false;
            if(list != null && owner.cacheService != null) {
                // keep means caching is enabled, and download means queued items should be
                // re-enqueued automatically.
                boolean keep = CacheSettings.isEnabled();
                boolean download = CacheSettings.isAutoDownloadEnabled();
                if(player != null) {
                    // isPlaying means the service holds this list, not that audio is running; for
                    // any other list AudioItem.empty() is used as the current item.
                    boolean isPlaying = list.isSameAs(player.getPlaylist());
                    AudioItem currentItem = isPlaying ? player.getCurrentItem() : AudioItem.empty();
                    int nTracks = list.size();
                    for (int index = 0; index < nTracks && !this.isCancelled(); ++index) {
                        AudioItem trackItem = list.getItem(index);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            boolean isCurrent = trackItem.matches(currentItem);
                            if (owner.cacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag is cleared when caching is off or its file
                                    // is gone; for example, a deleted file turns the entry back to
                                    // not downloaded.
                                    if (!(keep && owner.isFileCached(cacheItem.fileName))) {
                                        owner.cacheService.setDownloaded(trackUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keep && owner.isFileCached(cacheItem.fileName))
                                        owner.cacheService.setDownloaded(trackUrl, true);
                                    else
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, queued cacheable non-stream items are
                                // enqueued again. PLAYING or STREAMING entries that are no longer
                                // the current track become STOPPED.
                                if (download && cacheState == CacheItem.CacheState.QUEUED) {
                                    if(trackItem.isCacheable() && !trackItem.type.isLiveStream())
                                        owner.cacheService.enqueueDownload(trackItem.uri);
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrent)) {
                                    owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while running, PAUSED while paused, and left as it is in any other
                            // state.
                            if (isPlaying && isCurrent) {
                                CacheItem.CacheState cacheState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!player.isPaused())
                                        continue;
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                owner.cacheService.setStatus(trackUrl, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a playback service only the downloaded flags are reconciled;
                    // playback states are left alone.
                    int nTracks = list.size();
                    for (int index = 0; index < nTracks && !this.isCancelled(); ++index) {
                        AudioItem trackItem = list.getItem(index);
                        if (trackItem != null) {
                            String trackUrl = trackItem.uri;
                            if (owner.cacheService.containsItem(trackUrl)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(trackUrl);
                                if (cacheItem.downloaded) {
                                    if (keep && owner.isFileCached(cacheItem.fileName))
                                        continue;
                                    owner.cacheService.setDownloaded(trackUrl, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keep && owner.isFileCached(cacheItem.fileName))
                                        owner.cacheService.setDownloaded(trackUrl, true);
                                    else
                                        owner.cacheService.setStatus(trackUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object boolObj) {
            // The list is redrawn only when something changed and the task was not cancelled by
            // onStop.
            boolean changed = ((Boolean)boolObj).booleanValue();

            if(!this.isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
