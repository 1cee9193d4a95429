/*
 * Shows one playlist of audio tracks in a list, with play, pause, previous, next, shuffle and
 * repeat controls, a seek bar and a track title, and sends playback commands as intents to
 * AudioService, which it also binds to so it can read the playback state directly. When the track
 * resources describe an expandable playlist, the list is fetched through
 * Audio604203_PlaylistManager. Load, expand and save requests go out as service intents, and their
 * results come back as local broadcasts that PlaylistManagerReceiver turns into the current
 * playlist. AudioServiceReceiver keeps the controls in step with playback broadcasts, but only
 * while the service holds a playlist matching this one. Binding AudioCacheService starts
 * CacheSyncTask, which brings each track's cache state into line with the files on disk. onStart
 * binds and registers everything and onStop saves, unbinds and unregisters it again, so the two
 * must stay paired.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import net.mivorio.dev528355.app520497.AudioService.PlaybackState;
import net.mivorio.dev528355.app520497.Playlist.AdvanceReason;
import net.mivorio.dev528355.app520497.Playlist.ExpandMode;
import net.mivorio.dev528355.app520497.Playlist.RepeatMode;
import net.mivorio.dev528355.app520497.Playlist.ShuffleMode;

public class Audio604203 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean tracksLoaded = true;
    /**
     * Only shouldShowAds consults this policy, passing the key "none".
     */
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy(); // shared across instances

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Holds the value applyColors receives as themeResId, which is then used directly as the
     * background color of the music controls layout.
     */
    private int musicControlsColor;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into track info dialog 2.
     * showTrackInfo (or the loaded listener) fills them, and onSaveInstanceState and onCreate
     * carry them across recreation under matching keys.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set to the item whose info is being looked up while progress dialog 3 is up, because
     * onPrepareDialog reads it to start the lookup. If it is restored non-null in onCreate, the
     * playlist load runs with a max age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and cleared as soon as a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a live stream's URI by isNewHtml. When they are equal, the stream lookup is
     * skipped and an empty result is shown instead. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded. It selects the
     * playlist manager path in onCreate, enables the save in onStop and the reload in onRestart,
     * and survives recreation through instance state.
     */
    private boolean playlistIsExpandable;


    /**
     * Records a refresh spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needRefreshAction;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu is created, and kept null when the refresh item is removed, so
     * startRefreshing and stopRefreshing fall back to the flag.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while info dialog 2 should be on screen. onPrepareDialog fills the dialog only when
     * this is set, and the dialog's OK and cancel handlers clear it so a recreated activity does
     * not show it again.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Passed to TrackLabels.getLabel to build the fallback share text when no track text can be
     * formed.
     */
    int selectedIndex = -1;
    /**
     * permissionRequestCode and pendingTrackIndex carry a pending set-as-sound request across the
     * permission dialogs and the settings screen. Code 1 means ringtone, 2 notification and 3
     * alarm, and -1 in either field means nothing is pending. Each outcome path resets both
     * fields.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle. It is compared with the no_track string to decide
     * whether a title may be overwritten, and it is saved in instance state.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    /**
     * Taken from the binder in onServiceConnected and null until then, and cleared in onDestroy.
     * Most controls do nothing while it is null.
     */
    private AudioService audioService;

    /**
     * Null until the cache service connects. While it is null, the download and delete actions go
     * out as startService intents instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private PendingTask coverLoader;
    /**
     * Set to true in onStart right after bindService, before the connection arrives, so a second
     * onStart does not bind again and onStop still unbinds.
     */
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused so that quick shuffle and repeat toggles replace the shown text instead
     * of queueing several toasts.
     */
    private Toast statusToast = null;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * When set, the first point at which both a playlist and a connected service exist plays track
     * 0, provided the service is idle or paused on another playlist.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * bindingStarted covers the gap between bindService and onServiceConnected. Together with
     * serviceBound it stops onStart and playTrack from binding twice, and it makes onStop unbind
     * even before the connection completes.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;

    /**
     * These flags gate the context menu entries and their handlers, and shareOptionEnabled decides
     * whether the share action stays in the options menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Flipped on every blinker tick, so the current time alternates between shown and hidden while
     * playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Built when the activity is constructed on the main thread, so runnables posted to it run on
     * the UI thread. It is used to move lookup results onto that thread and to remove dialog 3
     * after onPrepareDialog has returned.
     */
    private final Handler mainHandler = new Handler();

    private int displayRotation = -1;

    /**
     * The track index from the launch intent extra "AutoPlayTrack", read only on a fresh start,
     * where -1 means none. It is consumed by refreshPlaylistView or by onServiceConnected,
     * whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Expands the refresh item's action view as a progress indicator. If the menu does not exist
     * yet, it only remembers the request, and onCreateOptionsMenu calls this method again.
     */
    private void startRefreshing() {
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even when the menu item is missing, so a later onCreateOptionsMenu does not
     * restart the spinner.
     */
    private void stopRefreshing() {
        if(refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds every playback control from the bound service. It runs from onStart, from playTrack
     * when the service is already bound, on connect, on a Playing broadcast and after a playlist
     * load.
     */
    private void updatePlaybackUi() {
        // The view is looked up again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The controls are live only while the service plays this activity's playlist.
            // Otherwise the else branch resets them to the no-track state.
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is overwritten only when the cached title view is null or the
                    // status is unset or no_track. playTrack and onStop set the view to null to
                    // force a new title, while an error message or stream title already shown is
                    // kept.
                    if(trackTitleView == null ||
                            statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    int pos = audioService.getPosition();
                    // A position or duration of -1 from the service is shown as 0:00.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int total = audioService.getDuration();
                    if(total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the once-per-second progressUpdater chain, which keeps posting itself
                    // only while the service reports playing.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is set again on each call and captures no state, so replacing it
                // has no side effects.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the setProgress calls from progressUpdater and
                        // the receivers do not loop back into seekTo. The service only seeks while
                        // it plays this playlist.
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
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
                // Disabling the bar and showing 0:00 on both sides gives the same idle look as a
                // Stopped broadcast.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                // Redrawing the list clears any current-track highlight the rows drew from the
                // service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions are ignored. Any other tap plays that row through playTrack and logs a
     * Play event.
     */
    @Override
    public void onItemClick(int item) {
        if(item < 0) {
            return;
        }
        playTrack(item);
        getEventName();
        getString(R.string.Audio604203_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604203");
    }

    /**
     * The group id of each entry encodes the action and the item id carries the track index, so
     * onContextItemSelected can read both back from the chosen MenuItem. For an invalid index or a
     * null playlist, nothing is added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int item) {
        if(playlist != null && playlist.isValidIndex(item)) {
            AudioItem audioItem = playlist.getItem(item);
            if(audioItem != null) {

                // Track info (group 6) is offered only when the row resolves to an item, and that
                // item's title becomes the menu header.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, item, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone radio. hasPhoneRadio also returns true when no
            // TelephonyManager is available.
            if(ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, item, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, item, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, item, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(contextShareEnabled) {
                menu.add(4, item, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the track index in the item
     * id. Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads then plays, 12 downloads,
     * 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * cached file. Other groups, and an item id of -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if(itemIndex != -1) {
            int id = item.getGroupId();
            Intent intent = null;
            switch (id) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Changing system sounds needs write-settings access first. Without it,
                        // requestWriteSettings opens the settings screen, and onActivityResult
                        // with code 50 resumes at requestStorageForSound using the stored code and
                        // index.
                        if (canWriteSettings()) {
                            requestStorageForSound(1, itemIndex);
                        } else {
                            requestWriteSettings(1, itemIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(2, itemIndex);
                        } else {
                            requestWriteSettings(2, itemIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStorageForSound(3, itemIndex);
                        } else {
                            requestWriteSettings(3, itemIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    if (contextShareEnabled) {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);
                            if (track != null) {
                                // The share text is built from the track's title, artist, album,
                                // year and URL. If it comes out empty, the label for selectedIndex
                                // is used instead.
                                String shareText = buildNowPlayingText(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            TrackLabels.getLabel(this, selectedIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
                case 6: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // The item must be stored before showDialog(3), because
                            // onPrepareDialog for dialog 3 reads it to start the lookup.
                            gettingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(itemIndex);
                        if (currentTrack != null && currentTrack.isCacheable() && !currentTrack.type.isLiveStream()) {
                            // The two PendingIntents get separate codes from RequestCodes.next().
                            // PendingIntents that differ only in extras are treated as the same
                            // one, so shared request codes could make one replace the other.
                            int parent_id = RequestCodes.next();
                            Playlist cachePlaylist = playlist;
                            String trackTitle = currentTrack.title;
                            // The service intent carries everything AudioService needs to start
                            // this track after the download: track index, player type, playlist
                            // id, manager action prefix and, when present, the title.
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", itemIndex);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                            if (cachePlaylist != null) {
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", cachePlaylist.id);
                            }
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604203_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", trackTitle);
                            }
                            // A nested PendingIntent that reloads the saved playlist file is
                            // included, so the playlist can be rebuilt after the download even
                            // when this activity is gone.
                            Intent loadIntent = Audio604203_PlaylistManager.createLoadIntent(this, "Audio604203_playlist.json");
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, parent_id, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent with AUTOPLAY true
                                // delivers the same PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(currentTrack.uri, false, true, pendingIntent);
                                } else {
                                    serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", currentTrack.uri);
                                    serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getString(R.string.Audio604203_activity_title);
                                Analytics.logEvent("Audio", "Play", "Audio604203");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 16: {
                    // Pause (group 16) and stop (group 17) act only when this playlist is the
                    // service's and the row is its current track. retryCount is reset and
                    // auto-play turned off first.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 14:
                case 15: {
                    playTrack(itemIndex);
                    getEventName();
                    getString(R.string.Audio604203_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio604203");
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                // Rewind (group 18): for the service's current track, seek to 0 and reset the
                // stored progress. For any other track only the stored progress is reset, which
                // needs the cache service. The list is redrawn only when one of these happened.
                case 18: {
                    boolean updateList = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                            audioService.retryCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            updateList = true;
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            }
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUri(itemIndex), 0);
                            updateList = true;
                        }
                        if (updateList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Plain download (group 12), limited to cacheable non-live tracks. The fallback
                // intent sets AUTOPLAY false so nothing starts playing afterwards.
                case 12: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null && track.isCacheable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                String filePath = track.uri;
                                audioCacheService.downloadFile(filePath);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling a download (group 13) needs the bound cache service and has no intent
                // fallback.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            String itemUrl;
                            AudioItem trackItem = playlist.getItem(itemIndex);
                            if (trackItem != null) {
                                itemUrl = trackItem.uri;
                                audioCacheService.cancelDownload(itemUrl);
                            }
                        }
                    }
                    break;
                }
                // Deleting the cached file (group 19) has no cacheable or live-stream check. The
                // fallback is a DELETE intent with the track URI.
                case 19: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            if (audioCacheService != null) {
                                String filePath = track.uri;
                                audioCacheService.deleteFile(filePath);
                            } else {
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every listed group reports the selection as handled, including cases where a check
            // failed and nothing happened.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * The SAVE intent carries only the file name, so the playlist itself is handed over through
     * setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.action.SAVE", null,
                this, Audio604203_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604203_playlist.json");
        Audio604203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Undoes onStart step by step. It saves an expandable playlist unless a save is already
     * running, stops the cache sync, unbinds both services, and unregisters all three receivers so
     * no broadcast touches the UI while stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The isSaving check stops a second save request from starting while one is in progress.
        if (playlistIsExpandable && !Audio604203_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // cacheBound was set at bind time in onStart, so this unbind also covers a binding whose
        // connection never arrived.
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (bindingStarted || serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Setting the cached views to null makes the next updatePlaybackUi look them up again and
        // write a fresh title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * Forcing the view visible keeps the current time from staying hidden when the blink stops on
     * an invisible phase.
     */
    private void stopBlinking() {
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the share line for an item. A title with any of artist, album or year becomes "Title
     * (parts)", with the parts joined by ", " in that order, followed by a space and the URI when
     * hasUrl is true. With no title, the URI alone is used. For example, title "Song", artist "A",
     * no album and year "1999" give "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Each part is included only when it is non-empty, so an album alone gives "Title
                // (Album)" with no stray comma.
                if(haveArtist || haveAlbum || haveYear) {
                    nowPlaying =  title + " (";
                    if(haveArtist) {
                        nowPlaying += artist;
                        if(haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if(haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if(haveAlbum) {
                        nowPlaying += album;
                        if(haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if(haveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                if(item.hasUrl()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Without a title, the text is the URI alone, and hasUrl is not consulted.
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when the text is empty.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Coming back from stopped: an expandable playlist that the manager reports as EXPANDED is
     * expanded again, and a SAVED one is reloaded with a maximum age of 86400000 ms, which is 24
     * hours.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio604203_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * The manager answers with a PLAYLIST_LOADED broadcast, or with PLAYLIST_NOT_LOADED, which
     * makes PlaylistManagerReceiver call expandPlaylist. onCreate passes 0 as the maximum age when
     * track info was showing or pending.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent loadIntent = new Intent("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.action.LOAD", null,
                this, Audio604203_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604203_playlist.json");
        loadIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(loadIntent);
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The result arrives as PLAYLIST_EXPANDED, and the refresh spinner runs until then
     * or until an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio604203_PlaylistManager.class);
        // The shell playlist gets the same id, name and current modes as the one built in
        // onCreate, so matches() can later pair the expanded list with the service's copy.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604203/playlist_110";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        Playlist newPlaylist = expander.build();
        // The shell goes to the manager through setCurrentPlaylist, because the intent carries
        // only resource ids and the file name.
        Audio604203_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604203_track_files);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604203_track_titles);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604203_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604203_track_types);
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604203_playlist.json");
        expandIntent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshing();
    }

    /**
     * Attaches the playlist to the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. Pending auto-play runs only
     * when a service is connected; otherwise the markers stay for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if(recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter audioListAdapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio604203);
            recyclerView.setAdapter(audioListAdapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if(playlist != null && audioService != null) {
            // autoPlayTrack takes precedence over autoPlayPending. In both cases a track is played
            // only if the service is idle, or paused on a different playlist, so playback already
            // running is not interrupted.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isIdle() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                // When playback is in progress, the pending auto-play is dropped rather than kept.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if(!(audioService.isIdle() || (audioService.isPaused() && !samePlaylist))) {
                    autoPlayPending = false;
                    return;
                }
                playTrack(0);
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Plays one row. It makes the row current in the local playlist, resolves the item through the
     * adapter, gives the playlist to the service and sends a PLAY intent with TRACK_INDEX. Without
     * an adapter item or a connected service, only the current index changes.
     */
    private void playTrack(final int pos) {
        if(playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(pos);
        }
        // A position outside the adapter yields no item, and nothing is sent to the service.
        if(item == null) {
            return;
        }

        if(audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            // Sending PLAY with startService keeps the service running on its own, not only while
            // it is bound.
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", pos);
            startService(intent);

            // Setting the title view to null lets updatePlaybackUi overwrite the title with the
            // new track's title.
            trackTitleView = null;
            // If no binding is live yet, the PLAY intent is reused for bindService, and
            // onServiceConnected will refresh the UI.
            if(!serviceBound) {
                bindingStarted = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Scrolls to the first fully visible row stored by saveListState, or to row 0 when nothing is
     * stored.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the list position together with the playlist's player state and current index in this
     * activity's own preferences. It is called from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when one tall row fills the screen, so
            // 0 is stored instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * A named preferences file, separate from getPreferences, holding the PLAYLIST_MODE and
     * REPEAT_MODE keys.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Each tick shows or hides the current time according to blinkVisible, then flips it. It is
     * started on pause and stopped by stopBlinking and onDestroy.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and the current time once per second. It reposts itself only while the
     * service reports playing, so the chain ends on pause or stop, and it ends at once when
     * seekBar is null after onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 from the service shows 0:00 as the time text.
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
    };

    /**
     * The time and title views are found lazily, so these setters work whether the view was
     * cached, set to null by onStop, or missing from the layout.
     */
    private void setTotalTimeText(String timeText) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, so the value still reaches
        // onSaveInstanceState.
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its playlist matches this one, whatever the isPlaying argument says about another playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show_pause = isPlaying && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if (show_pause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if (show_pause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads both modes through the preference-first getters and redraws both indicator buttons.
     */
    private void setupIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE tints the button with the active color. SEQUENTIAL, and any other value through
     * default, sets the shuffle drawable and the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imgButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imgButton != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                case SEQUENTIAL:
                    imgButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
            }
            imgButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active and
     * ALL_TRACKS the plain icon active. The SRC_IN tint applied last decides the visible color.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            int drawableId = R.drawable.ic_repeat_black_24dp;
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    color = activeColor;
                    break;
            }
            imgView.setImageDrawable(getResources().getDrawable(drawableId));
            if (repeatMode == RepeatMode.ALL_TRACKS) {
                imgView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            }
            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The common gate for UI updates. It is true only with a connected service and a local
     * playlist that matches() the service's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Connection callbacks for AudioService, which are also the point where a pending auto-play
     * can finally run.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through serviceRef, so audioService can still be
            // null here, and the checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, and a paused matching
            // playlist starts the time blinking.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getPlaybackState() == PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes the local playlist as is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service's playlist matches, the activity adopts the service's
                    // object, so both sides share one current index and player state and the
                    // adapter shows the service's view.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Pending auto-play runs here with the same idle check as in refreshPlaylistView,
                // and both markers are cleared.
                if(autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isIdle() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are redrawn last, after any playlist swap, so they read the final
            // modes.
            setupIndicators();
        }

        // Only the bound flag is cleared. audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Receives local playback broadcasts between onStart and onStop. Every broadcast is ignored
     * unless the service's playlist matches this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                switch (PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button early and resets the
                    // position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    }
                    // Playing runs the full updatePlaybackUi, which also restarts the
                    // progressUpdater chain.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Stopped resets the position and clears the title to "" unless it already
                    // reads no_track.
                    case Stopped:
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws the list so the row markers follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if(seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. While stopped, any other text is
                // blanked, matching what the Stopped case shows.
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, so updatePlaybackUi keeps it until the
                // status returns to no_track.
                String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Connection callbacks for AudioCacheService.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is made current and the activity-specific file is merged into
            // it, before CacheSyncTask reads any cache state.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604203_cache.dat");
            // A new sync runs on every connection. onStop cancels it and sets cacheTask to null.
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            coverLoader = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /* Hands the new playlist to the service, taking over the service's current track
     * and playback state when its playlist has the same content. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A null service playlist skips all reconciliation, and the new list is handed over as
            // it is.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign playlist = newPlaylist first, so this compares the service's
                // list with the new one. When they are equal, no index mapping is needed and only
                // the player state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list of unrelated content is kept, and the new list is not handed
                    // over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused directly when it still points at the item
                    // being played. For example, index 3 of a matching list becomes current index
                    // 3 of the new list.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        /* Try to find the index of the item that the service is currently playing. */
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // The index is applied only when valid, so -1 from a failed search leaves the
                    // new list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so saveListState and the
                // rows see the real state.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Applies results from Audio604203_PlaylistManager between onStart and onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced. Afterwards the comparison
                // would be made against the new list.
                boolean serviceHasOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                /* Replace playlist with results of playlist manager service,
                 * but keep repeat and shuffle modes. */
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager publishes its result through getCurrentPlaylist. A null result
                // leaves everything as it was.
                Playlist loadedPlaylist = Audio604203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The steps go in this order: hand over to the service if it matches, show the
                    // list, redraw the indicators, then save the loaded list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    setupIndicators();
                    savePlaylist();
                    // A service with no playlist, or with the old local one, is also given the new
                    // playlist, even when syncServicePlaylist did not hand it over.
                    if(serviceHasOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // The player UI and the pause blink are refreshed for the new list.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the playlist is expanded from resources instead.
                expandPlaylist();
            } else if("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED repeats the LOADED handling without saving, because the expand request
                // already asked for SAVE_AFTER_EXPANDING.
                boolean serviceHasOldPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                /* Replace playlist with results of playlist manager service,
                 * but keep repeat and shuffle modes. */
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio604203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    setupIndicators();
                    if(serviceHasOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops even when the manager produced no playlist.
                stopRefreshing();
            } else if("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if(stateName != null) {
                    // Only ERROR_EXPANDING needs a reaction, which is stopping the spinner.
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default: {
                            break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Sets up the controls and the list, restores dialog and status state from savedInstanceState,
     * reads the auto-play request, and then chooses where the playlist comes from.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setActivityTitle(R.string.Audio604203_activity_title);
        // The controls stub is inflated before the buttons are looked up, because they live in
        // music_controls. With ViewStub.NO_ID, the inflated layout keeps its own id.
        ViewStub musicControlsVs = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsVs != null) {
            musicControlsVs.setLayoutResource(R.layout.music_controls);
            musicControlsVs.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControlsVs.inflate();
            if (inflatedView == null) {
                musicControlsVs.setVisibility(View.GONE);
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

        // The list and its layout manager must exist before refreshPlaylistView or
        // restoreListScroll run.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if(savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running at recreation counts as pending track info, just like a
            // dialog that was showing.
            if(gettingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // The launch intent is read only on a fresh start, so recreation does not replay
        // auto-play.
        Intent startIntent = getIntent();
        if(startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, a new playlist is started. Otherwise the
        // playlist that is already in progress is picked up.
        if(!Audio604203_PlaylistManager.isLoading(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Audio604203_track_types, R.array.Audio604203_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age is 86400000 ms (24 hours) normally, and 0 when track info was
                // showing or pending.
                long maxAge = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A playlist that does not need expanding is built right away from the resource
                // arrays, with the saved modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio604203/playlist_110";
                expander = expander.fromResources(this, R.array.Audio604203_track_files, R.array.Audio604203_track_titles,
                        R.array.Audio604203_track_descriptions, R.array.Audio604203_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.name = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // During a load already in progress, the flags are recomputed only on a fresh start,
            // because instance state restored them otherwise. The pending broadcast will deliver
            // the final playlist.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio604203_track_types,
                        R.array.Audio604203_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // The manager's current playlist, possibly only the shell, is shown until its
            // broadcast arrives.
            playlist = Audio604203_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                refreshPlaylistView();
            }
            // The spinner resumes if an expansion is still running.
            if (Audio604203_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        // The volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember display rotation
        WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display currentDisplay = windowManager.getDefaultDisplay();
        if (currentDisplay != null) {
            displayRotation = currentDisplay.getRotation();
        }
        // -1 makes applyThemeColors derive the colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * A themeResId other than -1 is stored and set as the controls' background color. The primary
     * color is then passed on to applyThemeColors.
     */
    @Override
    protected void applyColors(int themeResId, int primaryColor) {
        if (themeResId != -1) {
            musicControlsColor = themeResId;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(primaryColor);
    }

    /**
     * Sets activeColor and inactiveColor, then tints the controls. Transport buttons and texts get
     * the active color; the shuffle and repeat indicators get the inactive one.
     */
    private void applyThemeColors(int color) {
        // -1 means the color comes from the toolbar theme's primary color. If the theme attribute
        // does not resolve, activeColor keeps its previous value.
        if (color == -1) {
            int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        // inactiveColor defaults to activeColor and becomes the themed secondary text color
        // whenever the toolbar theme resolves.
        inactiveColor = activeColor;
        int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, attrId),
                    activeColor);
        }
        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imgView = (ImageView) findViewById(R.id.prev);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.next);
        if (imgView != null) {
            imgView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // These indicator tints are overwritten by updateShuffleIndicator and
        // updateRepeatIndicator whenever setupIndicators runs.
        imgView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            imgView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Handles the transport and indicator buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if(view == null) {
            return;
        }
        int id = view.getId();
        // Play hands the local playlist to the service and starts its current index, or index 0
        // when there is no playlist.
        if(id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int pos = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", pos);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getString(R.string.Audio604203_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604203");
            }
        } else if(id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if(id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist. Otherwise they
            // just move the local current index and redraw the list, without starting playback.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if(id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, then ONE_TRACK,
            // then ALL_TRACKS, then OFF again.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if(id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local and service playlists, saves it as PLAYLIST_MODE, and shows
     * message when it is non-empty (menu callers pass null). The service list is not reshuffled when its
     * content equals the local list, for instance when both are the same object after
     * onServiceConnected, so one toggle shuffles it once.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == ShuffleMode.SHUFFLE) {
                    boolean shuffle = true;
                    if (playlist != null) {
                        // hasSameOrder is true when the service's list was already shuffled as the
                        // local one, for example when both are one object, so the list is shuffled
                        // only once.
                        shuffle = !servicePlaylist.hasSameOrder(playlist);
                    }
                    if (shuffle) {
                        servicePlaylist.shuffle();
                    }
                }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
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
     * Returns the saved PLAYLIST_MODE first. getSavedShuffleMode defaults to SEQUENTIAL, so the
     * chain of playlist, then service, then SEQUENTIAL runs only when getAppPrefs returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to the local playlist, redraws the indicator, stores
     * REPEAT_MODE and shows message when it is non-empty.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like getShuffleMode: the saved REPEAT_MODE defaults to OFF, so the fallbacks apply only
     * without a preferences object.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * valueOf throws if the stored text is not a ShuffleMode constant name. The same holds for
     * REPEAT_MODE below.
     */
    private ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ? ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        return prefs != null ? RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and only its text changes afterwards.
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Before API 23 (M), writing system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a radio, and only PHONE_TYPE_NONE means no
     * radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyService = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null ||
                telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Needs the bound cache service to resolve the file path. A null or empty name gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheFilePath(fileName)).exists();
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. The request is
     * stored first because the permission result arrives later in callbacks.
     */
    private void requestStorageForSound(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        // WRITE_EXTERNAL_STORAGE is asked for with the sound code (1, 2 or 3) as request code, so
        // onRequestPermissionsResult can tell which sound to set.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // When a rationale is due, a dialog explains the request first. OK requests the
                // permission, while Cancel, or leaving the dialog, clears the pending request.
                showAlertDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK falls through to the negative case and
                                // clears the request.
                                switch (which) {
                                    default:
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio604203.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
            }
        } else {
            // With the permission already held, the sound is set at once and the pending request
            // is cleared.
            switch (requestCode) {
                case 1: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when write-settings access is missing. OK opens the system write-settings screen
     * for this package with request code 50, and onActivityResult continues from there.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        showAlertDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new
                                        Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Builds dialog 2, the track info display, and dialog 3, the progress shown during a lookup.
     * Contents are filled in onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and its scroll position.
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK or cancel clear showingTrackInfo, so the dialog is not filled
                                // or restored again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                   @Override
                                   public void onCancel(DialogInterface dialog) {
                                       showingTrackInfo = false;
                                   }
                               }
                        ).create();
                break;
            }
            case 3:
                ProgressDialog progDialog = new ProgressDialog(this);

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the progress dialog stops the lookup, forgets the
                                // item and removes the dialog, so the next showDialog(3) builds a
                                // fresh one and starts over.
                                if(trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                dialog = progDialog;
                break;
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the fields, and for dialog 3 it starts the
     * lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: {
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when its text is non-empty. The title falls back to
                // track_has_no_title.
                if(showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(title != null) {
                        title.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if(artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if(artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if(artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if(albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if(albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if(albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if(yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if(yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if(yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if(shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if(shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after layout. Scrolling before
                                // the text is measured would have nothing to scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if(descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if(descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if(descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // The lookup starts here, not in onCreateDialog, because onPrepareDialog runs on every
            // showDialog(3). With no item, the dialog is removed.
            case 3: {
                final AudioItem item = gettingTrackInfoItem;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        // A live stream whose URI differs from lastBadHtml starts a
                        // StreamInfoTask. When they are equal, or the URI is null, an empty result
                        // is shown at once.
                        if(isNewHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfoLoaded(LoadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        final TrackInfoListener listener = new Audio604203_TrackInfoLoadedListener(this, item);
                        // Asset tracks are read through a file descriptor. Other non-stream tracks
                        // are looked up remotely by URI.
                        if(item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // The playlist folder becomes a path prefix. For example, folder
                                // "music" and URI "a.mp3" open "music/a.mp3", while a null or
                                // empty folder uses the URI alone.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                // removeDialog is posted instead of called directly, so it runs
                                // after onPrepareDialog has returned.
                                if (mainHandler != null) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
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
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. Leaving the
     * dialog runs cancelListener.
     */
    private void showAlertDialog(String msg, DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /** Forgets the running track info lookup and the item it was for. */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops the built track info dialog so the next showDialog builds it for the new item. */
    void prepareTrackInfo() {
        removeDialog(2);
    }

    /**
     * Called when a lookup finishes. The lookup state is cleared at once, and the dialog work is
     * posted to the UI thread.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (mainHandler != null) {
            // Through mainHandler, the progress dialog is replaced by info dialog 2 on the UI
            // thread.
            mainHandler.post(new Runnable() {
                                 @Override
                                 public void run() {
                                     removeDialog(3);
                                     String shoutcast = "";
                                     String line_sep =
                                             java.lang.System.getProperty("line.separator");
                                     // A non-empty result adds the stream title and a status
                                     // block. Otherwise only the item title is shown.
                                     if (result != null && result != LoadResult.empty()) {
                                         String streamTitle = result.getSongTitle();
                                         if (streamTitle.length() > 0) {
                                             // For example, item title "Radio" and stream title
                                             // "Song" give "Radio", two line separators, then
                                             // "Song".
                                             trackInfoTitle = item.title + line_sep + line_sep + streamTitle;
                                         } else {
                                             trackInfoTitle = item.title;
                                         }
                                         // The status block has five lines, separated by the
                                         // system line separator: online or offline, current and
                                         // unique listeners, peak, maximum, and bitrate.
                                         shoutcast = getString(result.online != 0 ?
                                                 R.string.metadata_status_online : R.string.metadata_status_offline) +
                                                 line_sep +
                                                 getString(R.string.metadata_current_listeners,
                                                         result.currentListeners, result.uniqueListeners) + line_sep +
                                                 getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                                 line_sep +
                                                 getString(R.string.metadata_max_listeners, result.maxListeners) + line_sep +
                                                 getString(R.string.metadata_bitrate, result.bitrate)
                                         ;
                                     } else {
                                         trackInfoTitle = item.title;
                                     }
                                     trackInfoShoutcast = shoutcast;
                                     // Artist, album and year are blanked so values from an
                                     // earlier track do not show.
                                     trackInfoArtist = "";
                                     trackInfoAlbum = "";
                                     trackInfoYear = "";
                                     trackInfoDescription = item.description;
                                     trackInfoScrollY = 0;
                                     // showingTrackInfo must be true before showDialog, because
                                     // onPrepareDialog fills dialog 2 only when it is set.
                                     showingTrackInfo = true;
                                     showDialog(2);
                                     isNewHtml(item.uri);
                                 }
                             }
            );
        }
    }

    /**
     * A null URI returns false, so such a live stream goes straight to the empty result.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the "on" entry.
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int itemId = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case OFF:
                    default: {
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the menu and pins share to the action bar with its icon, or removes it. The refresh
     * item is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareOptionEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is started now that refreshMenuItem is
            // known.
            if (startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Handles the options menu. Items not handled here return false and go on to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handledId = true;
        switch(id) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The repeat entries need a playlist. Without one, the item goes on to super.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handledId = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handledId = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handledId = false;
                }
                break;
            }
            // The shuffle entries apply the mode but still return false, passing the item on to
            // super.
            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handledId = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handledId = false;
                break;
            }
            // Refresh saves the list position, then expands the playlist again from resources.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getString(R.string.Audio604203_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604203");
                break;
            }
            case R.id.share: {
                String shareText = "";
                // With a prepared service, the text is the service's current title (unless it is
                // empty or no_track), then a space and the item URL when hasUrl is true.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getCurrentTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.hasUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackItem.uri;
                    }
                } else if (playlist != null) {
                    // Without a prepared service, the local current item is formatted through
                    // buildNowPlayingText, if there is a current index.
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                // If nothing could be formed, the label for selectedIndex is shared.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            TrackLabels.getLabel(this, selectedIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                break;
            }
            default: {
                handledId = false;
                break;
            }
        }
        return handledId || super.onOptionsItemSelected(item);
    }

    /**
     * Request codes 1 to 3 are the sound codes from requestStorageForSound, so a grant sets the
     * matching sound for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared on every path, including codes passed to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private static boolean storageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks storage, the playlist, the index, live streams and the radio, then asks
     * SetRingtoneService to do the work with the item, folder and sound type. Each refusal is
     * shown as a toast naming the sound type.
     */
    private void setTrackAsSound(int itemIndex, int sound_type) {
        if(storageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null, which leads to the
                // could_not_get_selected_item toast.
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A ringtone needs a phone radio. Notification and alarm sounds do not.
                    if(!hasPhoneRadio() && sound_type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", sound_type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(sound_type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names and throws for any other value.
     * setTrackAsSound receives only these three from the request codes.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch(soundType) {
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
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(resId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes back from the write-settings screen. If access is now granted and a
        // request is pending, the flow moves on to the storage permission step; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if(canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageForSound(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so restoreListScroll can return to it after
        // recreation or reload.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Cancels any info lookup, drops the service reference and stops the blinker before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinker != null)
            blinker.stop();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise the
        // last stored value is not written.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The remaining fields are always written, null included, and onCreate reads them back
        // under the same keys.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds both services once, registers the three local receivers, and then refreshes the
     * controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindingStarted guards the time before the connection arrives, so a quick restart does
        // not bind twice.
        if(!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is set at once, not in the callback, so onStop unbinds even if the connection
        // has not arrived.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is created and registered only when onStop has set it to null, so it is
        // never registered twice.
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev528355.app520497.Audio604203.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // If the service is not connected yet, this shows the no-track state until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * The flag is set when the activity hands over a retained instance and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Audio604203_activity_title);
    }

    @Override
    public String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean shouldShowAds() {
        return adGate.isAllowed(this, "none");
    }

    /**
     * The banner is reloaded into the same contentAdLayout container that onCreate used.
     */
    @Override
    public void refreshAds() {
        super.refreshAds();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, layout);
    }

    /**
     * Supplies audio_main, the layout whose recycler, controls stub and ad container onCreate
     * looks up.
     */
    @Override
    protected void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityType() {
        return "Audio";
    }

    /* Brings the cache state of every playlist track in line with the files on disk
     * and with what the audio service is playing. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs off the UI thread and returns whether any cache entry changed, as a Boolean.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // playlist and audioService are read once into locals, so a change on the UI thread
            // during the run does not switch the objects halfway.
            Playlist currentPlaylist = playlist;
            AudioService player = audioService;
            boolean changed = false;
            if (currentPlaylist != null && audioCacheService != null) {
                // With caching disabled, no cached file counts as present, so every downloaded
                // entry is reset.
                boolean cacheAvailable = CacheSettings.isEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (player != null) {
                    boolean samePlaylist = currentPlaylist.matches(player.getPlaylist());
                    // When the service holds a different playlist, AudioItem.empty() is used so no
                    // track counts as current.
                    AudioItem currentItem = samePlaylist ? player.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked on every track, so a cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // An entry marked downloaded whose file is gone, or whose cache is
                                // disabled, loses that mark.
                                if (cacheItem.downloaded) {
                                    if (!(cacheAvailable && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in DOWNLOADED state without the downloaded mark
                                    // gets the mark if its file exists, and otherwise goes back to
                                    // NONE.
                                    if (cacheAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when auto-download is on, but
                                // only for cacheable tracks that are not live streams.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry for a track that is not current
                                    // in the service is set to STOPPED.
                                    audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (player.isPlaying()) {
                                    if (player.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!player.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                audioCacheService.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a connected service, only the downloaded marks are checked against
                    // the files. Playback states are left alone.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String url = track.uri;
                            if (audioCacheService.isCached(url)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(url);
                                // An entry that is downloaded and whose file exists needs no
                                // change and is skipped without setting changed.
                                if (cacheItem.downloaded) {
                                    if (cacheAvailable && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(url, false);
                                } else {
                                    // Entries that are neither downloaded nor in DOWNLOADED state
                                    // are skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(url, true);
                                    } else {
                                        audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task ran to the end and changed something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
