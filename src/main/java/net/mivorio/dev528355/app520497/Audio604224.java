/*
 * Runs a playlist screen: it lists audio items in a RecyclerView, drives a bound AudioService
 * through the play, pause, seek, shuffle and repeat controls, and keeps a bound
 * AudioCacheService's per-item cache state in step with the files on disk. The playlist arrives
 * through Audio604224_PlaylistManager. onCreate asks it to load a saved list or builds one from
 * resource arrays, and the PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast then replaces the
 * playlist field, hands it to the service through syncServicePlaylist and redraws the list.
 * onStart binds both services and registers three local broadcast receivers, and onStop releases
 * all of them, so every service and view reference here is valid only between those calls. Shuffle
 * and repeat choices persist in a named preferences file, and the track info dialogs (ids 2 and 3)
 * rebuild from fields that survive recreation through the saved instance state.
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
import android.content.res.Resources;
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
import android.text.format.DateUtils;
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

public class Audio604224 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener
{
    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one policy object; shouldShowAds asks it
     * with the key "none".
     */
    private static MivorioActivity.AdPolicy consent = new MivorioActivity.AdPolicy();

    // Colors
    private int controlsColor;
    /**
     * Tint for the active controls and for the shuffle and repeat icons in their on states;
     * applyThemeColors replaces this starting value during onCreate and again whenever applyColors
     * runs.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons in their off states; applyThemeColors starts it equal
     * to primaryColor and then derives it from the toolbar theme when one resolves.
     */
    private int secondaryColor = -536870913;

    // Ringtone settings
    private boolean ringtoneEnabled = true;
    /**
     * Together with ringtoneEnabled, these flags gate both the entries that
     * onCreateItemContextMenu adds and the handlers for groups 1, 2 and 3 in
     * onContextItemSelected, so turning one off removes the menu entry and also stops its action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    // async task to merge and save cache items
    private CacheSyncTask cacheTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll view, and it keeps pointing at the last inflated view
     * after that dialog is removed.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view; onSaveInstanceState captures it only while
     * the dialog shows, and onPrepareDialog reapplies it after layout when a description is
     * present.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays; showTrackInfo fills them and the saved state
     * restores them, and a null or empty value hides the matching heading, divider line and text
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Compared with a stream uri by isDifferentFromLastHtml; when the two match, dialog 3 skips
     * the network lookup and shows the info at once with an empty result. It travels through the
     * saved state under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched: onContextItemSelected sets it before showDialog(3), and
     * onPrepareDialog reads it to start the lookup. A non-null value restored in onCreate means a
     * lookup was in flight, which makes the playlist load use a zero max age.
     */
    AudioItem pendingItem;
    /**
     * True while dialog 2 should show track info; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog leaves the dialog untouched while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Lookup currently running for pendingItem; cancelling dialog 3 and onDestroy both cancel it,
     * and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask metadataTask;

    /**
     * Whether the resource arrays describe a list that the playlist manager has to expand; it
     * picks the load path in onCreate, makes onStop save the list, and lets onRestart reload or
     * re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshList call starts track 0 under the same
     * stopped-or-paused conditions as autoPlayTrackIndex, and then clears the flag.
     */
    private boolean autoPlayPending;

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
     * replays it through startProgress once refreshMenuItem is set.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean refreshNeeded;
    /**
     * Set when the framework retains a non-configuration instance and reset in onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The activity's list; once the service reports the same list, onServiceConnected swaps in the
     * service's own instance so that both share the current index and player state.
     */
    private Playlist playlist;
    private PendingTask adState;
    /**
     * Refresh item whose action view doubles as the progress spinner; null before the menu is
     * built or when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * The views below are looked up lazily with findViewById; onStop nulls seekBar and
     * trackTitleView so that the next UI refresh finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Passed to TrackLabels.getLabel as the last fallback when no share text can be built from the
     * service or the playlist; this class only reads it.
     */
    int currentIndex = -1;
    /**
     * Media type of a sound request waiting on a permission (1 ringtone, 2 notification, 3 alarm)
     * and, in the next field, its track position; both are -1 when nothing is pending and are kept
     * across the permission dialog and the settings screen round trip.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of one still showing
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Last text handed to setTrackTitle, recorded even when the view is missing; it is saved and
     * restored, and refreshPlayerUi and the receivers compare it with the no_track string.
     */
    private String statusText;

    // Broadcasts
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Service reference from the binder; only valid while bound, and onDestroy drops it.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService so that onStart does not bind a second time while the connection is
     * pending; onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private boolean titleVisible = false;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper;
     * showTrackInfo and dialog 3 route their dialog changes through it.
     */
    private final Handler handler = new Handler();

    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Display rotation read once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track to start once both the playlist and the service are available; read from the launching
     * intent's "AutoPlayTrack" extra only on a fresh start and reset to -1 after its first use, so
     * it fires at most once.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Flashes the current-time text while playback is paused: the Paused broadcast and a paused
     * service at connect time start the timer, and stopTitleBlink stops it and leaves the text
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int visibility = View.VISIBLE;
                // Each tick flips the state: when titleVisible is false the time is hidden and the
                // flag becomes true, so the next tick shows it again and sets it back to false.
                if (titleVisible)
                    visibility = View.VISIBLE;
                else
                {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text from the service's position; refreshPlayerUi posts it
     * first, and it reposts itself while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();
                // A position of -1 means the service has none yet; the bar still receives the
                // value, and the text falls back to 0:00.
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
                // Reschedules only while the service is playing, so pausing or stopping ends the
                // loop until refreshPlayerUi posts it again.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Connection to AudioService; on connect it settles which playlist object the service holds
     * and runs any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder hands out the service through a reference that can yield null, which is
            // why every step below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist handoff, so if the service still holds another list the
            // controls show as disabled until a later refresh.
            refreshPlayerUi();

            if (audioService != null)
            {
                // A service already paused on this list gets the blinking time right away, the
                // same as a Paused broadcast would cause.
                boolean isSame = isCurrentPlaylistPlaying();
                if (isSame && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                // Three outcomes: a service with no list or an empty one takes the activity's
                // list; a service holding the same list has its instance adopted here and pushed
                // into the adapter; a service playing a different list is left alone.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0)
                {
                    // service has no playlist yet
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSameAs(oldPlaylist))
                {
                    // service has same playlist
                    playlist = oldPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Autoplay starts the track only if the service is stopped, or paused on a
                // different list, so a track the user paused on this list is not restarted.
                // Example: autoPlayTrackIndex 3 with a stopped service plays track 3, and the
                // index becomes -1 either way.
                if (autoPlayTrackIndex >= 0)
                {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same))
                        playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons follow the stored modes, so they are right even when the playlist is still
            // loading.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; on connect it names the current cache file, merges the
     * per-activity file into it, and then starts CacheSyncTask to reconcile item states.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604224_cache.dat");
            // The sync task starts only after both cache file calls return, so it never runs
            // before the merge call.
            cacheTask = new CacheSyncTask();
            // Set before execute because doInBackground and onPostExecute reach every field
            // through this reference.
            cacheTask.activity = Audio604224.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // cacheBound is cleared here so onStop does not unbind a service that is already gone.
            adState = null;
        }
    };

    /**
     * Builds the share text for one item. With a title, the present parts of album, artist and
     * year go in brackets after it; without a title the uri is used alone. The result always
     * passes through the listening_to string, even when nothing was found.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String status = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band,
                // 1999)"; title only gives "Song".
                if (hasAlbum || hasArtist || hasYear)
                {
                    status = title + " (";
                    if (hasAlbum)
                    {
                        status = status + album;
                        if (hasArtist)
                        {
                            status = status + ", " + artist;
                        }
                        if (hasYear)
                        {
                            status = status + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        status = status + artist;
                        if (hasYear)
                        {
                            status = status + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        status = status + year;
                    }
                    status = status + ")";
                }
                else
                    status = title;

                // A web item gets its uri appended after a space, e.g. "Song (Band) " followed by
                // the uri.
                if (audioItem.hasUrl())
                {
                    if (status.length() > 0)
                        status = status + " ";
                    status = status + audioItem.uri;
                }
            }
            else
            {
                String url = audioItem.uri;
                if (url != null && url.length() > 0)
                {
                    status = audioItem.uri;
                }
            }
        }
        // With an item that has neither title nor uri, the format argument is the empty string.
        return getString(R.string.listening_to, status);
    }

    /** Forgets the running track info lookup and the item it was for. */
    static void clearTrackInfoTask(Audio604224 activity)
    {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    /** A new info dialog opens scrolled to the top. */
    static void resetTrackInfoScroll(Audio604224 activity)
    {
        activity.trackInfoScrollY = 0;
    }

    /** Drops a built info dialog, so that showDialog(2) builds it again with the new fields. */
    static void discardTrackInfoDialog(Audio604224 activity)
    {
        activity.removeDialog(2);
    }

    /**
     * Takes the lookup result for an item. It clears the task state at once, then on the handler's
     * thread removes the progress dialog, fills the info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult result)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null)
        {
            // Dialog calls and field writes go through the handler so they run on the activity's
            // thread, whichever thread delivered the result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // clean up status dialog
                    removeDialog(3);

                    String shoutCastInfo;
                    // A result identical to LoadResult.empty(), which dialog 3 passes when it
                    // skips the lookup, counts as no stream data.
                    if (result != null && result != LoadResult.empty())
                    {
                        // shoutcast
                        String delimiter = System.getProperty("line.separator");
                        // The stream's current song goes under the item title after two line
                        // separators, e.g. "Station", a blank line, then "Now Playing"; an empty
                        // song title leaves only the item title.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? audioItem.title + delimiter + delimiter + result.getSongTitle() : audioItem.title;
                        // Five lines: online or offline status from the online flag, current and
                        // unique listeners, peak, maximum, and bitrate.
                        shoutCastInfo = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + delimiter +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + delimiter +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + delimiter +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + delimiter +
                            getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        // non-shoutcast
                        shoutCastInfo = "";
                        trackInfoTitle = audioItem.title;
                    }
                    // Artist, album and year are cleared on every call, so this dialog hides those
                    // three groups and shows only title, stream details and description.
                    trackInfoShoutcast = shoutCastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly shown info dialog opens at the top rather than at a stale scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog on first use and calls onPrepareDialog every
                    // time, which copies the fields just set into the view.
                    showDialog(2);

                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Null input gives false; a null lastBadHtml makes any non-null uri count as different.
     */
    private boolean isDifferentFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True unless the device reports PHONE_TYPE_NONE; a missing TelephonyManager counts as having
     * phone service. It hides the ringtone entry and blocks setting a ringtone on devices without
     * telephony.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return mgr == null || mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Ringtone, notification and alarm changes all require mounted external storage.
     */
    private static boolean isExternalStorageMounted()
    {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Stores the request, then makes sure storage write permission is held. If it is not, the
     * rationale dialog or the system prompt follows and onRequestPermissionsResult finishes the
     * work, using the media type as request code; if it is already held, the sound is set at once
     * and the pending fields are cleared.
     */
    private void requestWritePermission(int media, int trackIndex)
    {
        pendingRequestCode = media;
        pendingTrackIndex = trackIndex;

        // This check is made on every request because the user can revoke the permission between
        // requests.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show confirm dialog before requesting the permission
                String title = getString(R.string.file_save_permission_request);

                // OK and Cancel share this listener, so the button id in which picks the branch.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Cancel and any other button drop the pending request, so a later
                        // permission result or settings return has nothing to replay.
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                // forget the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is the media type, which lets
                                // onRequestPermissionsResult map the grant back to a ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio604224.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }

                            default:
                            {
                                // forget the pending request
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };

                // Dismissing the rationale with back or an outside touch also forgets the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // forget the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(title, listener, cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio604224.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            }
        }
        else
        {
            // check media type
            switch (media)
            {
                // Media 1, 2 and 3 map to the ringtone, notification and alarm types; any other
                // value does nothing.
                case 1:
                {
                    // ringtone
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2:
                {
                    // notification sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3:
                {
                    // alarm sound
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                {
                    // no operation for other values
                    break;
                }
            }
            // Cleared once the request has been handled so a later activity result cannot replay
            // it.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when the app may not change system settings. After the user confirms, it opens this
     * package's write-settings screen with request code 50; onActivityResult then checks again and
     * continues with requestWritePermission using the stored pending values.
     */
    private void requestWriteSettingsPermission(int media, int trackIndex)
    {
        pendingRequestCode = media;
        pendingTrackIndex = trackIndex;

        // Show confirm dialog before opening the system settings
        String title = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        // forget the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        // OK opens the settings screen and keeps the pending values, since
                        // onActivityResult needs them after the user returns.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:net.mivorio.dev528355.app520497");
                        intent.setData(uri);
                        // 50 is the code onActivityResult waits for.
                        startActivityForResult(intent, 50);
                        break;
                    }

                    default:
                    {
                        // forget the pending request
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // forget the pending request
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(title, listener, cancelListener);
    }

    /**
     * Before API 23 the settings permission is granted at install, so only newer releases ask the
     * system.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        return Settings.System.canWrite(this);
    }

    /**
     * The same click listener serves both buttons; the cancel listener covers dismissal without a
     * button.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other type throws
     * IllegalArgumentException, and every caller in this class passes one of the three types.
     */
    private String soundTypeName(int type)
    {
        int resourceId = 0;
        String name = "";
        switch (type)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        name = getString(resourceId);
        return name;
    }

    /**
     * Validates, then hands the work to SetRingtoneService with the item, the playlist folder and
     * the sound type. Each failed check shows a long toast instead: storage not mounted, no
     * playlist, bad index or missing item, a live stream, or a ringtone request without phone
     * service.
     */
    private void setAsSound(int position, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // get artifact
                AudioItem audioItem = null;
                // An out-of-range position leaves audioItem null and ends in the
                // could-not-get-item toast rather than an exception.
                if (playlist.isValidIndex(position))
                    audioItem = playlist.getItem(position);
                if (audioItem != null)
                {
                    // Live streams have no finite file to use as a sound.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // can be set on devices without it.
                        if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE)
                        {
                            // start service to set ringtone
                            Intent setRingtoneService = new Intent(this, SetRingtoneService.class);
                            // supply audioItem, folder, and ringtone type
                            setRingtoneService.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The folder goes along with the item, since the item's uri may be
                            // relative to it.
                            setRingtoneService.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneService.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneService);
                        }
                        else
                        {
                            // can't change ringtones on a wifi-only device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    // Can't get the selected item
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // external storage not mounted
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty text is ignored, so callers can pass an optional message without checking it
     * first.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat choices; this is separate from
     * getPreferences, which holds the list scroll position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because loadRepeatMode supplies OFF as its default whenever
     * preferences exist, the playlist and service fallbacks are reached only if getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Returns the stored repeat mode, OFF when none was stored, and null only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            // valueOf throws on a name that matches no constant; in this class only setRepeatMode
            // writes this key, and it writes a constant's name.
            String text = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(text);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            // The shuffle choice is stored under the key "PLAYLIST_MODE".
            String text = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(text);
        }
        return mode;
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays and save it,
     * and shows the spinner. The answer comes back as a PLAYLIST_EXPANDED or ERROR broadcast to
     * PlaylistManagerReceiver, which stops the spinner.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604224_PlaylistManager.class);
        // The expander starts empty and carries only the id, the modes and the name; the track
        // data goes to the service as resource ids in the intent.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio604224/playlist_130";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.name = getClass().getName();
        // The built list is handed over through a static setter before startService, so the
        // service can find it when it handles the intent.
        Audio604224_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604224_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604224_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604224_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604224_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604224_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // startProgress defers the spinner when the menu does not exist yet.
        startService(intent);
        startProgress();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, restores the scroll
     * position, and runs any pending autoplay. It returns early when neither autoplay request is
     * set, so autoPlayPending is cleared only after a check has been made.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        // The adapter is created once; later calls only swap its playlist, which keeps the same
        // adapter instance attached.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604224));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolling happens after the adapter has its data, so the saved position can be reached.
        restoreListPosition();

        // playback support
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            }
            else if (autoPlayPending)
            {
                // Same rule as for autoPlayTrackIndex: start track 0 only if the service is
                // stopped, or paused on another list.
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same))
                    playTrack(0);
            }
            else
                return;
            // Both branches reach this line, so the flag is cleared whenever a pending-start check
            // was made with a playlist and a bound service.
            autoPlayPending = false;
        }
    }

    /**
     * Sends the current list to the manager service to be written to the playlist file; the list
     * travels through the static setter and the file name through the intent.
     */
    private void saveTrackList()
    {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.action.SAVE", null, this, Audio604224_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604224_playlist.json");
        Audio604224_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Reads "listIndex" from the activity-private preferences, defaulting to 0, and scrolls there;
     * without a layout manager nothing moves.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            int pos = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's player state and current track, in
     * the activity-private preferences.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, such as an empty list or a row taller
            // than the screen, so 0 is stored instead.
            if (pos == -1)
                pos = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously; onPause calls this and relies on it as the last
                    // chance to store the position.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a list that isSameAs this one, whatever its playback state; a
     * paused or stopped service still counts. Every service-driven UI update is gated on it.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean playing = false;
        if (audioService != null)
        {
            if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
            {
                playing = true;
            }
        }
        return playing;
    }

    // Hands the loaded playlist to the service, carrying over the current track and state
    private void syncServicePlaylist(Playlist newList)
    {
        // Hands a freshly loaded list to the service without losing its place. If the service's
        // current list is not newList itself and is also not the same list as newList, the
        // method returns and the service keeps playing its own list untouched. In every other case
        // the service ends up holding newList.
        if (audioService != null && newList != null)
        {
            // The removed lines above already explain the return case; the steps below only line
            // up the current index.
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null)
            {
                if (oldPlaylist != newList)
                {
                    if (!oldPlaylist.isSameAs(newList))
                        return;
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only while both lists are in the same order and it
                    // still points at the item the service is actually playing. Otherwise newList
                    // is searched by item, then by uri.
                    // Example: the service plays X, which sat at index 4 in the old list and is at
                    // 2 in newList, so newList's current index becomes 2.
                    if (index == -1 || !oldPlaylist.matches(newList) || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            // check if old item is in playlist, if so use that
                            index = newList.indexOf(audioItem);
                            if (index == -1)
                            {
                                // lastly - check uri
                                index = newList.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                            index = -1;
                    }
                    // An index of -1, because the item is not in newList, or any other invalid
                    // index leaves newList's own current index unchanged.
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied even when the service already holds this very object;
                // a service with no list gets newList without it.
                newList.playerState = audioService.getPlaybackState();
            }
            // Reached when the service had no list, held this exact object, or held a list
            // isSameAs newList.
            audioService.setPlaylist(newList);
            audioService.retryCount = 0;
        }
    }

    /**
     * Starts the track at position in the service. It marks the index on the playlist, takes the
     * item from the adapter, and does nothing more without an adapter item or a service object. It
     * binds if needed, otherwise it refreshes the controls.
     */
    private void playTrack(int position)
    {
        // The index is set before the handoff below, so the service receives a list that already
        // points at the chosen track.
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // recyclerView is set in onCreate before any click can arrive, so this lookup assumes it
        // exists.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = adapter.getItem(position);
        if (audioItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);

                // The play intent names the service's own class and play action and carries the
                // track index as an extra.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                startService(intent);

                // reset title to signal not established yet
                trackTitleView = null;

                // The play intent also serves for the bind; bindRequested prevents onStart from
                // binding a second time while this connection is pending.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlayerUi();
                }
            }
        }
    }

    // Enables or disables the player controls based on whether the service has the same playlist
    private void refreshPlayerUi()
    {
        // The seek bar is looked up again on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // When the service is missing or holds another list, the controls reset to a disabled,
            // zero-time, no-track state, the blink stops, and the rows redraw so that none shows
            // as playing.
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                // Without a loaded track the bar is enabled but left at zero.
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // title (in case refresh the view)
                    if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        // The title is replaced only when nothing is established: the view was
                        // reset by playTrack or onStop, no text has been set, or the text is the
                        // no_track string; otherwise a status or error message stays.
                        String title = audioService.getCurrentTitle();
                        setTrackTitle(title);
                    }

                    // progress
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, so the bar and text show zero.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Duration is read again for the label; -1 shows as 0:00 while the maximum
                    // keeps the value set above.
                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // resume progress
                    if (audioService.isPlaying())
                    {
                        // Starts the one-second progress loop, which stops itself when playback
                        // stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // reset seekbar
                    seekBar.setProgress(0);
                }

                // listener for user drag changes
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    // Only user drags seek, and only while the service holds this list; the time
                    // text follows the drag in either case.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // user made a change
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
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

                // The buttons follow the service's real state once the controls are enabled.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blink timer and forces the time text visible, so a stop during an invisible tick
     * does not leave it hidden; nothing happens before the time view has been found.
     */
    private void stopTitleBlink()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            // make text visible
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Records the text first, so it is saved and restored even if the title view cannot be found.
     */
    private void setTrackTitle(String title)
    {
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

    /**
     * Both time setters find their view on first use and silently skip when the layout has none.
     */
    private void setTotalTimeText(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Asks the playlist manager service to load the saved list, with the maximum age in
     * milliseconds as an extra; the reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     * onCreate passes one day, or zero while track info is shown or being fetched.
     */
    private void loadPlaylist(long elapsedMillis)
    {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.action.LOAD", null, this, Audio604224_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604224_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", elapsedMillis);
        startService(intent);
    }

    /**
     * Class names come from the activity_000_classes string array.
     */
    @Override
    public final String[] getActivityClasses()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when playing is true and the
     * service holds this list, so another list's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isCurrentPlaylistPlaying())
            playing = true;
        else
            playing = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Lower-cases the category and appends "_event", giving "audio_event".
     */
    private static String buildEventName()
    {
        String category = "Audio";
        category = category.toLowerCase();
        return category + "_event";
    }

    @Override
    protected final String getActivityType()
    {
        return "Audio";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Audio604224_activity_title);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the icon, stores
     * the choice, and shows the optional message. Turning shuffle on reshuffles this list on every
     * call.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String textMsg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service may hold the same object as playlist or a separate one, so both are updated.
        Playlist localPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (localPlaylist != null)
        {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is shuffled only if its order differs from the activity's
                // just-shuffled list, so when it already matches, the two keep one order and the
                // playing track does not jump.
                boolean same = false;
                if (playlist != null)
                    same = localPlaylist.hasSameOrder(playlist);
                if (!same)
                    localPlaylist.shuffle();
            }
        }
        // The preference is written after both lists are updated, so getShuffleMode reports the
        // new mode from here on.
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (textMsg != null && textMsg.length() > 0)
        {
            showToast(textMsg);
        }
    }

    /**
     * ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both tinted
     * primaryColor; OFF and any other mode show the repeat icon tinted secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The following call sets a new filter, so the primaryColor tint is the one
                    // that stays.
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity's list, updates the icon, stores the
     * choice, and shows the optional message; either object may be missing and is then skipped.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String textMsg)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (textMsg != null && textMsg.length() > 0)
        {
            showToast(textMsg);
        }
    }

    /**
     * Delegates to the shared static policy with the key "none".
     */
    @Override
    protected final boolean shouldShowAds()
    {
        return consent.isAllowed(this, "none");
    }

    /**
     * A row click plays that row; a negative position, such as RecyclerView's no-position value
     * -1, is ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        // ignore invalid positions
        if (position < 0)
            return;

        // Play the clicked item
        playTrack(position);

        // track event
        String eventName = buildEventName();
        String eventLabel = getString(R.string.Audio604224_activity_title);
        // Logged with fixed category, action and label strings.
        Analytics.logEvent("Audio", "Play", "Audio604224");
    }

    @Override
    protected void onUserLeaveHint()
    {
        // nop
    }

    /**
     * Dispatches the control bar by view id; clicks on views with other ids fall through with no
     * effect.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        final int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // force playlist
                audioService.setPlaylist(playlist);
                // Pressing play forces the activity's list onto the service, even if the service
                // was playing another list, and resets its retry count.
                audioService.retryCount = 0;

                // start or resume playing
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at the playlist's current index, or 0 when there is no playlist.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                startService(intent);

                // track event
                String eventName = buildEventName();
                String eventLabel = getString(R.string.Audio604224_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604224");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this list, previous is delegated to it. Otherwise only the
            // activity's own current index moves and the rows redraw, so nothing starts playing.
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // go to prev item
                playlist.previous();
                // Only the rows redraw; no playback starts until play is pressed.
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
        else if (id == R.id.next)
        {
            // Same rule as previous: delegate to the service when it holds this list, otherwise
            // move the local index with a MANUAL reason.
            if (isCurrentPlaylistPlaying())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // go to next item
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
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching on or off message.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a message at each
            // step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
            }
        }
    }

    /**
     * Builds the row menu. The group id encodes the action (6 info, 1 ringtone, 2 notification, 3
     * alarm, 4 share) and the item id carries the row position, and onContextItemSelected decodes
     * both. An invalid position yields an empty menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            // add context menu items based on this item
            if (audioItem != null)
            {
                String title = audioItem.title;
                contextMenu.setHeaderTitle(title);
                // Track info is offered only when the item exists; a null item gets a generic
                // header and no info entry.
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the flag and phone service; notification and alarm
            // need only their flags.
            if (ringtoneEnabled)
            {
                // allow setting as ringtone if user has access to cellular phone service
                if (hasPhoneService())
                {
                    contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareContextEnabled)
            {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Ringtone manager
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Registered in onStart and unregistered in onStop for the ringtone service's success and
         * error actions; both branches leave the screen unchanged.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get intent action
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
     * Receives the playlist manager service's results: a load or expansion replaces the list and
     * resyncs the service, a failed load triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get intent action
            String action = intent.getAction();
            // what type of status?
            if ("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // do we resync service? (playing an old playlist)
                boolean resynch = true;
                // Evaluated before the field is replaced, so it compares the service with the
                // previous list: no service, or a service holding a different non-null list, means
                // no forced resync.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    resynch = false;
                }

                // remember preferred repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before the list is replaced, so the stored modes override whatever the
                // loaded list carries.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // we can reload here
                Playlist newList = Audio604224_PlaylistManager.getPlaylist();
                // A null list from the manager leaves everything as it was.
                if (newList != null)
                {
                    playlist = newList;
                    // restore preferred repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // make sure audioService is using correct playlist
                    syncServicePlaylist(playlist);
                    // The adapter is refreshed after the service sync, so an autoplay inside
                    // refreshList sees the service's current list.
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded list is written back at once; the expansion branch below relies on
                    // the manager's save-after-expanding flag instead.
                    saveTrackList();
                    // The service was on the old list, so it is given the new object directly even
                    // when syncServicePlaylist returned early.
                    if (resynch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    // Controls and blink are refreshed because the service may now hold this list.
                    refreshPlayerUi();
                    if (audioService != null)
                    {
                        boolean isSame = isCurrentPlaylistPlaying();
                        if (isSame && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // list is not loaded, expand it from the resources
                expandPlaylist();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // do we resync service? (playing an old playlist)
                boolean resynch = true;
                // Same resync rule as the load branch, evaluated against the list before
                // expansion.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    resynch = false;
                }
                // remember preferred repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // we can reload here
                Playlist newList = Audio604224_PlaylistManager.getPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    // restore preferred repeat and shuffle modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (resynch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The spinner stops whether or not the manager supplied a list.
                stopProgress();
            }
            else if ("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // list is saved
            }
            else if ("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws on a status name with no matching PlaylistStatus constant; only
                // ERROR_EXPANDING changes the screen, by stopping the spinner.
                String status = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus mgrStatus = PlaylistStatus.valueOf(status);
                    switch (mgrStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopProgress();
                            break;
                        }
                        default:
                        {
                            // unrecognized error
                            break;
                        }
                    }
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
     * Receives the audio service's broadcasts and applies them to the controls, title and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // get intent action
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this list, so playback of another
            // list never changes this screen.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action))
            {
                // get playback state
                String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The state extra must name an AudioService.PlaybackState constant; valueOf throws
                // otherwise.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // Preparing: show the new title, show pause, stop the blink and reset the time
                    // to zero while the track loads.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: zero the bar and time, show play, stop blinking, and blank the
                    // title unless it is the no_track string; a null title is left as it is.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");
                        }
                        break;
                    }
                    // Paused: show play and start blinking the time, leaving the position where it
                    // is.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }
                    // Playing: a full refresh sets the duration, position, title and progress
                    // loop, then the buttons and blink are settled.
                    case Playing:
                    {
                        // prepared - update button togglers
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows redraw after every state change so the playing row's indicator follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action))
            {
                // Before refreshPlayerUi has found the seek bar, position updates are dropped,
                // both bar and text.
                if (seekBar != null)
                {
                    // The extra defaults to 0 when absent.
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. While the service is stopped, other
                // text is replaced by an empty title unless no_track is already shown, matching
                // the Stopped branch above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null)
                    {
                        if(!statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }

                setTrackTitle(text);
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action))
            {
                // A missing error message leaves the title as it was.
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Shows the spinner by expanding the refresh item's action view; before the menu exists it
     * only records the request for onCreateOptionsMenu to replay.
     */
    private void startProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    /**
     * Collapses the spinner if shown and always drops any deferred request, so a late menu build
     * does not start a stale spinner.
     */
    private void stopProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Works out the two tints and applies them to the control bar. -1 means to take primaryColor
     * from the toolbar theme's text color; when that theme does not resolve, primaryColor keeps
     * its previous value.
     */
    private void applyThemeColors(int controlsColor)
    {
        if (controlsColor == -1)
        {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0)
            {
                int themeColor = ThemeUtils.getTextColor(this, themeResId);
                primaryColor = themeColor;
            }
        }
        else
            primaryColor = controlsColor;

        // secondaryColor defaults to primaryColor and is replaced by a theme-derived secondary
        // color when the toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0)
        {
            int themeColor = ThemeUtils.getTextColor(this, themeResId);
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Play, pause, previous, next, title and times get primaryColor; shuffle and repeat get
        // secondaryColor until updateShuffleIcon and updateRepeatIcon set their state tints.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(primaryColor);
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
            trackTime.setTextColor(primaryColor);
        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.next);
        if (button != null)
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(primaryColor);
    }

    @Override
    protected final void applyColors(int backgroundColor, int tintColor)
    {
        // -1 leaves the control bar background untouched; any other value is stored and applied.
        if (backgroundColor != -1)
        {
            // apply background color to music controls
            this.controlsColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(this.controlsColor);
            }
        }
        // The tint colour, including -1 for the theme default, is passed through to
        // applyThemeColors.
        applyThemeColors(tintColor);
    }

    @Override
    protected final void setContentLayout()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, restores the track info state, reads the autoplay request,
     * and either starts a playlist load or builds the list directly; the list itself shows when
     * the manager's broadcast arrives or synchronously in the non-expandable case.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers the three receivers with this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set up the toolbar with the activity title
        setActivityTitle(R.string.Audio604224_activity_title);

        // build music control bar for playback
        ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (audioControlsStub != null)
        {
            audioControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout's root with the id from its own layout instead of
            // assigning the stub's inflated id.
            audioControlsStub.setInflatedId(View.NO_ID);
            if (audioControlsStub.inflate() == null)
            {
                audioControlsStub.setVisibility(View.GONE);
            }
        }
        // The click handlers attach only to buttons the inflated layout contains; missing ones are
        // skipped.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The recycler is required: this call and every later adapter access assume the layout has
        // it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // restore track info state
        boolean gettingInfo = false;
        // Restores what onSaveInstanceState wrote, so the info dialog, title, spinner request and
        // expandability survive rotation.
        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pendingItem means a lookup was in flight; together with showingTrackInfo
            // it decides the load age below.
            if (this.pendingItem != null)
                gettingInfo = true;
            // track info
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                setTrackTitle(this.statusText);
            // Spinner and refresh flags come back before the menu is rebuilt, so
            // onCreateOptionsMenu can act on them.
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        // The autoplay request is read only on a fresh start, so recreating the activity does not
        // restart the track.
        if (startIntent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // set auto play for when the playlist refreshes
        this.autoPlayPending = false;

        // load a fresh playlist unless track info is being shown or fetched
        long maxAge = (!showingTrackInfo && !gettingInfo) ? DateUtils.DAY_IN_MILLIS : 0;
        // Without a list in the manager: an expandable list goes through the manager, using a zero
        // max age while track info is shown or fetched and one day otherwise; a fixed list is
        // built here from the resource arrays and shown at once.
        if (!Audio604224_PlaylistManager.hasPlaylist(this))
        {
            // Expandability depends on the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio604224_track_types, R.array.Audio604224_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // build the playlist from the resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // The same id is used in expandPlaylist, so both paths produce a list with the
                // same identity.
                builder.id = "Audio604224/playlist_130";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio604224_track_files, R.array.Audio604224_track_titles, R.array.Audio604224_track_descriptions, R.array.Audio604224_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.name = getClass().getName();
                // Built synchronously, so refreshList can bind the adapter immediately.
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            // The manager already holds a list, so it is shown directly with no load request.
            if (savedInstanceState == null)
            {
                // On a fresh start both flags are recomputed from the resources; after recreation
                // the restored values stand.
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio604224_track_types, R.array.Audio604224_track_files);
            }
            playlist = Audio604224_PlaylistManager.getPlaylist();
            if (playlist != null)
            {
                refreshList();
            }
            // A spinner covers an expansion that is still running, for example one started before
            // a rotation.
            if (Audio604224_PlaylistManager.isExpanding(this))
            {
                startProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad settings
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation is recorded, then applyThemeColors(-1) tints the controls from the toolbar
        // theme.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // apply theme
        applyThemeColors(-1);
    }

    /**
     * Binds the audio and cache services if not already done, registers the three local receivers,
     * and refreshes the controls; onStop reverses each step.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        // Read on every start so changes made elsewhere in the app apply.
        streamMode = PodcastPreferences.getPlayerType(this);
        // connect to the audio service
        if (!serviceBound && !bindRequested)
        {
            // Marked before binding so a second onStart, or playTrack, does not bind again while
            // the connection is pending.
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // Set right after bindService rather than on connect, so onStop unbinds even if the
            // connection never completed.
            cacheBound = true;
        }

        // register service broadcasts
        if (audioServiceReceiver == null)
        {
            // create intent filter
            IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            // The filter covers every action AudioServiceReceiver checks.
            audioIntentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to each filter, so a broadcast carrying another category
            // will not match it.
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioIntentFilter);
        }

        // register ringtone service broadcasts
        if (setRingtoneReceiver == null)
        {
            // create intent filter
            IntentFilter audioIntentFilter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            audioIntentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, audioIntentFilter);
        }

        // register playlist manager broadcasts
        if (playlistManagerReceiver == null)
        {
            // create intent filter
            IntentFilter playlistManagerIntentFilter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("net.mivorio.dev528355.app520497.Audio604224.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // The null checks around each receiver mean a repeated onStart never registers a
            // receiver twice.
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
        }

        // update user interface
        refreshPlayerUi();
    }

    /**
     * Saves an expandable list the manager has not saved, cancels cache syncing, unbinds both
     * services, unregisters the receivers, drops the cached views and hides the spinner.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Only expandable lists are saved here; fixed lists come from resources on each start.
        if (playlistExpandable && !Audio604224_PlaylistManager.isSaved(this))
        {
            saveTrackList();
        }

        // release cache update
        if (cacheTask != null)
        {
            // Cancel with interruption before unbinding the cache service, so the background loop
            // stops at its next isCancelled check instead of running on.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unbinds when a bind was merely requested, because bindService registers the connection
        // even before it connects.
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
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // drop cached views
        trackTitleView = null;
        // The seek bar and title view are dropped so the next start finds fresh views; the other
        // cached views are kept.
        seekBar = null;
        stopProgress();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the track info dialog state, spinner and refresh flags, expandability and title,
     * which onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is written only when present, so its absence in onCreate means no lookup was
        // running.
        if (this.pendingItem != null)
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise whatever
        // offset the field holds is not written, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        outState.putString("StatusText", this.statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the framework retained a non-configuration instance; onPause resets the mark.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list scroll position in onPause so it is stored even if the process is killed
     * afterwards.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // last chance to store list position
        saveListPosition();
        configRetained = false;
    }

    /**
     * Cancels any track info lookup and stops the blink timer before the superclass tears the
     * activity down, so neither fires into a destroyed activity.
     */
    @Override
    public void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        this.pendingItem = null;
        // Drops the service reference; the binding itself was released in onStop.
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Returning from the background refreshes an expandable list: a manager status of EXPANDED
     * triggers another expansion, SAVED triggers a load with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // if expandable, re-expand list, otherwise list info is still valid
        if (playlistExpandable)
        {
            // Ads refresh here only for expandable lists.
            AdManager.refresh();

            // check playlist manager status
            PlaylistStatus plmStatus = Audio604224_PlaylistManager.getStatus(this);
            if (plmStatus == PlaylistStatus.EXPANDED)
            {
                // we can reload here
                expandPlaylist();
            }
            else if (plmStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Fills a managed dialog each time it is shown: id 2 copies the info fields into the view, id
     * 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
            {
                // If track info was already dismissed, the dialog keeps whatever it showed before.
                if (!this.showingTrackInfo)
                    break;
                if (trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        // The title always shows, with track_has_no_title replacing a missing or
                        // empty value.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                    }
                    // Artist, album, year, stream and description each use a heading, a divider
                    // line and a text view that are shown together when the field has text and all
                    // hidden otherwise.
                    View ha = trackInfoView.findViewById(R.id.artist_heading);
                    View la = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.VISIBLE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.GONE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    ha = trackInfoView.findViewById(R.id.album_heading);
                    la = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.VISIBLE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.GONE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    ha = trackInfoView.findViewById(R.id.year_heading);
                    la = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.VISIBLE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.GONE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    ha = trackInfoView.findViewById(R.id.shoutcast_heading);
                    la = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.VISIBLE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.GONE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    ha = trackInfoView.findViewById(R.id.description_heading);
                    la = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.VISIBLE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Scrolling is posted so it runs after the description's text has
                                // been laid out and the content height is known; only this branch
                                // restores the offset.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (ha != null)
                        {
                            ha.setVisibility(View.GONE);
                        }
                        if (la != null)
                        {
                            la.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Starts the lookup behind the progress dialog. Live streams use StreamInfoTask,
            // assets use AssetInfoTask on an opened file descriptor, and other items use
            // RemoteInfoTask; results reach showTrackInfo through the listener objects.
            case 3:
            {
                // pendingItem is copied first; it is written back before each task starts so it
                // stays set while the lookup runs.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // A stream whose uri equals lastBadHtml skips the lookup and shows its
                        // info with an empty result straight away.
                        if (isDifferentFromLastHtml(audioItem.uri))
                        {
                            pendingItem = audioItem;
                            // The listener gets the activity and the item, so the result can be
                            // tied back to the item that was asked about.
                            StreamInfoTask.ResultListener callback = new Audio604224_TrackInfoResultListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        }
                        else
                        {
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    }
                    else
                    {
                        pendingItem = audioItem;
                        TrackInfoListener callback = new Audio604224_TrackInfoLoadedListener(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;
                            try
                            {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch (IOException e)
                            {
                                // A file that cannot be opened clears the lookup state and removes
                                // the progress dialog, so it does not spin forever.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            // clean up status dialog
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                            // The asset path stops here either way, so no remote lookup starts for
                            // an asset.
                            break;
                        }
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        metadataTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
                else
                {
                    // With no item to look up, the progress dialog is removed through the handler.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // clean up status dialog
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
     * Creates the managed dialogs on first use: id 2 inflates the track info layout, id 3 is an
     * indeterminate progress dialog; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // inflated views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so onPrepareDialog stops
                            // refilling and a recreated activity does not reopen the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog; it is removed rather than kept so the next showDialog(3) builds
                        // it fresh.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins or removes the share item, keeps or removes refresh according to
     * refreshNeeded, and replays a deferred spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share icon is set so the always-shown action has an image in the toolbar.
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
            // The refresh item is also the spinner's anchor, so startProgress can act from here
            // on.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Show refresh spinner if it was requested before the menu existed
            if (progressWhenReady)
            {
                startProgress();
            }
        }
        else
        {
            // Without refresh the anchor is null and startProgress only records the request.
            refreshMenuItem = null;
            final int refresh = R.id.refresh;
            menu.removeItem(refresh);
        }
        // The superclass builds the rest of the menu from the same inflater.
        return super.createOptionsMenu(inflater, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The check mark follows the stored mode, SEQUENTIAL for off and anything else for
                // on.
                MenuItem shuffleModeOff = shuffleMenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleModeOff != null)
                    shuffleModeOff.setChecked(true);
            }
        }

        // set repeat mode here
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null)
            {
                // The repeat radio group follows the stored mode; an unknown mode falls back to
                // the off item.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                    {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the player options. The shuffle items do not set consumed, so they are also passed
     * to the superclass; the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.ShuffleMode mode = null;
        Playlist.RepeatMode repeat = null;
        boolean consumed = false;
        switch (item.getItemId())
        {
            // This item only shows the no_current_track message.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_on:
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    consumed = true;
                }
                break;
            }
            // Stop goes to the service's stop action whether or not it holds this list.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            case R.id.share:
            {
                // if playing, share current stream, otherwise current track
                String message = "";
                // Share text comes from the service's current track when it has one; otherwise
                // from the playlist's current item; and last from TrackLabels when the text is
                // still empty.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getCurrentTitle();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeTrack(playlist.getCurrentItem());
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                }

                // share current track
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                consumed = true;
                break;
            }
            case R.id.refresh:
            {
                // remember list position, expand list
                saveListPosition();
                // The scroll position is saved before the list is replaced, so it can be restored
                // after the expansion.
                expandPlaylist();

                // track event
                String eventName = buildEventName();
                String eventLabel = getString(R.string.Audio604224_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604224");

                consumed = true;
                break;
            }
        }
        // Items not handled here go to the superclass.
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Decodes a context menu choice: the item id is the row position and the group id is the
     * action, as built in onCreateItemContextMenu; an id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int track = item.getItemId();
        if (track == -1)
            return super.onContextItemSelected(item);

        // Groups 11 to 19 also act on a row position here, in the same way as groups 1 to 6.
        int groupId = item.getGroupId();
        boolean updateView = false;
        switch (groupId)
        {
            // Group 6 shows the progress dialog; onPrepareDialog then starts the lookup for
            // pendingItem.
            case 6:
            {
                // show metadata dialog
                if (this.playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        // show progress dialog while getting info
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Ringtone, notification and alarm first need permission to change system
                    // settings and then storage write permission; both routes end in setAsSound.
                    if (canWriteSettings())
                        requestWritePermission(1, track);
                    else
                        requestWriteSettingsPermission(1, track);
                }
                break;
            }
            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestWritePermission(2, track);
                    else
                        requestWriteSettingsPermission(2, track);
                }
                break;
            }
            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestWritePermission(3, track);
                    else
                        requestWriteSettingsPermission(3, track);
                }
                break;
            }
            case 4:
            {
                if (shareContextEnabled)
                {
                    Intent sendIntent = null;
                    // share current track
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null)
                        {
                            // share description
                            String message = describeTrack(audioItem);
                            // An empty check here never triggers, because describeTrack always
                            // returns the formatted listening_to string.
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, TrackLabels.getLabel(this, currentIndex));
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            // Can't get the selected item
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // No playlist
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Group 11 downloads a cacheable, non-live item and has the cache service fire a play
            // intent when it is done; the play intent carries the track, playlist id, manager
            // prefix, title and a pending load intent so the service can rebuild the list first.
            case 11:
            {
                // stream or download file, then play it
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Two separate request codes from RequestCodes.next keep the play and load
                        // pending intents distinct, since pending intents that differ only in
                        // extras would otherwise be matched as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", track);
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604224_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        // include playlist load intent so the service can get prepared
                        Intent playlistIntent = Audio604224_PlaylistManager.createLoadIntent(this, "Audio604224_playlist.json");
                        intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null)
                        {
                            // The bound cache service is called directly; otherwise the same
                            // request goes as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            // track event
                            String eventName = buildEventName();
                            String eventLabel = getString(R.string.Audio604224_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604224");
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 only downloads into the cache, with autoplay off on the intent route.
            case 12:
            {
                // download file into the cache
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            // not connected, use the service intent
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                        else
                        {
                            // download using the service object directly
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Group 13 cancels a download only through a bound cache service; without one nothing
            // happens.
            case 13:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Groups 14 and 15 both play the row and log the play event.
            case 14:
            case 15:
            {
                // track selected, manually set index, then send start intent
                playTrack(track);

                // track event
                String eventName = buildEventName();
                String eventLabel = getString(R.string.Audio604224_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604224");
                break;
            }
            // Groups 16 and 17 act only on the row the service is currently on in this list, so
            // another row's menu cannot pause or stop unrelated playback.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    // pause stream
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    // stop stream
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Group 18 rewinds a current track in the service and clears its stored progress; for
            // any other row it only clears the cache service's stored progress.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    // reset track progress
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(track), 0);
                        updateView = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Without the cache service nothing changes and the rows are not redrawn.
                        audioCacheService.setProgress(playlist.getUri(track), 0);
                        updateView = true;
                    }
                    // refresh only if we updated the track progress
                    if (updateView)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Group 19 deletes the cached file, by direct call or DELETE intent depending on
            // whether the cache service is bound.
            case 19:
            {
                // delete cached file
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent serviceIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Any handled group returns true, even when its conditions stopped the action.
        return true;
    }

    /**
     * Reloads the banner into the same layout onCreate used.
     */
    @Override
    public final void refreshAds()
    {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Request codes 1 to 3 are the media types from requestWritePermission; a grant sets that
     * sound for the pending track, and a denial or empty result does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including codes this class does not own.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Code 50 is the return from the write-settings screen: with the setting now granted, the
     * stored request continues to the storage permission step; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // set the current ringtone if we have a pending request code/track index
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                // reset pending choice
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles the cache service's record for every item in the playlist with the files on disk
     * and, when the service is bound, with the playing track; onPostExecute redraws the rows if
     * anything changed. It reads the activity's fields from a background thread through the
     * activity field.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Set by the cache connection before execute.
         */
        Audio604224 activity;

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Walks the playlist once; each step checks isCancelled, so onStop's cancel ends the walk
         * at the next item.
         */
        @Override
        protected Boolean doInBackground(Void... voids)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // bad state check
            if (currentPlaylist == null || activity.audioCacheService == null)
            {
                // Without a playlist or a cache service there is nothing to compare, and false
                // means no redraw.
                return changed;
            }

            // check current settings
            boolean autoCache = CacheSettings.isEnabled();
            // autoCache decides whether a local file counts as present; checkQueue decides whether
            // queued downloads start during the walk.
            boolean checkQueue = CacheSettings.isAutoDownloadEnabled();

            // The player branch also updates playing states; the else branch only checks files.
            AudioService player = activity.audioService;
            if (player != null)
            {
                // check if this is the current playlist that is being played
                boolean isSamePlaylist = currentPlaylist.isSameAs(player.getPlaylist());
                // get current item if same playlist
                AudioItem currentItem = isSamePlaylist ? player.getCurrentItem() : AudioItem.empty();
                // iterate over all items
                int count = currentPlaylist.size();
                // Only items the cache service reports as downloaded are checked against disk; the
                // current-item update at the end of each step applies to every item.
                for (int i = 0; i < count; i++)
                {
                    // bail if done
                    if (isCancelled())
                        break;

                    // get a playlist item
                    AudioItem audioItem = currentPlaylist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String filename = audioItem.uri;
                    // check if this item is equal to the current item
                    boolean isCurrent = audioItem.matches(currentItem);
                    // get status from cache if we can
                    if (activity.audioCacheService.isDownloaded(filename))
                    {
                        // A downloaded entry stays only if caching is on and its local file
                        // exists; otherwise its downloaded flag is cleared.
                        CacheItem item = activity.audioCacheService.getCacheItem(filename);
                        if (item.downloaded)
                        {
                            // check if we can delete the item
                            boolean delete = !(autoCache &&
                                activity.audioCacheService != null &&
                                item.fileName != null &&
                                item.fileName.length() > 0 &&
                                new File(activity.audioCacheService.getLocalPath(item.fileName)).exists());
                            // Example: caching off with the file still present still clears the
                            // flag, since autoCache is part of the test.
                            if (delete)
                            {
                                // remove from cache
                                activity.audioCacheService.setDownloaded(filename, false);
                                changed = true;
                            }
                        }
                        else
                        {
                            // An entry in the DOWNLOADED state without the flag is repaired: the
                            // flag is set if the file is there, else the state resets to NONE.
                            if (item.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // check if this is stored as local
                                boolean local = (autoCache &&
                                    activity.audioCacheService != null &&
                                    item.fileName != null &&
                                    item.fileName.length() > 0 &&
                                    new File(activity.audioCacheService.getLocalPath(item.fileName)).exists());
                                if (local)
                                {
                                    activity.audioCacheService.setDownloaded(filename, true);
                                }
                                else
                                {
                                    // reset state to none
                                    activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                        // The state comes from the item fetched before the changes above, so a
                        // reset made in this pass does not affect the checks below.
                        CacheItem.CacheState state = item.state;
                        // A QUEUED entry starts downloading only when auto-download is on and the
                        // item is cacheable and not live; stale PLAYING or STREAMING states on
                        // anything but the service's current item become STOPPED.
                        if (checkQueue && state == CacheItem.CacheState.QUEUED)
                        {
                            // start queued download
                            if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                            {
                                activity.audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        {
                            // these are not right, change state to stopped
                            if (!(isSamePlaylist && isCurrent))
                            {
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // check here if we need to update streaming state of current item
                    if (isSamePlaylist && isCurrent)
                    {
                        // The current item's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, unchanged when stopped.
                        if (player.isPlaying())
                        {
                            // set to streaming or playing
                            if (player.isStreaming())
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                            changed = true;
                        }
                        else if (player.isPaused())
                        {
                            activity.audioCacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else
            {

                // iterate over all items
                int count = currentPlaylist.size();
                // Without a bound player no item can be playing, so only the downloaded flag and
                // the DOWNLOADED state are checked against disk.
                for (int i = 0; i < count; i++)
                {
                    // bail if done
                    if (isCancelled())
                        break;

                    // get a playlist item
                    AudioItem audioItem = currentPlaylist.getItem(i);
                    if (audioItem == null)
                        continue;
                    String filename = audioItem.uri;
                    // get status from cache if we can
                    if (activity.audioCacheService.isDownloaded(filename))
                    {
                        // get status from cache
                        CacheItem item = activity.audioCacheService.getCacheItem(filename);
                        // Same rule as with a player: the flag stays only when caching is on and
                        // the file exists.
                        if (item.downloaded)
                        {
                            // reset downloaded state if file doesn't exist
                            boolean local = (autoCache &&
                                activity.audioCacheService != null &&
                                item.fileName != null &&
                                item.fileName.length() > 0 &&
                                new File(activity.audioCacheService.getLocalPath(item.fileName)).exists());
                            if (!local)
                            {
                                // remove from cache
                                activity.audioCacheService.setDownloaded(filename, false);
                                changed = true;
                            }
                        }
                        else if (item.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // check if the downloaded file is still available
                            boolean local = (autoCache &&
                                activity.audioCacheService != null &&
                                item.fileName != null &&
                                item.fileName.length() > 0 &&
                                new File(activity.audioCacheService.getLocalPath(item.fileName)).exists());
                            if (local)
                            {
                                activity.audioCacheService.setDownloaded(filename, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(filename, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // True when any entry was changed, including states set for the current item.
            return changed;
        }

        /**
         * Runs on the main thread; a cancelled task skips the redraw, and a redraw happens only
         * when something changed and the recycler and adapter exist.
         */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Don't do anything when results are already out of date
            if (isCancelled())
                return;

            // if item state changed, notifyDataSetChanged
            if (changed)
            {
                if (activity.recyclerView != null)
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
}
