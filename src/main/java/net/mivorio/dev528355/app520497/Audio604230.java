/*
 * Shows a track playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The playlist either comes from Audio604230_PlaylistManager, which is started
 * with LOAD, EXPAND and SAVE intents and whose broadcasts PlaylistManagerReceiver handles, or is
 * built directly from resource arrays in onCreate. onStart binds both services and registers the
 * receivers, and onStop undoes all of it. The service connections, receivers and click handlers
 * all work on the shared playlist, audioService and audioCacheService fields. Per-track context
 * menu actions fetch track info into a managed dialog, start downloads, or set a ringtone after a
 * two-step permission flow, while shuffle and repeat choices are kept in shared preferences and
 * take precedence over the playlist's own modes.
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
 * Implements View.OnClickListener for the transport and indicator buttons, which all route to
 * onClick by view id. It also implements the two PlaylistAdapter callbacks, which receive row
 * positions from the adapter that refreshPlaylistAdapter creates with this activity passed as both
 * listeners.
 */
public class Audio604230 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

    private static boolean enabled = true;
    /**
     * Static, so one gate instance is shared by every instance of this activity; shouldShowAds
     * asks it with the key "none".
     */
    private static MivorioActivity.AdPolicy accessGate = new MivorioActivity.AdPolicy();

    /**
     * Ids for the activity's managed dialogs: showDialog(2) displays the collected track fields,
     * and showDialog(3) shows an indeterminate progress dialog whose preparation starts the lookup
     * task for pendingItem.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * The refresh action from the options menu. It is null when needRefreshAction removed it or
     * the menu has not been built yet; startRefreshSpinner and stopRefreshSpinner expand and
     * collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was requested before refreshItem existed, in which case
     * onCreateOptionsMenu starts it. It survives recreation under the bundle key
     * "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;

    /**
     * Yields "audio_event" by lower-casing "Audio" and appending "_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected final String getActivityType() {
        return "Audio";
    }

    /**
     * Returns the string-array resource activity_000_classes as loaded by getResources, without
     * further filtering.
     */
    @Override
    public final String[] getActivityClasses() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ads are shown only when the shared gate allows this activity for the key "none".
     */
    @Override
    protected final boolean shouldShowAds() {
        return Audio604230.accessGate.isAllowed(this, "none");
    }

    @Override
    protected final String getActivityTitle() {
        return this.getString(R.string.Audio604230_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A controlsColor of -1 leaves the music controls background untouched. An accentColor of -1
     * makes applyThemeColors derive the accent from the toolbar theme instead of using the given
     * value.
     */
    @Override
    protected final void applyColors(int controlsColor, int accentColor) {
        // Configure a different background color for the music controls
        if (controlsColor != -1) {
            musicControlsColor = controlsColor;
            // music_controls is the id the inflated controls layout keeps, since onCreate inflates
            // the stub with NO_ID. If the view is not found, the color is only remembered in
            // musicControlsColor.
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(musicControlsColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Runs the base refresh first and then loads a banner into contentAdLayout, the same container
     * onCreate fills.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Overridden with an empty body, so the superclass implementation is not called when the user
     * leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the track-info lookup, the info dialog's fields and scroll offset, the refresh flags
     * and the status text. onCreate reads the same keys back, so a key renamed here must be
     * renamed there too.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // pendingItem is only non-null while a lookup started from DIALOG_GET_TRACK_INFO is
        // pending; restoring it tells onCreate that a lookup was interrupted.
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only written while the info dialog is showing and its scroll view
        // is found; otherwise the getInt default of 0 in onCreate applies.
        if (showingTrackInfo && trackInfoView != null) {
            // Record the scroll position
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Copied into the field as well, so onPrepareDialog can reuse the offset if the
                // dialog is prepared again before recreation.
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // Lets a spinner that was waiting for the menu restart after recreation, once
        // onCreateOptionsMenu finds refreshInProgress set.
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Each start binds AudioService and AudioCacheService and registers three local receivers, and
     * onStop reverses every step. The null and flag checks stop a second start from binding or
     * registering twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            // Set before bindService so that onStop unbinds even if onServiceConnected has not yet
            // run; serviceBound only becomes true in the connection callback.
            bindPending = true;

            // The bind intent carries the START action and player type 0. With BIND_AUTO_CREATE
            // the service is created if it is not already running.
            Intent serviceStarter = new Intent(
                    "net.mivorio.dev528355.app520497.audio.action.START",
                null, this, AudioService.class);
            serviceStarter.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
            bindService(serviceStarter, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound is set as soon as the bind is requested, so onStop also unbinds a
            // connection that is still pending.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            cacheBound = true;
        }

        // The receivers are created anew after each onStop, which sets them back to null. All
        // three use localBroadcastManager, which onCreate obtains before the first onStart.
        if (audioServiceReceiver == null) {
            // These action strings must match the ones AudioServiceReceiver compares against.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // These five actions are the ones PlaylistManagerReceiver dispatches on.
            IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // onStop does not clear audioService, so after a restart this may run against the service
        // reference from the previous binding until onServiceConnected calls it again.
        refreshPlaybackUi();
    }

    /**
     * Hands the playlist off for saving first, then cancels background work, then drops both
     * bindings and all receivers. Cached views are cleared so that later lookups go through
     * findViewById again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are persisted through the manager, and only if the manager
        // reports that they are not saved yet.
        if (playlistIsExpandable && !Audio604230_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            // cancel(true) marks the task cancelled: doInBackground checks isCancelled before each
            // track, and onPostExecute skips the adapter refresh.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // bindPending covers a bind that was requested but has not connected, so unbindService is
        // called in both states and both flags are reset.
        if (bindPending || serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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

        // The blink is started again when the service reconnects after the activity restarts.
        if (progressBlinker != null) {
            stopProgressBlink();
        }

        // trackTitle and seekBar are cached views. Clearing them makes setTrackTitle, the Stopped
        // branch of STATE_CHANGED and refreshPlaybackUi look them up again.
        trackTitle = null;

        seekBar = null;

        // Also resets refreshInProgress, so a spinner does not restart from a stale flag.
        stopRefreshSpinner();
    }

    /**
     * Only expandable playlists are re-requested. An EXPANDED status triggers a fresh expansion, a
     * SAVED status reloads the saved file if it is at most 86400000 ms (24 × 60 × 60 × 1000, one
     * day) old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus loadStatus = Audio604230_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Builds the two managed dialogs the first time showDialog asks for them, and passes any other
     * id to the superclass. The built dialogs are cached until removeDialog drops them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // trackInfoView is kept so that onPrepareDialog can fill its children and
                // onSaveInstanceState can read the scroll view's offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Clearing the flag on OK or cancel stops onPrepareDialog from
                                // filling the view and stops onSaveInstanceState from asking to
                                // reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so the next showDialog(3) builds a new one and starts a new lookup. If
                // infoTask is already null, cancelling only dismisses the cached dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call, after the dialog is built. For the info dialog it copies the
     * trackInfo fields into the view; for the progress dialog it starts the lookup task that
     * matches pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Nothing is filled when the dialog is not marked as showing or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title falls back to the track_has_no_title string, so the
                    // title row always has text.
                    String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section follows one rule: a non-empty value shows its heading,
                // divider line and text, while null or "" hides all three. For example,
                // setStreamInfo sets trackInfoArtist to "", so the artist section is hidden for
                // streams.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)  artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)     artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)  artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)     artistLine.setVisibility(View.GONE);
                    if (artistText != null)     artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView AlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)   albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)      albumLine.setVisibility(View.VISIBLE);
                    if (AlbumText != null) {
                        AlbumText.setText(trackInfoAlbum);
                        AlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)   albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)      albumLine.setVisibility(View.GONE);
                    if (AlbumText != null)      AlbumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)  yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)     yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)  yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)     yearLine.setVisibility(View.GONE);
                    if (yearText != null)     yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)     shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutText != null) {
                        shoutText.setText(trackInfoShoutcast);
                        shoutText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)  shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)     shoutcastLine.setVisibility(View.GONE);
                    if (shoutText != null)         shoutText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)  descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)     descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so that it runs after the dialog lays out the new
                        // text. It is only restored when a description is shown, using the offset
                        // saved across recreation, or 0 for a new dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)  descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)     descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)     descriptionText.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // pendingItem comes from the context menu or from the restored bundle.
                final AudioItem item = pendingItem;
                // Without an item, the dialog is removed in a later handler pass, after this
                // prepare call has returned.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                    return;
                }
                // Live streams get server metadata from StreamInfoTask using item.uri; other items
                // get their details from an asset or a remote file.
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadHtml is not fetched again. The item is shown at once
                    // through showStreamInfo with LoadResult.empty(), so only its title and
                    // description appear.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // The listener receives this activity and the item, so the result is tied
                        // to the track it was requested for.
                        StreamInfoTask.ResultListener listener = new Audio604230_TrackInfoResultListener(this, item);

                        StreamInfoTask task = new StreamInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {
                                item.uri
                        });
                    } else {
                        // The metadata URL failed before, so show the track without stream details.
                        showStreamInfo(item, LoadResult.empty());
                    }
                } else {
                    // pendingItem stays set while the task runs, so onSaveInstanceState records
                    // the lookup.
                    pendingItem = item;
                    TrackInfoListener listener = new Audio604230_TrackInfoLoadedListener(this, item);

                    // Asset paths are resolved relative to the playlist's folder when it is
                    // non-empty. For example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;
                        try {
                            String assetFilename = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetFilename = assetFolder + "/" + assetFilename;
                            }
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor, which clears the lookup and removes the progress dialog.
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is passed to RemoteInfoTask by its uri string.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[] {
                                item.uri
                        });
                    }
                }
                break;
            }
        }
    }

    // Shows the stream metadata in the track info dialog
    /** Forgets the running track info lookup and the item it was for. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Drops a built info dialog, so that showDialog(2) builds it with the new fields. */
    void discardTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /** A new info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then on the handler swaps the progress dialog for the info
     * dialog. setStreamInfo must run, and showingTrackInfo must be true, before showDialog,
     * because onPrepareDialog reads both.
     */
    void showStreamInfo(final AudioItem item, final LoadResult result) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    setStreamInfo(item, result);
                    // A newly shown info dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. A result that is neither null nor the empty one
     * yields the title with the song appended after a blank line, plus a five-line status block;
     * otherwise only the item title is set. Artist, album and year are always set to "", which
     * hides those sections.
     */
    private void setStreamInfo(AudioItem item, LoadResult result) {
        String message;
        // Compared by reference with the object that LoadResult.empty() returns.
        if (result != null && result != LoadResult.empty()) {
            final String divider = System.getProperty("line.separator");

            // For item.title "Radio" and song title "Tune", the title becomes "Radio", two line
            // separators, then "Tune". An empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + divider + divider + result.getSongTitle() : item.title;
            // Any non-zero online value counts as online.
            String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String clients = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
            String peakClients = getString(R.string.metadata_peak_listeners, result.peakListeners);
            String maxClients = getString(R.string.metadata_max_listeners, result.maxListeners);
            String bitRate = getString(R.string.metadata_bitrate, result.bitrate);

            // The status block holds status, current and unique listeners, peak, maximum and
            // bitrate, each on its own line, and is shown in the shoutcast section.
            message = status + divider + clients + divider + peakClients + divider + maxClients + divider + bitRate;
        } else {
            trackInfoTitle = item.title;
            message = "";
        }

        trackInfoShoutcast = message;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Saves the list's scroll position and playlist state on each pause, and clears
     * retainedInstance, which onRetainCustomNonConfigurationInstance sets.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainedInstance = false;
    }


    // Called by SetRingtoneService when a ringtone has been set
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Neither result needs any handling here.
            if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Called by PlaylistManager when the playlist has been loaded, saved, or expanded.
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Action strings must match the filter built in onStart; an unknown action falls through
         * with no effect.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced. It is true when the service has no
                // playlist or holds the same playlist the activity was showing, meaning the
                // service should follow the reload.
                final boolean syncToAudioService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are read before the swap, from preferences first, so the user's
                // current shuffle and repeat choice carries over to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Activity retains the playlist
                Playlist newPlaylist = Audio604230_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the playlist to the service while
                    // keeping its current track; the explicit setPlaylist below applies on top
                    // when syncToAudioService was true.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after loading writes the loaded playlist back through the
                    // manager with the carried-over modes.
                    savePlaylist();

                    if (syncToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    // A service paused on this playlist restarts the blinking time display, the
                    // same check that onServiceConnected makes.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if ("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, the playlist is rebuilt from resources
                // by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, minus the UI refresh and the save, since
                // expandPlaylist sent SAVE_AFTER_EXPANDING true.
                final boolean syncToAudioService = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Activity retains the playlist
                Playlist newPlaylist = Audio604230_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncToAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist is stopped even when the manager returned
                // no playlist.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if ("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus constant name, because Enum.valueOf
                // throws for any other string. Only ERROR_EXPANDING has an effect here: it stops
                // the spinner.
                String statusValue = intent.getStringExtra(
                        "net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Hands the updated playlist to the audio service, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers have already assigned newPlaylist to playlist, so the isEqualTo check
        // compares the service's list with the new one. A service playlist that is a different
        // playlist altogether is left untouched, and nothing is pushed.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Reuse the service's own index only while both lists are in the same order and
                    // it still points at the item the service is playing.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it is set, the lists match, and it still
                    // names the item the service is playing. Example: the service plays item X at
                    // index 3, and the reordered new list has X at 5; a check fails, indexOf(X)
                    // gives 5, and newPlaylist moves to 5.
                    if (trackIndex == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // The current track is different, so search again
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                // Falls back to a match by uri when the item itself is not found.
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one out of range, leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied from the service whenever the service has a
                // playlist, whether the two are equal or not.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // When the service has no playlist, newPlaylist is handed over unchanged; retryCount
            // is reset on every push.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause sets it back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the controls and the list, restores the saved dialog and refresh state, then gets a
     * playlist in one of three ways. It takes the manager's playlist if the manager has one, loads
     * or expands through the manager if the resources are expandable, or builds the playlist
     * directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setActivityTitle(R.string.Audio604230_activity_title);

        boolean restoredTrackInfo = false;

        // Initialize music controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the music_controls layout; if inflation yields no view, the
            // stub is hidden.
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View containerView = viewStub.inflate();
            if (containerView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // prev, next and the shuffle and repeat indicators all share onClick, which tells them
        // apart by view id. A view that is not found is skipped.
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // RecyclerView performance improvement, because size cannot change with content
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Set a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        // The layout manager is kept in a field because restoreListPosition and saveListState use
        // it.
        recyclerView.setLayoutManager(layoutManager);

        // Restore any in-progress track info retrieval
        if (savedInstanceState != null) {

            // These keys mirror onSaveInstanceState. A restored pendingItem marks an interrupted
            // lookup, which changes the playlist age chosen below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // setTrackTitle also writes statusText back and caches the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is only honoured on a fresh launch, not after recreation, and -1
        // means no track. The value is consumed by refreshPlaylistAdapter or onServiceConnected,
        // whichever finds both a playlist and the service.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // refreshPending is cleared here. While it is true, playback of track 0 starts once the
        // playlist and the service are both available.
        refreshPending = false;
        // hasPlaylist returning false means the manager holds nothing for this activity yet.
        if (!Audio604230_PlaylistManager.hasPlaylist(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio604230_track_types, R.array.Audio604230_track_files);

            if (playlistIsExpandable) {
                // needRefreshAction keeps the refresh item in the options menu. The playlist then
                // arrives asynchronously through PlaylistManagerReceiver.
                needRefreshAction = true;
                // Force a fresh playlist while a track info dialog is showing,
                // otherwise accept a cached playlist up to one day old.
                loadPlaylist(!showingTrackInfo && !restoredTrackInfo ? 86400000L : 0L);
            } else {
                // The playlist isn't expandable, so build it from the track resources.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                        // The builder is filled from the four resource arrays with a fixed id.
                        // Shuffle and repeat come from saved preferences first, and the name is
                        // this class's fully qualified name.
                        builder.id = "Audio604230/playlist_135";
                        builder = builder.fromResources(this, R.array.Audio604230_track_files,R.array.Audio604230_track_titles,R.array.Audio604230_track_descriptions,R.array.Audio604230_track_types);
                        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                        builder.shuffleMode = getShuffleMode();
                        builder.repeatMode = getRepeatMode();
                        builder.name = getClass().getName();
                        playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            // PlaylistManager is aware of a playlist
            if (savedInstanceState == null) {
                // After recreation the restored flags are kept; on a fresh start they are
                // recomputed from the resources.
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio604230_track_types, R.array.Audio604230_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            // The manager may not have a built playlist yet; in that case PlaylistManagerReceiver
            // sets up the adapter later.
            playlist = Audio604230_PlaylistManager.getPlaylist();
            if (playlist != null) {
                refreshPlaylistAdapter();
            }

            if (Audio604230_PlaylistManager.isExpanding(this)) {
                // The playlist is still being refreshed, so show the refresh spinner
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The default display's rotation at creation time is stored in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml, the last metadata uri recorded
     * as failing. A null uri is never fetched.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Inflates the menu, then adjusts or drops items by flag. Share is shown as an action with its
     * icon when enabled, and refresh is kept only when needRefreshAction is set. A spinner that
     * was requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // refreshInProgress is true only if startRefreshSpinner ran while refreshItem was
            // null. Calling it again now expands the action view and clears the flag.
            if (refreshInProgress) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base menu builder gets the same inflater and menu, and its result is what the system
        // receives.
        ret = super.createOptionsMenu(inflater, menu);
        return ret;
    }

    /**
     * Marks the current choice in the shuffle and repeat submenus each time the menu opens.
     * SEQUENTIAL checks off and every other shuffle mode checks on; any repeat mode other than
     * ONE_TRACK or ALL_TRACKS checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items not handled here, including both shuffle choices, also go to the superclass.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so restoreListPosition can return
                // to it when the refreshed list arrives.
                saveListState();
                expandPlaylist();
                eventName();
                getString(R.string.Audio604230_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio604230");
                handled = true;
                break;
            }
            // This item always shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // Repeat choices only count as handled when a playlist exists; otherwise the
            // superclass also gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            // Builds the share text in priority order. It uses the service's now-playing text and
            // item url when the service is prepared, otherwise the playlist's current item, and
            // finally a label for the activity's currentIndex.
            case R.id.share: {
                String nowListening = "";
                if (audioService != null && audioService.isPrepared()) {
                    String serviceTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared. Example: now-playing text "Song"
                    // and an item whose hasUrl() is true with uri "u" give listening_to for
                    // "Song", followed by a space and "u".
                    if (serviceTitle != null && serviceTitle.length() > 0
                            && !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        nowListening = getString(R.string.listening_to, serviceTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasUrl()) {
                            if (nowListening.length() > 0) {
                                nowListening += " ";
                            }
                            nowListening += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        nowListening = buildListeningText(audioItem);
                    }
                }
                // Reached when the service path produced no text or the playlist has no current
                // track.
                if (nowListening.length() == 0) {
                    // Uses the activity's own currentIndex field, not the playlist's.
                    int currentIndex = this.currentIndex;
                    String title = TrackLabels.getLabel(this, currentIndex);
                    nowListening = getString(R.string.listening_to, title);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The stop action is sent to the running service class; the item counts as handled
            // even without a service.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Context items from onCreateItemContextMenu carry the track position as the item id and the
     * action as the group id. An item id of -1 belongs to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        boolean updateAdapter = false;
        Intent serviceStarter;

        Intent intent;
        switch (item.getGroupId()) {
            // The lookup itself starts in onPrepareDialog when the progress dialog is shown.
            case CONTEXT_MENU_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            // Ringtone, notification and alarm first need the system write-settings permission. If
            // it is already granted, the storage permission is requested next; otherwise the
            // settings screen is offered. Modes 1, 2 and 3 are later turned into ringtone types 1,
            // 2 and 4.
            case CONTEXT_MENU_RINGTONE: {
                if (ringtoneEnabled){
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_NOTIFICATION_SOUND: {
                if (notificationEnabled){
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            }
            case CONTEXT_MENU_ALARM: {
                if (alarmEnabled){
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares one track's text; a missing item or playlist shows an error toast instead.
            case CONTEXT_MENU_SHARE_TEXT: {
                if (contextShareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowListening = buildListeningText(audioItem);
                            if (nowListening.length() == 0) {
                                nowListening = getString(R.string.listening_to,
                                        TrackLabels.getLabel(this, this.currentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowListening);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Only cacheable, non-live tracks are downloaded. A PLAY intent for this track and
            // playlist is wrapped in a PendingIntent and handed over with the download request,
            // either directly to the bound cache service or inside a DOWNLOAD intent.
            case CONTEXT_MENU_PLAY_AND_SAVE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        // Two separate request codes are drawn because PendingIntents are matched
                        // by intent and request code, not by extras, so sharing a code could reuse
                        // another PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio604230_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);
                        }
                        // The playlist file's load intent is attached as its own PendingIntent
                        // under PLAYLIST_LOAD_INTENT.
                        Intent loadIntent = Audio604230_PlaylistManager.getLoadIntent(this,
                                "Audio604230_playlist.json");
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows the unable_to_start_audio_service toast, and
                        // nothing is downloaded.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                // Autoplay is set for the completion handler
                                intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                        trackItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }

                            eventName();
                            getString(R.string.Audio604230_activity_title);
                            Analytics.logEvent("Audio", "Play", "Audio604230");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Same eligibility as play-and-save but without autoplay; AUTOPLAY false is sent when
            // the cache service is not bound.
            case CONTEXT_MENU_SAVE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    trackItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY",
                                    false);
                            startService(intent);
                        } else {
                            audioCacheService.download(trackItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it this item does nothing.
            case CONTEXT_MENU_STOP_SAVING: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start playback of the chosen track.
            case CONTEXT_MENU_PLAY:
            case 15: {
                playTrack(position);

                eventName();
                getString(R.string.Audio604230_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio604230");
                break;
            }
            // Sends the pause action, and only when the service holds this playlist and the
            // position is its current track.
            case CONTEXT_MENU_PLAY_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = samePlaylist && playlist.isCurrentIndex(position);
                    if (samePlaylist && currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        serviceStarter = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(serviceStarter);
                    }
                }
                break;
            }
            case CONTEXT_MENU_STOP: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = samePlaylist && playlist.isCurrentIndex(position);
                    if (samePlaylist && currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        serviceStarter = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(serviceStarter);
                    }
                }
                break;
            }
            // For the current track of the service's playlist, playback seeks to 0 and the cached
            // position is reset. For any other track only the cached position is reset, if the
            // cache service is bound. In both cases the rows are refreshed below.
            case CONTEXT_MENU_SEEK_TO_START: {
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean currentTrack = samePlaylist && playlist.isCurrentIndex(position);
                    if (samePlaylist && currentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        // Update the cache list position
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        updateAdapter = true;
                    }
                }
                break;
            }
            // Deletes the cached copy through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case CONTEXT_MENU_DELETE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI",
                                    trackItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(trackItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        if (updateAdapter) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        // Every group handled above reports true, even when a guard made it do nothing.
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestSettingsPermission. If settings can now be written, the saved mode and track go on to
     * the storage-permission step; otherwise both are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Local copies are taken because requestStoragePermission rewrites these fields.
                int permissionRequestCode = this.permissionRequestCode;
                int pendingTrackIndex = this.pendingTrackIndex;
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the mode passed to requestPermissions, 1 to 3, and is mapped to ringtone
     * types 1, 2 and 4. The pending mode and track are cleared afterwards, whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Refreshes the playlist display, and starts any pending playback
    private void refreshPlaylistAdapter() {
        // Creates the adapter on first use, passing this activity as context and as both
        // listeners, and afterwards only swaps the playlist in. It then restores the scroll
        // position and, when the service is bound, consumes a pending autoplay or refresh request.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604230));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        boolean shouldPlay;
        // Returning here keeps autoPlayTrack and refreshPending for onServiceConnected.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            // Playback starts only when the service is stopped, or paused on another playlist, so
            // current playback is not cut short. Example: autoPlayTrack 2 with the service paused
            // on this playlist plays nothing, yet autoPlayTrack is still reset to -1.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
            if (shouldPlay) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (refreshPending) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            shouldPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
            if (shouldPlay) {
                playTrack(0);
            }
        } else {
            return;
        }
        refreshPending = false;
    }

    /**
     * Moves the playlist cursor, then asks the bound service to play that index. Without the
     * service, or without an adapter item at that index, only the cursor moves.
     */
    private void playTrack(int index) {
        // Set the current track
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {

                // The activity's playlist becomes the service's playlist before the play intent is
                // sent, so TRACK_INDEX refers to this list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                // Sending an intent both ensures that the service starts, and changes the track.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi take the service's
                // now-playing text.
                trackTitle = null;

                if (!serviceBound) {
                    // The first time the service is launched, need to bind to it.
                    bindPending = true;
                    // The same play intent is used to bind, with bindPending set so that onStop
                    // unbinds.
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException, so callers must pass a mapped type, not a mode.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and that the device has phone service for
     * ringtone type 1; each failure shows a toast. On success, SetRingtoneService receives the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromTrack(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds may be set
                    // on devices without phone service.
                    if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Remembers the mode and track for the asynchronous result. Without the storage permission it
     * either shows a rationale dialog or requests directly with the mode as the request code. With
     * the permission, the ringtone is set right away and the pending state is cleared.
     */
    private void requestStoragePermission(int mode, int index) {
        permissionRequestCode = mode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Uses the field rather than mode, so the request code is whatever
                                // is still pending when the user confirms.
                                ActivityCompat.requestPermissions(Audio604230.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                // Declining, or any other button, drops the pending request.
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        mode);
            }
        } else {
            // Permission has already been granted
            switch (mode) {
                // Modes map to types as 1→1, 2→2 and 3→4; any other mode does nothing.
                case 1: {
                    setRingtoneFromTrack(index, 1);
                    break;
                }
                case 2: {
                    setRingtoneFromTrack(index, 2);
                    break;
                }
                case 3: {
                    setRingtoneFromTrack(index, 4);
                    break;
                }
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Always asks first. Confirming opens the system screen for this package's write-settings
     * permission, and the result arrives in onActivityResult with request code 50.
     */
    private void requestSettingsPermission(int mode, int index) {
        permissionRequestCode = mode;
        pendingTrackIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id; backing out
     * of the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * With the menu item present, the spinner starts now and the flag is cleared; otherwise the
     * flag records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean startSpinner;

        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startSpinner = false;
        } else {
            // Start spinning once the refresh item exists
            startSpinner = true;
        }

        refreshInProgress = startSpinner;
    }

    /**
     * Collapses the action view if there is one, and always clears the pending flag.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    /**
     * The playlist is staged in the manager's static slot before the SAVE intent is started; the
     * intent itself carries only the file name "Audio604230_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.action.SAVE",
                null, this, Audio604230_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604230_playlist.json");
        Audio604230_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * maxAge is in milliseconds and travels only in the LOAD intent. PlaylistManagerReceiver
     * handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED actions.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.action.LOAD",
                null, this, Audio604230_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
                "Audio604230_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stages a playlist that carries only an id, the modes and a name, with no tracks added by the
     * builder, and passes the four resource array ids, the file name and SAVE_AFTER_EXPANDING true
     * in the intent. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604230.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio604230_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio604230/playlist_135";
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.name = getClass().getName();
        Audio604230_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604230_track_files);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604230_track_titles);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604230_track_descriptions);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604230_track_types);
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio604230_playlist.json");
        intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    // Set shuffle mode on the playlist and the audio service
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The activity playlist is reshuffled each time SHUFFLE is chosen. The service's playlist
        // also gets the mode, and is shuffled only when there is no activity playlist or its order
        // differs from the activity's.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE, which getSavedShuffleMode reads first; commit writes
                // synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE tints the current icon with accentColor, while SEQUENTIAL restores the plain icon
     * tinted with indicatorColor. The default branch does the same as SEQUENTIAL for any other
     * mode and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int colorFilter = indicatorColor;
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                }
                case SHUFFLE: {
                    colorFilter = accentColor;
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    // Set repeat mode on the playlist and the audio service
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode is pushed to the service directly, as well as being stored on the playlist and
        // under REPEAT_MODE in preferences.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    /**
     * OFF uses the plain icon with indicatorColor, ONE_TRACK uses the repeat-one icon with
     * accentColor, and ALL_TRACKS uses the plain icon with accentColor. The colorPrimary filter
     * set for ALL_TRACKS is replaced by the final SRC_IN filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int colorFilter = indicatorColor;
            switch (mode) {
                case OFF: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads listIndex from the activity's own preferences, not from getPrefs, defaulting to the
     * top row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int index = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }
    /**
     * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * player-state name and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            // Remember the scroll position and the playlist state
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == -1) {
                topIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", topIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Builds the "listening to" text for sharing a track
    private String buildListeningText(AudioItem audioItem) {
        // Wraps the track text in listening_to. Example: title "T", artist "A" and year "Y" give
        // "T (A, Y)"; album "B" alone gives "T (B)"; if hasUrl() is true, a space and the uri
        // follow. Without a title the uri alone is used, and with neither the wrapped text is "".
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.hasUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service gives for it; CacheUpdateTask passes CacheItem.fileName.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Registered in onStart. Every broadcast is ignored unless the bound service holds this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // The service is not playing the current playlist, so do nothing.
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState constant name, because Enum.valueOf
                // throws for null or any other string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    case Preparing: {
                        // Display the track title now playing
                        if (audioService != null) {
                            // Preparing shows the pause button, stops the blinking, and resets the
                            // seek bar and time to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopProgressBlink();

                        // Reset the seek bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;
                    }
                    // Paused makes the elapsed time blink instead of updating it; Playing and
                    // Preparing stop the blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // onStop clears seekBar, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();

                        // Stopping blanks the title, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Rows are refreshed after every state broadcast, including states the switch
                // ignores.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The SEEK_POSITION value goes straight into the seek bar, whose maximum
                    // refreshPlaybackUi sets from the service duration, and is also formatted as
                    // the elapsed time.
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track. A text arriving while the service is
                // stopped is replaced by "", unless the title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    // Clear the track title while playback is stopped
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are reflected through the state broadcasts.
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves the title as it
                // is.
                String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache states of the playlist tracks in line with the files and the player
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute. doInBackground reads this activity's fields from
         * the background thread.
         */
        Audio604230 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isEnabled();
                boolean resumeQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, isCurrent is computed against
                    // AudioItem.empty(), and the block for the current track is skipped because
                    // samePlaylist is false.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.matches(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // An entry marked as downloaded is flagged as not saved when
                                    // storage is disabled or the file is gone.
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are restarted only when automatic download is
                                // enabled, and only for cacheable, non-live tracks; this does not
                                // set changed.
                                if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry gets STREAMING, PLAYING or PAUSED from the
                            // service; when the service is neither playing nor paused, the entry
                            // is left as it is. This runs whether or not the cache already
                            // contained the uri.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        // A saved entry whose file is present needs no change and
                                        // skips the changed flag.
                                        continue;
                                    }
                                    activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    // Entries that are neither saved nor in DOWNLOADED state are
                                    // left alone.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread. Rows are refreshed only when something changed, the task was not
         * cancelled, and the list exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The three receivers are non-null only between onStart and onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * serviceBound becomes true in onServiceConnected, and bindPending marks a requested bind;
     * onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Replaced by the manager's playlist on load or expansion, and by the service's own playlist
     * object when onServiceConnected finds that the two are the same.
     */
    private Playlist playlist;
    /**
     * Saved preferences win. Because getSavedRepeatMode falls back to OFF whenever preferences are
     * available, the playlist, service and OFF branches are reached only when getPrefs() returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode saved = getSavedRepeatMode();

        Playlist.RepeatMode repeatMode = null;
        if (saved != null) {
            repeatMode = saved;
        } else if (playlist != null) {
            repeatMode = playlist.repeatMode;
        } else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        } else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    /**
     * Same precedence for shuffle: a missing PLAYLIST_MODE key yields SEQUENTIAL, so the later
     * branches run only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = getSavedShuffleMode();

        Playlist.ShuffleMode shuffleMode = null;
        if (playlistMode != null) {
            shuffleMode = playlistMode;
        } else if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        } else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }
    /**
     * The stored text must be a RepeatMode constant name. setRepeatMode stores mode.name(), and
     * Enum.valueOf throws for anything else.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode saved = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            saved = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return saved;
    }
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode saved = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
	        // Defaults to SEQUENTIAL when the key is absent; the value is written by
	        // setShuffleMode.
	        String prefsMode = prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            saved = Playlist.ShuffleMode.valueOf(prefsMode);
        }
        return saved;
    }
    
    /**
     * Needs the cached timeCurrent view, which setCurrentTimeText looks up. After the blinker
     * stops, the elapsed time is left visible.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && timeCurrent != null) {
            progressBlinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Each run flips the elapsed-time view between visible and invisible. progressBlinker wraps
     * this runnable, and stopProgressBlink restores visibility.
     */
    private class IndefiniteBlinkRunnable implements Runnable {
        public void run() {
            if (timeCurrent != null) {
                // Show or hide the current track time count to show that playback is paused.
                int visibility = progressVisible ? View.VISIBLE : View.INVISIBLE;
                timeCurrent.setVisibility(visibility);
                progressVisible = !progressVisible;
            }
        }
    }

    /**
     * Cached title view, null after onStop or playTrack; refreshPlaybackUi treats null as no title
     * shown yet.
     */
    private TextView trackTitle;
    /**
     * Package-private fields shown by the info dialog. setStreamInfo fills them for streams, and
     * the bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog, 0 for a new dialog.
     */
    int trackInfoScrollY;
    /**
     * The last metadata uri that isNewHtml refuses. It is volatile, so a write from another thread
     * is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The running lookup, or null; the progress dialog's cancel listener cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose details are being fetched, set before showDialog(3).
     */
    AudioItem pendingItem;
    /**
     * True while the info dialog should be visible; its OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;

    /**
     * Whether the refresh item stays in the options menu.
     */
    private boolean needRefreshAction;
    /**
     * True when the track resources can be expanded by the playlist manager; it governs saving in
     * onStop and re-requesting in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Mirrors the title text set by setTrackTitle, even when the view is not found, and survives
     * recreation.
     */
    private String statusText;
    /**
     * Starts at -1; the share fallback labels the track with this value.
     */
    int currentIndex = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;

    private boolean refreshPending;
    private boolean retainedInstance;
    /**
     * Track to play once the playlist and the service are ready, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the one shown instead of queueing
     * behind it.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheUpdateTask cacheTask;

    /**
     * Track index waiting on a permission result, or -1 for none; it is always set and cleared
     * together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;

    // Context menu group ids
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Group ids of context menu items, where the item id is the track position. Group 15 is also
     * treated as play.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE_TEXT = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;

    private static final int CONTEXT_MENU_PLAY_AND_SAVE = 11;
    private static final int CONTEXT_MENU_SAVE = 12;
    private static final int CONTEXT_MENU_STOP_SAVING = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_PLAY_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_SEEK_TO_START = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    private int musicControlsColor;

    /**
     * Starts as -1 with bit 29 cleared, which is 0xDFFFFFFF. applyThemeColors replaces it when a
     * toolbar theme resolves or an explicit accent is given.
     */
    private int accentColor = -1 & ~(1 << 29);
	
    /**
     * Recomputed from accentColor in every applyThemeColors call.
     */
    private int indicatorColor = -1 & ~(1 << 29);

    /**
     * Pending ringtone mode, 1 to 3, or -1 for none.
     */
    private int permissionRequestCode = -1;

    /**
     * Feature switches for the context menu entries and the share item; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean progressVisible = false;
    /**
     * Created with the activity, so its posts run on the thread that built the activity.
     */
    private final Handler handler = new Handler();

    /**
     * True when the bound service's playlist is the same as the activity's; it says nothing about
     * whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings the controls in line with the service. With no seek bar nothing happens, and if the
     * service is absent or holds another playlist the controls reset to idle. Otherwise the seek
     * bar, times, title and buttons follow the player.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                // The audio service is not playing the current playlist, so
                // reset the play/pause status, and set the progress to 0.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressBlink();

                // Rows are refreshed even when the controls reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }
        } else {
            return;
        }

        // The audio player is playing the current playlist, so check its state.
        seekBar.setEnabled(true);

        // Duration and positions come from the same service, so progress and maximum share units;
        // a value of -1 from either shows 0:00.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The service's now-playing text replaces the title, unless a title view is cached and
            // the status is a real title rather than no_track.
            boolean hasTitle = (trackTitle != null &&
                    (statusText != null && !statusText.equals(getString(R.string.no_track))));
            if (!hasTitle) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int playerPosition = audioService.getCurrentPosition();
            String positionText;
            if (playerPosition != -1) {
                seekBar.setProgress(playerPosition);
                positionText = TimeFormatter.format(playerPosition);
            } else {
                seekBar.setProgress(0);
                positionText = "0:00";
            }
            setCurrentTimeText(positionText);

            int duration = audioService.getDuration();
            String durationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
            setTotalTimeText(durationText);

            // Update the seek position in 1-second intervals
            if (audioService.isPlaying()) {
                // progressUpdater reposts itself every second while the service is playing, so one
                // post starts the ticking.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A fresh listener replaces the previous one on every call. Only user drags seek, and only
        // while the service still holds this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // updatePlayPauseButtons combines this with isPlayingCurrentPlaylist.
        boolean isPlaying = audioService.isPlaying();
        updatePlayPauseButtons(isPlaying);
    }

    /**
     * Set on connection, and not cleared on disconnection or in onStop.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read through its
            // serviceReference; the later null checks cover a null result.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                // Mirrors the paused check in PlaylistManagerReceiver, so blinking resumes after a
                // rebind.
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    // Playback is paused, so turn the blinker on.
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // A non-empty service playlist that is the same as the activity's replaces it, so both
            // share one object. An empty or missing service playlist is replaced by the
            // activity's, and a different non-empty service playlist is left alone.
            Playlist servicePlaylist = null;
            if (playlist != null && audioService != null) {
                servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // We have a service playlist and activity playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Both are the same playlist, so synchronize them
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service does not have a playlist, so send ours to it.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                // Same autoplay rule as refreshPlaylistAdapter, but a pending refresh plays track
                // 0 here without checking the service state.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The indicators are updated after connecting, since the mode getters may consult the
            // service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only clears serviceBound; audioService keeps its last value.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Points the cache service at audio_cache.dat and merges Audio604230_cache.dat into it,
        // then starts a CacheUpdateTask, which onStop cancels.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio604230_cache.dat");
            cacheTask = new CacheUpdateTask();
            cacheTask.activity = Audio604230.this;
            cacheTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            // Clears cacheBound, so onStop will not unbind, and drops trackInfoLoader.
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    private PendingTask trackInfoLoader;
    private int displayRotation = -1;

    /**
     * Blinks the elapsed time while playback is paused. It is started from the receivers and
     * onServiceConnected, and stopped by stopProgressBlink.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new IndefiniteBlinkRunnable());
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and the elapsed time from the service once per run, and reposts
        // after 1000 ms while the service is playing. A missing service or seek bar ends the
        // chain.
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {

                int playerPosition = audioService.getCurrentPosition();
                String positionText;
                if (playerPosition != -1) {
                    seekBar.setProgress(playerPosition);
                    positionText = TimeFormatter.format(playerPosition);
                } else {
                    seekBar.setProgress(playerPosition);
                    positionText = "0:00";
                }
                setCurrentTimeText(positionText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Named preference file holding the shuffle and repeat settings, separate from the activity's
     * getPreferences file, which holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity",
            MODE_PRIVATE);
    }

    private void setTotalTimeText(String text) {
        // Looks the view up lazily and caches it; if it is not found, the text is dropped.
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }
    private void setCurrentTimeText(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }
    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so saved state and refreshPlaybackUi see
        // the text even when the view is not found.
        statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing flag only counts when the service holds this playlist; the play and pause
        // buttons then swap visibility.
        boolean isPlaying = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A theme of -1 takes the accent from the toolbar theme's text color, keeping the previous
     * accent if no toolbar theme resolves; any other value is used as the accent. Play, pause,
     * prev, next, the title and the times get the accent, and the shuffle and repeat indicators
     * get the derived indicatorColor.
     */
    private void applyThemeColors(int theme) {
        // Set the accent color for the views
        if (theme == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(
                    this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getTextColor(this, toolbarTheme);
            }
        } else {
            accentColor = theme;
        }
        // indicatorColor is the accent at the toolbar theme's secondary text opacity, or equals the
        // accent when no toolbar theme resolves.
        indicatorColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Play icon
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Pause icon
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Title
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        // Current playback time
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        // Previous icon
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Next icon
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle icon
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Repeat icon
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        // Duration
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }
	
	/**
	 * Dispatches the control buttons by view id.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play: {
					if (audioService != null) {
						// Play pushes the activity's playlist and asks for its current index, or 0
						// when there is no playlist, with player type 0.
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;

						Intent intent = new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
						intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
								trackIndex);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
								0);
						startService(intent);

	                    eventName();
	                    getString(R.string.Audio604230_activity_title);
	                    Analytics.logEvent("Audio", "Play", "Audio604230");
					}
					break;
				}
				case R.id.pause: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.stop: {
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case R.id.prev: {
                    // With the service on this playlist, the previous action goes to the service;
                    // otherwise only the playlist cursor moves and the rows are refreshed.
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                        startService(intent);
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
				}
				case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        // The cursor advances with AdvanceReason.MANUAL.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

					break;
				}
				case R.id.indicator_shuffle: {
				    // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
				    // preferences first, and shows a toast for the new state.
				    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
					break;
				}
				case R.id.indicator_repeat: {
                    // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
					break;
				}
			}
		}
	}

    /**
     * From API 23 the WRITE_SETTINGS grant is checked; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have write settings permission
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private void showToast(String msgstr) {
        // Null or empty messages show nothing.
        if (msgstr != null && msgstr.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msgstr);
                toast.show();
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        eventName();
        getString(R.string.Audio604230_activity_title);
        Analytics.logEvent("Audio", "Play", "Audio604230");

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds nothing for an invalid position. Each item uses its action as the group id and
        // the position as the item id, which onContextItemSelected reads back. Track info is
        // offered only when the item exists.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem playlistItem = playlist.getItem(position);
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // Must check to see if the user has a phone service
            if (hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (contextShareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_TEXT, position, 0, R.string.audio_context_menu_share);
        }
    }

    // Return true if the device has some kind of phone service
    private boolean hasPhoneService() {
        // A null TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
        // having none.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Check if the external storage is mounted.
    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted with read and write access, so read-only media fails this
        // check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
