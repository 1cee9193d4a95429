/*
 * Shows one playlist of audio tracks in a RecyclerView with transport controls, and drives
 * playback through a bound AudioService and downloads through a bound AudioCacheService. The
 * playlist is either built directly from resource arrays, or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by Audio602890_PlaylistManager, which hands its result over through a
 * static shared playlist plus a local broadcast. The activity keeps its own Playlist and passes it
 * to the service when the two match; UI updates for playback follow only while they match
 * (isCurrentPlaylistActive). Services are bound and local receivers registered in onStart, and all
 * of them are released in onStop. Shuffle and repeat modes persist in shared preferences, and the
 * context menu reaches track info, cache actions, sharing and setting a track as ringtone,
 * notification or alarm sound through a permission flow.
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

public class Audio602890 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {

	/**
	 * Key under which saveListPosition stores the playlist's playerState enum name in this
	 * activity's own preferences file.
	 */
	private static final String PLAYERSTATE_KEY = "playerState";

	/**
	 * Keys in the "AudioActivity" preferences file holding enum names; readSavedRepeatMode and
	 * readSavedShuffleMode parse them back with valueOf.
	 */
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the track-info dialog, and
	 * the indeterminate progress dialog shown while that info is fetched.
	 */
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_WAITING_FOR_LINK_ID = 3;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; sent as the MAX_AGE_MILLISECS extra of
	 * playlist load requests.
	 */
	private static final int MAX_LOAD_AGE = 24 * 60 * 60 * 1000;

	private static boolean flagEnabled = true;
	/**
	 * Static, so every instance of this activity asks the same AdPolicy in shouldShowAds.
	 */
	private static AdPolicy adPolicy = new AdPolicy();
	private int backgroundColor;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private Playlist playlist;
	private LocalBroadcastManager localBroadcast;
	/**
	 * isNewHtml treats a uri equal to this value as already seen; it is saved and restored under
	 * "LastBad7Html" across recreation.
	 */
	volatile String lastErrorHtml;
	/**
	 * Item whose info the waiting dialog is loading; set by the track-info menu action, read in
	 * onPrepareDialog, cleared by showTrackInfo, by cancelling the dialog and in onDestroy. If it
	 * is non-null after a restore, onCreate loads the playlist with a max age of zero.
	 */
	private AudioItem pendingItem;
	private View trackInfoView;
	private String statusText;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * Passed to TrackLabels.getLabel to build the fallback share text when no track description is
	 * available.
	 */
	int trackIndex = -1;

	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and kept
	 * across recreation.
	 */
	private boolean needRefresh;
	/**
	 * True when the playlist comes through the playlist manager (load, expand, save) rather than
	 * being built in place from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * A refresh animation asked for before the menu item existed; onCreateOptionsMenu starts it
	 * once refreshItem is found.
	 */
	private boolean refreshSpinning;
	/**
	 * One-shot request to start track 0 once the playlist and service are both ready; cleared by
	 * refreshPlaylistView or by the service connection.
	 */
	private boolean expandPending;
	private MenuItem refreshItem;

	/**
	 * Contents of the track-info dialog, kept in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can refill the dialog after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retaining;
	TrackInfoTask trackInfoTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * Carry the chosen sound action (1 ringtone, 2 notification, 3 alarm) and the playlist index
	 * through the asynchronous permission and settings screens; -1 means nothing is pending.
	 */
	private int pendingPermission = -1;
	private int pendingTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Tints for the controls; applyColors overwrites both, and these initial values stay only when
	 * no toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBound is set in onServiceConnected; serviceBinding is set as soon as bindService is
	 * called. Either flag makes onStop unbind, and together they stop a second bind while the
	 * first one is pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	private boolean showRingtone = true;
	private boolean showNotification = true;
	private boolean showAlarm = true;
	private boolean showShare = true;
	private boolean showShareAction = true;
	/**
	 * Toggled on each blinkTimer tick; it drives the visibility of currentTimeView, not of the
	 * title.
	 */
	private boolean titleVisible = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra, -1 when absent; consumed once by
	 * refreshPlaylistView or the service connection.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set right after bindService in onStart, before the connection arrives, so onStop unbinds
	 * even if onServiceConnected never ran.
	 */
	private boolean cacheBound;
	private PendingTask cacheObserver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Started on each cache service connection and cancelled in onStop; it reconciles cache
	 * records with the rows of the playlist.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioCacheService audioCacheService;


	/**
	 * With the menu item present, the action view is expanded and the deferred flag is cleared.
	 * Without it, the request is only recorded so that onCreateOptionsMenu can replay it.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the deferred flag in both cases, so a stop that arrives before the menu exists also
	 * cancels a pending start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshSpinning = false;
	}

	/**
	 * Syncs the seek bar, time labels, title and play/pause buttons with the service. It looks up
	 * the seek bar again on every call because onStop sets the field to null.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null) return;

		// The controls mirror the service only while it is playing this activity's playlist;
		// otherwise they show the idle state.
		if (audioService != null && isCurrentPlaylistActive()) {
			seekBar.setEnabled(true);

			// The seek bar's max is set to the service's duration, so progress and the positions
			// below share the duration's unit.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());

                // The title is replaced only when nothing is shown yet or the placeholder is, so
                // an error message already on screen stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

				String value;
				int current = audioService.getCurrentPosition();
                // -1 means the service has no position; the bar and label then show the start.
                if (current != -1) {
                    seekBar.setProgress(current);
                    value = TimeFormatter.format(current);
                }
                else {
                    seekBar.setProgress(0);
                    value = "0:00";
                }
                setCurrentTime(value);

                int total = audioService.getDuration();
                value = total != -1 ? TimeFormatter.format(total) : "0:00";

                setTotalTime(value);

				// Starts the once-per-second progressUpdater loop, which keeps rescheduling itself
				// while the service reports playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}

			// Only user drags seek, and only while our playlist is the service's; the time label
			// follows the drag in either case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(SeekBar bar) {}

				@Override
				public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isCurrentPlaylistActive()) {
							audioService.seekTo(value);
						}

						setCurrentTime(TimeFormatter.format(value));
					}
				}

				@Override
				public void onStopTrackingTouch(SeekBar bar) {}
			});

			updatePlayButtons(audioService.isPlaying());
		}
		else {
			// Idle state: disabled bar, zeroed times, the no-track title and the play button
			// shown. The adapter is redrawn so rows drop any playing marks.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Receives the AudioService once bound, refreshes the controls, and then reconciles the
	 * activity playlist with the service's.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// The binder holds the service behind serviceRef; get() may yield null, and the code
			// below checks for that before using the service.
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isCurrentPlaylistActive()) {
				// A service that is paused on our playlist makes the time label blink.
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				// If the service has no tracks, our playlist is handed over without autoplay. If
				// it already plays a matching list, the activity adopts the service's instance so
				// both share one current index and state.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					// The adapter gets the adopted instance so the rows show the service's current
					// track.
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}

				// Both triggers are one-shot. An AutoPlayTrack from the intent takes precedence
				// over expandPending, and either way expandPending is cleared. As in
				// refreshPlaylistView, the track starts only when the service is stopped, or
				// paused on a different playlist.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					expandPending = false;
				}
				else if (expandPending) {
					playTrack(0);
					expandPending = false;
				}
			}

			// Indicators are redrawn now that getShuffleMode and getRepeatMode can also consult
			// the service.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service is pointed at "audio_cache.dat" and merges in the records
	 * of "Audio602890_cache.dat" before CacheSyncTask runs. The merge happens first so the sync
	 * sees the merged records.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio602890_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio602890.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	/**
	 * Each tick flips the current-time label between visible and invisible; startTitleBlink stops
	 * it and shows the label again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Self-rescheduling 1000 ms loop that moves the seek bar and time label while the service
	 * plays. It returns without rescheduling once the service or seek bar is gone, or playback has
	 * stopped.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;

			if (seekBar == null) return;

			int current = audioService.getCurrentPosition();
			if (current != -1) {
				seekBar.setProgress(current);
				setCurrentTime(TimeFormatter.format(current));
			}
			else {
				// Position -1 is passed to the bar unchanged; SeekBar clamps progress into its
				// range, so it shows 0.
				seekBar.setProgress(current);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Both buttons share one listener, which must switch on the button id (BUTTON_POSITIVE for
	 * OK); back or an outside touch goes to onCancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		DialogInterface.OnClickListener confirmListener = listener;
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, confirmListener)
				.setNegativeButton(android.R.string.cancel, confirmListener)
				.setOnCancelListener(onCancelListener)
				.create()
				.show();
	}

	/**
	 * Records the action and track, then needs WRITE_EXTERNAL_STORAGE. With it granted, it runs
	 * setSound at once and clears the pending pair. Otherwise it requests the permission using the
	 * action number as the request code, and onRequestPermissionsResult finishes the job with
	 * pendingTrack. Example: which 2, track 5, already granted → setSound(5, TYPE_NOTIFICATION).
	 */
	private void setAsWithPermission(final int which, int track) {
		pendingPermission = which;
		pendingTrack = track;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When Android says a rationale is due, the explanation is shown first; OK
				// requests the permission with pendingPermission as the code, and any other
				// outcome drops the pending pair.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio602890.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingPermission);
                                break;

                            default:
                                pendingPermission = -1;
                                pendingTrack = -1;
                                break;
                        }
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingPermission = -1;
						pendingTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
						which);
			}
		}
		else {
			// The numbers 1, 2 and 3 are the same group ids that onCreateItemContextMenu gives the
			// ringtone, notification and alarm entries.
			switch (which) {
                case 1:
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

			pendingPermission = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Null or empty messages are ignored; the Toast is created once and then only gets new text.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			Context context = this;
			if (toast == null) {
				toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);

				toast.show();
			}
		}
	}

	/**
	 * Sends the user to the system screen for changing settings for this package, with request
	 * code 50. onActivityResult checks canWriteSettings again and then resumes through
	 * setAsWithPermission with the stored pair; declining or cancelling the dialog clears it.
	 */
	private void requestWriteSettings(int which, int track) {
		pendingPermission = which;
		pendingTrack = track;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
                        startActivityForResult(intent, 50);
                        break;

                    default:
                        pendingPermission = -1;
                        pendingTrack = -1;
                        break;
                }
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingPermission = -1;
				pendingTrack = -1;
			}
		});
	}

	/**
	 * Finds the view lazily and caches it; does nothing when the layout has no such view.
	 */
	private void setTotalTime(CharSequence value) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
			totalTimeView.setText(value);
	}

	/**
	 * With bg -1 the primary colour is taken from the toolbar theme's foreground; any other value
	 * is used as given. The secondary colour is the theme's inactive variant of the primary. The
	 * primary tints the play, pause, prev and next buttons, the title and both time labels, and
	 * the secondary tints the shuffle and repeat indicators.
	 */
	private void applyColors(int bg) {
		if (bg == -1) {
			int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbar_theme != 0) {
				bg = ThemeUtils.getForegroundColor(ThemeUtils.resolveStyle(this, toolbar_theme));
				primaryColor = bg;
			}
		}
		else {
			primaryColor = bg;
		}

		// Without a toolbar theme the secondary colour falls back to the primary.
		secondaryColor = primaryColor;
		int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbar_theme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.resolveStyle(this, toolbar_theme), primaryColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}

		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
	}

	/**
	 * primary -1 leaves the control bar's background untouched; secondary is passed on as bg, so
	 * -1 there selects the theme colours.
	 */
	@Override
	protected final void applyColors(int primary, int secondary) {
		if (primary != -1) {
			backgroundColor = primary;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(backgroundColor);
			}
		}

		applyColors(secondary);
	}

	/**
	 * The group id of each entry names the action and the item id carries the row position;
	 * onContextItemSelected switches on the group and uses the item id as the playlist index. An
	 * invalid position adds nothing, and the track-info entry (group 6) appears only when the row
	 * has an item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null) return;

		if (!playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs both showRingtone and isWifiDevice() to be true.
		if (showRingtone && isWifiDevice()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (showNotification) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (showAlarm) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (showShare) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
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
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		eventName();
		getString(R.string.Audio602890_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio602890");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio602890_activity_title);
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

	/**
	 * The item id is the playlist index; -1 and groups not handled here go to super. Groups 11 to
	 * 19 are handled here as well, though onCreateItemContextMenu adds none of them.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) return super.onContextItemSelected(item);

		String message;
		Intent intent;
		AudioItem audioItem;

		switch (item.getGroupId()) {
			// Download then play: a PLAY intent for AudioService, with track, playlist id and
			// title, is wrapped in a PendingIntent and given to the cache service to use with the
			// download. Live streams and items that are not cacheable are skipped.
			case 11:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next();
						// the system would otherwise hand back one shared PendingIntent for equal
						// intents with the same code.
						int requestCode = RequestCodes.next();

						int track = itemId;
						Playlist currentPlaylist = playlist;
						String audioTitle = audioItem.title;

						intent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", track);
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio602890_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							intent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", audioTitle);
						}
						// The play intent also carries a PendingIntent that asks the playlist
						// manager to load "Audio602890_playlist.json".
						Intent mgrIntent = Audio602890_PlaylistManager.createLoadIntent(this, "Audio602890_playlist.json");
						intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), mgrIntent, 0));

						PendingIntent pi = PendingIntent.getService(this, requestCode, intent, 0);
						// getService with flags 0 returns a PendingIntent; a null result is
						// reported as failure to start the audio service.
						if (pi == null) {
							message = getString(R.string.error_unable_to_start_audio_service);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							break;
						}

						// A bound cache service is called directly; otherwise a DOWNLOAD intent
						// with the uri, autoplay true and the play PendingIntent starts it.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true, pi);
						}
						else {
							// Cache service not bound: let it start and download, then autoplay
							intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}

						eventName();
						getString(R.string.Audio602890_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio602890");
					}
				}
				break;
			// Download only: same item checks as above, with autoplay false when the service must
			// be started by intent.
			case 12:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri);
						}
						else {
							intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
            // Cancelling needs the bound cache service; nothing is sent when it is not bound.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

			// Rewind to the start. For the current track of the playlist the service plays, it
			// seeks the service to 0 and also clears the cached position; any other track only
			// gets its cached position set to 0. The adapter is redrawn only if something changed.
			case 18:
                boolean needSave = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        }

                        needSave = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(itemId), 0);
                        needSave = true;
                    }

                    if (needSave) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

			// Deletes the cached copy, directly or through a DELETE intent when the cache service
			// is not bound.
			case 19:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(audioItem.uri);
						}
						else {
							intent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;

			// Pause and stop act only when the chosen row is the current track of the playlist the
			// service is playing; the command goes through startService with the service's own
			// action string.
			case 16:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

			case 17:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

			// Track info: the item is remembered and the progress dialog shown; onPrepareDialog
			// then starts the matching loader.
			case 6:
				if (playlist != null) {
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						pendingItem = audioItem;
						showDialog(DIALOG_WAITING_FOR_LINK_ID);
					}
				}
				break;

            case 14:
            case 15:
                playTrack(itemId);
                eventName();
                getString(R.string.Audio602890_activity_title);
                Analytics.logEvent("Audio", "Play", "Audio602890");
                break;

			// Setting a sound needs WRITE_SETTINGS first (a system screen from API 23), then
			// storage permission through setAsWithPermission; each action also needs its show
			// flag.
			case 1:
                if (showRingtone) {
                    if (canWriteSettings()) {
                        setAsWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

			case 2:
                if (showNotification) {
                    if (canWriteSettings()) {
                        setAsWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }

                break;

			case 3:
                if (showAlarm) {
                    if (canWriteSettings()) {
                        setAsWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

			// Shares the track description as plain text, or a toast when the playlist or item is
			// missing. An empty description falls back to the TrackLabels label.
			case 4:
                if (showShare) {
                    Context context;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            message = describeTrack(selectedItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                        }
                        else {
                            intent = null;
                            context = this;
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        intent = null;
                        context = this;
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

		return true;
	}

	/**
	 * Order matters: the control stub is inflated before the buttons are looked up, the
	 * RecyclerView is set up before any playlist is shown, and saved state and the autoplay extra
	 * are read before the playlist decides what to start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio602890_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID (-1) keeps the inflated layout's own id instead of replacing it.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imButton = findViewById(R.id.prev);
		if (imButton != null) {
			imButton.setOnClickListener(this);
		}

        imButton = findViewById(R.id.next);
        if (imButton != null) {
            imButton.setOnClickListener(this);
        }

        imButton = findViewById(R.id.indicator_shuffle);
        if (imButton != null) {
            imButton.setOnClickListener(this);
        }

        imButton = findViewById(R.id.indicator_repeat);
        if (imButton != null) {
            imButton.setOnClickListener(this);
        }

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean loadedList = false;
		// Restores the track-info fields and menu flags. loadedList becomes true when a track-info
		// fetch was pending, which forces a fresh playlist load below.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			loadedList = pendingItem != null;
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
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = this.getIntent();
		// The autoplay extra is read only on a fresh launch, so recreation after rotation doesn't
		// start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

        expandPending = false;
		// If the manager isn't loading already, an expandable playlist is requested from it, and
		// any other playlist is built here from the four resource arrays and shown at once.
		if (!Audio602890_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio602890_track_types,
					R.array.Audio602890_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				// Fresh launch → MAX_LOAD_AGE (86,400,000 ms); recreation while track info is
				// showing or loading → 0.
				long expireTime = (showingTrackInfo || loadedList) ? 0 :
					MAX_LOAD_AGE;

				requestPlaylistLoad(expireTime);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio602890/playlist_31";
				Playlist.PlaylistExpander tracks = expander.fromResources(
						this,
						R.array.Audio602890_track_files,
						R.array.Audio602890_track_titles,
						R.array.Audio602890_track_descriptions,
						R.array.Audio602890_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.name = getClass().getName();

				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else {
            // The manager is already working: its shared playlist, if any, is shown now, and the
            // flags are recomputed only on a fresh launch since a restore already brought them
            // back.
            if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio602890_track_types,
						R.array.Audio602890_track_files);
			}

			playlist = Audio602890_PlaylistManager.getSharedPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}

			// Resumes the spinner for an expansion still running in the manager.
			if (Audio602890_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 selects the toolbar theme colours.
		applyColors(-1);
	}

	/**
	 * For expandable playlists, checks the manager's status after returning from the background:
	 * EXPANDED expands again, and SAVED reloads with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio602890_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(MAX_LOAD_AGE);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		// Each registration below is guarded by a null check, and onStop sets the receiver fields
		// back to null, so each start registers each receiver once.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding blocks a second bindService while a connection is still pending. Both
		// flags are reset only in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			// bindService hands this START intent, with player type 0, to the service when it
			// binds.
			Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// Set right after calling bindService; see the cacheBound field.
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			filter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs even when the service isn't connected yet; the connection callback refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onPause() {
		super.onPause();

		// Saves the scroll position and current track whenever the activity leaves the foreground.
		saveListPosition();

		retaining = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves an expandable playlist unless a save is running, cancels the cache sync, unbinds both
	 * services, unregisters the receivers, and drops the cached title and seek bar views so the
	 * next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio602890_PlaylistManager.isSaving(this)) {
			requestPlaylistSave();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// serviceBinding is set before bindService, so a connection still pending is unbound as
		// well.
		if (serviceBinding || serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is stored only while it is showing; when the key is absent,
	 * onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		View trackInfoScroll;
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScroll != null) {
				trackInfoScrollY = trackInfoScroll.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * The share item becomes an always-visible action or is removed. The refresh item is kept only
	 * when needRefresh is set, and a deferred spinner request is started as soon as the item is
	 * found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Checks the submenu entry that matches the current modes; any shuffle mode other than
	 * SEQUENTIAL checks "on", and an unknown repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem checkedItem = subMenu.findItem(id);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * found decides whether super also sees the item. Shuffle choices set it false after acting,
	 * and repeat choices do so only when there is no playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String message;
		String title;

		boolean found = true;
		switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
            	message = getString(R.string.no_current_track);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				break;
			// Share text preference: the service's now-playing text plus the item's uri, then the
			// activity's current track description, then the TrackLabels label.
			case R.id.share:
			    title = "";
			    if (audioService != null && audioService.isPrepared()) {
					String song = audioService.getNowPlayingText();

                    if (song != null && song.length() > 0 && !song.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, song);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.hasUrl()) {
						if (title.length() > 0) {
							title = title + " ";
						}

						title += current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					title = describeTrack(playlist.getCurrentItem());
                }

                if (title.length() == 0) {
                    title = getString(R.string.listening_to, TrackLabels.getLabel(this, trackIndex));
                }

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, title);
				startActivity(intent);
				break;
            // Saves the list position before re-expanding so the rebuilt list can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                eventName();
                getString(R.string.Audio602890_activity_title);
                Analytics.logEvent("Audio", "Refresh", "Audio602890");
                break;
            case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				found = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				found = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					found = false;
				}

				break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    found = false;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    found = false;
                }

                break;
            default:
                found = false;
        }

		return found || super.onOptionsItemSelected(item);
	}

	/**
	 * Fills the track-info dialog from the trackInfo fields. Artist, album, year, stream info and
	 * description are each shown with their heading and divider only when non-empty, and hidden as
	 * a group otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String title;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				if (showingTrackInfo && trackInfoView != null) {
                    View header;
                    View lineView;
					TextView textView = trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
                        title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        textView.setText(title);
                    }

					header = trackInfoView.findViewById(R.id.artist_heading);
					lineView = trackInfoView.findViewById(R.id.artist_line);
					textView = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (header != null) header.setVisibility(View.VISIBLE);
						if (lineView != null) lineView.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							ScrollView sview = trackInfoView.findViewById(R.id.scrollview);
							if (sview != null) {
								// Posted, so the saved offset is applied after the text has been
								// laid out in the scroll view.
								sview.post(new Runnable() {
									@Override
									public void run() {
										sview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (header != null) header.setVisibility(View.GONE);
						if (lineView != null) lineView.setVisibility(View.GONE);
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}

				break;
            // Starts the loader that fits the pending item each time the waiting dialog is
            // prepared. A live stream uses StreamInfoTask unless its uri equals lastErrorHtml,
            // which shows an empty result at once. An asset uses AssetInfoTask, and anything else
            // uses RemoteInfoTask. With no pending item, the dialog is removed.
            case DIALOG_WAITING_FOR_LINK_ID:
                AudioItem waitingItem = pendingItem;
                if (waitingItem != null) {
                    if (waitingItem.type.isLiveStream()) {
                        if (isNewHtml(waitingItem.uri)) {
                            pendingItem = waitingItem;
                            StreamInfoTask loadTask = new StreamInfoTask(new Audio602890_TrackInfoResultListener(this, waitingItem));
                            trackInfoTask = loadTask;
                            loadTask.execute(new String[]{waitingItem.uri});
                        } else {
                            showTrackInfo(waitingItem, LoadResult.empty());
                        }
                    } else {
                        pendingItem = waitingItem;
                        TrackInfoListener listener = new Audio602890_TrackInfoLoadedListener(this, waitingItem);
                        if (waitingItem.isAsset()) {
                            AssetInfoTask loadTask = new AssetInfoTask(listener);
                            trackInfoTask = loadTask;
                            try {
                                title = waitingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder, e.g. folder
                                // "sounds" and uri "a.mp3" → "sounds/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    title = folder + "/" + title;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(title);
                                loadTask.execute(new AssetFileDescriptor[]{ assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(waitingItem, LoadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask loadTask = new RemoteInfoTask(listener);
                            trackInfoTask = loadTask;
                            loadTask.execute(new String[]{waitingItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // Posted so the removal runs after the current dialog preparation has
                    // returned.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_WAITING_FOR_LINK_ID);
                        }
                    });
                }
                break;
        }
	}

	/**
	 * The info dialog's inflated view is kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; its OK and cancel both clear showingTrackInfo. Cancelling the progress
	 * dialog cancels the running loader.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
            case DIALOG_WAITING_FOR_LINK_ID:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a loader is running; the dialog is removed so the next
                        // showDialog creates a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_LINK_ID);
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
	 * Cancels a running info loader and stops the blink timer before the activity is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;
        audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		super.onDestroy();
	}

	/**
	 * Request codes 1 to 3 are the action numbers sent from setAsWithPermission, and the track
	 * comes from pendingTrack. An empty results array, as with an interrupted request, counts as
	 * denied. The pending pair is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] results) {
		switch (requestCode) {
			case 1: {
				if (results.length > 0 &&
						results[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (results.length > 0 &&
						results[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (results.length > 0 &&
						results[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode,
						permissions, results);
				break;
		}

		pendingPermission = -1;
		pendingTrack = -1;
	}

	/**
	 * 50 is the request code of the write-settings screen. The pending action resumes only if the
	 * permission is now held and both pending values are set.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermission != -1 && pendingTrack != -1) {
                        setAsWithPermission(pendingPermission, pendingTrack);
                    }
                } else {
                    pendingPermission = -1;
                    pendingTrack = -1;
                }
        }

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist and starts at its current index, or at
                    // 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int requestedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", requestedTrack);
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getString(R.string.Audio602890_activity_title);
                    Analytics.logEvent("Audio", "Play", "Audio602890");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to it; otherwise only
                // the local playlist's cursor moves and the rows are redrawn.
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            }

		}
	}

    /**
     * Broadcast receiver class to handle broadcasts from the Audio Service.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Applies service broadcasts to the controls. Every broadcast is ignored while the service
         * plays a different playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws for a state name that is null or unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        startTitleBlink();
                        break;

                    // Paused: the play button is shown and the time label blinks.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        startTitleBlink();
                        // A stopped service blanks a real title but leaves the no-track
                        // placeholder as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }

                // Redrawn after any state change so rows show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the placeholder; text arriving while the service is stopped and
                // a real title is shown is blanked instead.
                String nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }

        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {}
			else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's shared playlist while keeping the current
	 * shuffle and repeat modes; LOADED also saves it again. NOT_LOADED falls back to expanding,
	 * and an ERROR carrying ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            PlaylistStatus status;
            boolean autoPlaying;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

			if ("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: true when the service has no
                // playlist or plays one matching the old list.
                autoPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio602890_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    requestPlaylistSave();
                    if (autoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                autoPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio602890_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (autoPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stopped even when the shared playlist is null.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    status = PlaylistStatus.valueOf(statusName);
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

	/**
	 * Runs in the background and reads the activity's fields directly. It reconciles each cache
	 * record of the playlist with the file on disk and with the player's state, and returns
	 * whether any row changed so onPostExecute redraws only once. The loops check isCancelled so
	 * onStop can end them early.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio602890 activity;

		@Override
		protected Object doInBackground(Object[] args) {
			Playlist playlist = activity.playlist;
            boolean rowDirty = false;

			if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run; the file checks below run only when
                // isEnabled() is true, since && short-circuits otherwise.
                boolean alwaysVerifyFiles = CacheSettings.isEnabled();
                boolean autoqueueDownloads = CacheSettings.isAutoDownloadEnabled();
				AudioService player = activity.audioService;
				if (player != null) {
                    boolean isCurrentPlaylist = playlist.matches(player.getPlaylist());
                    // When this isn't the service's playlist, AudioItem.empty() stands in so that
                    // no row counts as playing.
                    AudioItem nowPlayingItem = isCurrentPlaylist ? player.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item == null) continue;

						String audioUri = item.uri;
						boolean isPlaying = item.matches(nowPlayingItem);

                        if (activity.audioCacheService.hasCacheItem(audioUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                            // Records flagged as downloaded lose their verified flag when the file
                            // check does not pass.
                            if (cacheItem.downloaded) {
                                boolean sharedFileExists = alwaysVerifyFiles && activity.cachedFileExists(cacheItem.fileName);
                                if (!sharedFileExists) {
                                    activity.audioCacheService.setVerified(audioUri, false);
                                    rowDirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = alwaysVerifyFiles && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.audioCacheService.setVerified(audioUri, true);
                                } else {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                }

                                rowDirty = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when auto-download is on; live
                            // streams and items that are not cacheable are skipped.
                            if (autoqueueDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                    (!isCurrentPlaylist || !isPlaying)) {
                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                rowDirty = true;
                            }
                        }
                        // Only the row the service is playing from this playlist has its state
                        // copied from the player: STREAMING or PLAYING, or PAUSED.
                        if (!isCurrentPlaylist || !isPlaying) continue;
                        if (player.isPlaying()) {
                            CacheItem.CacheState state = player.isStreaming() ?
                                    CacheItem.CacheState.STREAMING :
                                    CacheItem.CacheState.PLAYING;
                            activity.audioCacheService.setState(audioUri, state);
                            rowDirty = true;
                        }
                        else if (player.isPaused()) {
                            activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                            rowDirty = true;
                        }
                    }
                }
                else {
                    // Without a player, only the file checks run.
                    int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;

                        String audioUri = item.uri;
                        if (!activity.audioCacheService.hasCacheItem(audioUri)) continue;

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                        if (cacheItem.downloaded) {
                            boolean fileExists = alwaysVerifyFiles && activity.cachedFileExists(cacheItem.fileName);
                            if (!fileExists) {
                                activity.audioCacheService.setVerified(audioUri, false);
                                rowDirty = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = alwaysVerifyFiles && activity.cachedFileExists(cacheItem.fileName);
                            if (fileExists) {
                                activity.audioCacheService.setVerified(audioUri, true);
                            } else {
                                activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                            }
                            rowDirty = true;
                        }
                    }
                }
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return rowDirty;
		}

		@Override
		protected void onCancelled() {}

		/**
		 * Runs on the main thread; skips the redraw if the task was cancelled or nothing changed.
		 */
		@Override
		protected void onPostExecute(Object o) {
			Boolean rowDirty = (Boolean) o;
			if (!isCancelled() && rowDirty && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	// Aligns the new activity playlist with the one the audio service is playing and hands it over.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// Compares against the playlist field; the receivers assign it to newPlaylist just
				// before calling.
				if (!audioPlaylist.isEqualTo(playlist)) {
					// The service keeps a playlist that doesn't match, and the new one is not
					// handed over.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}

					// The service's index is trusted only if it still points at the item being
					// played; otherwise the item is searched in the new list, first as an item and
					// then by uri. Example: index 3 holds X but the service plays Y, and Y is at 5
					// in the new list → current index 5.
					int nowPlaying = audioPlaylist.getCurrentIndex();
					if (nowPlaying == -1 ||
							!AudioItem.areSame(audioPlaylist.getItem(nowPlaying), audioService.getCurrentItem())) {
						AudioItem nowPlayingItem = audioService.getCurrentItem();
						if (nowPlayingItem != null) {
							nowPlaying = newPlaylist.indexOf(nowPlayingItem);
							if (nowPlaying == -1) {
								nowPlaying = newPlaylist.indexOfUri(nowPlayingItem.uri);
							}
						} else {
							nowPlaying = -1;
						}
					}

					if (newPlaylist.isValidIndex(nowPlaying)) {
						newPlaylist.setCurrentIndex(nowPlaying);
					}
				}

				// The new playlist takes over the service's playback state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * False for a null or empty name or an unbound cache service; otherwise the path comes from
	 * the cache service.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The shared playlist is set before the save service starts, so the manager saves this
	 * instance.
	 */
	private void requestPlaylistSave() {
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.action.SAVE", null, this, Audio602890_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602890_playlist.json");
		Audio602890_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void requestPlaylistLoad(long maxAge) {
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.action.LOAD", null, this, Audio602890_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602890_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Seeds the shared playlist with an empty build that carries the id, modes and name, then
	 * sends the manager the four resource array ids to expand into it and save. The result arrives
	 * as PLAYLIST_EXPANDED or as an ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio602890.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio602890_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio602890/playlist_31";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.name = this.getClass().getName();
		Audio602890_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602890_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602890_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602890_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602890_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", "Audio602890_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Builds "title (artist, album, year) uri" from the fields present, wrapped in listening_to.
	 * Example: "Song", artist "A", year "1999" and a url → "Song (A, 1999) " plus the uri. With no
	 * title only the uri is used; a null item gives listening_to with "".
	 */
	private String describeTrack(AudioItem item) {
		String title = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String author = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				title = trackTitle;

				if (hasAuthor || hasAlbum || hasYear) {
					title = title + " (";
					if (hasAuthor) {
						title = title + author;
						if (hasAlbum) {
							title = title + ", " + album;
						}

						if (hasYear) {
							title = title + ", " + year;
						}
                    }
                    else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear) {
						title = title + year;
					}

					title += ")";
				}

                if (item.hasUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}

					title += item.uri;
				}
			}
			else {
                String link = item.uri;
                if (link != null && link.length() > 0) {
                    title = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * The adapter is created once and then only given the new playlist; the scroll position is
	 * restored each time. With the service bound, a pending autoplay index, or else expandPending
	 * with track 0, starts only when the service is stopped, or paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602890));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

        restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean isCurrentPlaylist;
			if (autoPlayTrack >= 0) {
				isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
			    if (!expandPending) {
			        return;
                }

			    isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
			    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
			        playTrack(0);
                }
            }

            expandPending = false;
        }
    }

	/**
	 * Saved preference first. Because the read falls back to SEQUENTIAL when no value is stored,
	 * the playlist and service fallbacks are reached only when getAudioPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = readSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Same order as getShuffleMode: saved preference (default OFF), then the playlist, then the
	 * service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * valueOf throws IllegalArgumentException for a stored name that isn't a constant.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {
		String name = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			name = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(name);
		}

		return null;
	}

	private Playlist.RepeatMode readSavedRepeatMode() {
		String name = null;
		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null) {
			name = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(name);
		}

		return null;
	}

	/**
	 * A named preferences file, separate from the per-activity getPreferences file that holds the
	 * list position.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The local playlist is reshuffled when switching to SHUFFLE. The service's playlist gets the
	 * mode too, and is reshuffled only when there is no local playlist or hasSameOrder reports a
	 * different order. The mode is then committed to preferences and the optional message toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.hasSameOrder(playlist))) {
			    audioPlaylist.shuffle();
            }
        }

		updateShuffleIndicator(mode);
		SharedPreferences prefs = getAudioPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString(PLAYLIST_MODE_KEY, mode.name());
			editor.commit();
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the indicator, commits the
	 * mode and toasts the optional message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getAudioPrefs();
		SharedPreferences.Editor editor;
		if (prefs != null && (editor = prefs.edit()) != null) {
			editor.putString(REPEAT_MODE_KEY, mode.name());
			editor.commit();
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the icon and uses the
	 * primary tint; any other mode resets both.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		int color;
		if (imageButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					color = secondaryColor;
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end with the primary
	 * tint, OFF with the secondary one.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		int color;
		if (imageView != null) {
			switch (mode) {
				case OFF:
					color = secondaryColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					color = primaryColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					break;
				case ALL_TRACKS:
					color = primaryColor;
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause only while playing this activity's
	 * playlist, play otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		boolean controlsVisible = isPlaying && isCurrentPlaylistActive();
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}

		if (playButton != null) {
			if (controlsVisible) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (controlsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
	}

	/**
	 * Stores the first fully visible row (NO_POSITION becomes 0), plus the playlist's player state
	 * and current index. commit() writes synchronously.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			SharedPreferences.Editor editor;
			if (prefs != null && (editor = prefs.edit()) != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString(PLAYERSTATE_KEY, playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Only the scroll position is restored; the stored track and state are not read here.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
    }

	/**
	 * Moves the local cursor, then starts playback only if the adapter has an item at that index.
	 * The service gets the playlist without autoplay, and the PLAY intent is also used to bind
	 * when no connection exists. The title view is dropped so the next update looks it up again.
	 */
	private void playTrack(int index) {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing; it is saved in the bundle and compared
     * against the placeholder elsewhere.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Stops blinkTimer and leaves the time label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void startTitleBlink() {
        if (blinkTimer == null || currentTimeView == null) return;

        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void setCurrentTime(CharSequence value) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

	/**
	 * Names the three supported RingtoneManager types; TYPE_ALL and any other value throw
	 * IllegalArgumentException.
	 */
	private String soundTypeName(int soundChoice) {
		int id;
		switch (soundChoice) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_ALL:
			default:
				throw new IllegalArgumentException("Invalid type: " + soundChoice);
		}

		return getString(id);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * for ringtones isWifiDevice(). Each failing check shows its own toast. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type, and reports back
	 * through SetRingtoneReceiver.
	 */
	private void setSound(int index, int type) {
        if (isStorageMounted()) {
            String toastMsg;
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        toastMsg = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    } else if (!isWifiDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        toastMsg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                } else {
                    toastMsg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
                }
            } else {
                toastMsg = getString(R.string.error_no_playlist);
                Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
            }
        } else {
            String toastMsg = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, toastMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the pending loader state at once and posts the UI work. The posted code closes the
     * waiting dialog, builds the title and stream info from the result, and shows the info dialog.
     * Example: item "Radio" and song title "Tune" → "Radio", two line separators, "Tune".
     */
    void showTrackInfo(AudioItem item, LoadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;
                    removeDialog(DIALOG_WAITING_FOR_LINK_ID);
                    // Compared by reference with LoadResult.empty(); that result, or null, shows
                    // only the item's title and no stream info.
                    if (result != null && result != LoadResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online value selects the online string.
                        shoutcastInfo = getString(result.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);

                        shoutcastInfo += sep;

                        shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);

                        shoutcastInfo += sep;

                        shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners);

                        shoutcastInfo += sep;

                        shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners);

                        shoutcastInfo += sep;

                        shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

    /**
     * True only when the service is bound, a local playlist exists, and it matches the one the
     * service holds.
     */
    private boolean isCurrentPlaylistActive() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * False for a null uri or one equal to lastErrorHtml.
	 */
	private boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastErrorHtml);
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
	void updateTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	// Drops the track info dialog, so the next showDialog creates it and fills it anew.
	void refreshTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO_ID);
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M); earlier versions count as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? android.provider.Settings.System.canWrite(this) : true;
	}

	/**
	 * True when no TelephonyManager is available or the phone type is anything other than
	 * PHONE_TYPE_NONE.
	 */
	private boolean isWifiDevice() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return (manager == null) || (manager.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String eventName() {
        return "Audio".toLowerCase() + "_event";
	}

}
