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
 * Acts as the adapter's item-click and context-menu listener and as the click listener for the
 * music-control buttons; refreshPlaylistView passes this activity three times to the
 * PlaylistAdapter constructor.
 */
public class Audio604194 extends MivorioActivity
    implements PlaylistAdapter.ItemClickListener, 
        PlaylistAdapter.ContextMenuListener,
		View.OnClickListener
{
	private static boolean active = true;
	/**
	 * Static, so one policy object is shared by every instance of this screen; shouldShowAds asks
	 * it with the key "none".
	 */
	private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

	/**
	 * The list shown in the RecyclerView. After the audio service connects, this may be replaced
	 * by the service's own playlist object when both describe the same list, so changes made
	 * through either reference are seen by both.
	 */
	private Playlist playlist;
	private PendingTask cacheListener;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	int currentIndex = -1;

	private LocalBroadcastManager broadcastManager;
	private AudioService audioService;

	/**
	 * Set as soon as bindService is called in onStart, before the connection arrives, so onStop
	 * unbinds even if onServiceConnected never ran.
	 */
	private boolean cacheBound;
	/**
	 * Null until the cache connection arrives; most actions that need it fall back to sending an
	 * intent to AudioCacheService, but cancelling a download and resetting a non-playing track's
	 * position need the bound service.
	 */
	private AudioCacheService cacheService;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Feature switches for the context and options menus; each is checked when the menu is built
	 * and again when its item is selected, so turning one off also blocks a stale menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean contextShareEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * Inflated in onCreateDialog for DIALOG_TRACK_INFO and filled in onPrepareDialog;
	 * onSaveInstanceState reads its scroll view to keep the description's position.
	 */
	private View trackInfoView;
	/**
	 * Started each time the cache service connects and cancelled in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Restores the saved state before choosing how to get the playlist, because the restored
	 * track-info and refresh flags decide the cache age passed to the manager and whether the
	 * refresh spinner is needed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audio604194_activity_title);

		// The controls layout is inflated into a stub at runtime; setInflatedId(View.NO_ID) lets
		// the inflated root keep its own id, so later findViewById calls for play, pause and the
		// other controls find the buttons inside it.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields so updatePlayButtons can toggle their visibility; they
		// are looked up only if not already set.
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

		// Previous, next, shuffle and repeat need no field; their clicks are routed by view id in
		// onClick.
		ImageButton btn = (ImageButton) findViewById(R.id.prev);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.next);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		btn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (btn != null) {
			btn.setOnClickListener(this);
		}

		// RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler );
		// use setHasFixedSize() for better performance when size is not changing
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager for a typical list
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info lookup was running at save time, which forces the
		// playlist check below to use an expiry of zero.
		boolean refreshing = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key must stay identical to the one written in onSaveInstanceState, or the value
			// is silently lost on recreation.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			gettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingInfoItem != null) {
				refreshing = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// Restoring the title through setTrackTitle both shows it and sets currentTitle, which
			// updatePlaybackUi and the receivers compare against the no_track placeholder.
			currentTitle = savedInstanceState.getString("StatusText");
			if (currentTitle != null) {
				setTrackTitle(currentTitle);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Handle launch parameters
		final Intent intent = getIntent();
		// Launch extras are read only on a fresh start; after recreation the bundle wins and
		// autoPlayTrack keeps its initial -1, so the requested track is not auto-played a second
		// time.
		if (intent != null && savedInstanceState == null) {
			// -1 means no auto-play. A non-negative index is played once the playlist and the
			// service are both available, in refreshPlaylistView or onServiceConnected, whichever
			// finds both first, and is then reset to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A load already in progress is left to finish, and its broadcast will deliver the
		// playlist. Meanwhile the playlist the manager holds is shown and the refresh-action flags
		// are set up.
		if (!Audio604194_PlaylistManager.isLoading(this)) {
			// Expandable playlists come from the manager service asynchronously; any other list is
			// built synchronously from the resource arrays in the else branch.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604194_track_types, R.array.Audio604194_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// expires is the maximum age in milliseconds passed to loadPlaylist; zero forces a
				// fresh check, and one day is 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long expires;
				if (showingTrackInfo || refreshing) {
					// User may be viewing stream info so override expires and check right away
					expires = 0L;
				} else {
					expires = 24L * 60L * 60L * 1000L;   // one day
				}
				loadPlaylist(expires);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The same id is used in expandPlaylist, so both ways of building the list produce
				// playlists with one id.
				expander.id = "Audio604194/playlist_101";
				final Playlist.PlaylistExpander builder = expander.fromResources(
					this,
					R.array.Audio604194_track_files,
					R.array.Audio604194_track_titles,
					R.array.Audio604194_track_descriptions,
					R.array.Audio604194_track_types
				);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// Stored shuffle and repeat preferences are applied when the list is built, so a
				// new list starts in the user's chosen modes.
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.name = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// Set up needRefreshAction for menu before playlist is loaded
			if (savedInstanceState == null) {
				// needRefreshAction has to be known before onCreateOptionsMenu runs, so it is set
				// from the resources even while the load is still running; on recreation the
				// restored value is kept instead.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio604194_track_types, R.array.Audio604194_track_files);
				needRefreshAction = playlistExpandable;
			}
			playlist = Audio604194_PlaylistManager.getPlaylist();
			if (playlist != null) {
				refreshPlaylistView();
			}
			final boolean isRefreshing = Audio604194_PlaylistManager.isExpanding(this);
			if (isRefreshing) {
				// Defer request to show progress until refresh action popped up
				startRefreshProgress();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display defaultDisplay = wm.getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
			
		// -1 means no explicit color, so applyThemeColor derives the icon color from the toolbar
		// theme.
		applyThemeColor(-1);
	}

	/**
	 * Each added item uses the track index as its item id and the menu group to encode the action,
	 * which onContextItemSelected decodes. A missing playlist or an invalid index yields a menu
	 * with no items.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				// Add items for assigning ringtones
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(MENU_GROUP_SET_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(MENU_GROUP_SET_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(MENU_GROUP_SET_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
				}
				if (contextShareEnabled) {
					menu.add(MENU_GROUP_SHARE_TRACK, index, Menu.NONE, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Reverses the encoding from onCreateItemContextMenu: getItemId is the track index and
	 * getGroupId picks the action. Groups 11 to 19 use the same encoding for download, cancel,
	 * play, pause, stop, rewind and delete actions; unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int index = item.getItemId();
		// -1 cannot be a track index, so such items are left to the superclass.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				final AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					gettingInfoItem = trackItem;
					// The lookup itself is started by onPrepareDialog for
					// DIALOG_GETTING_TRACK_INFO, which reads gettingInfoItem, so the field must be
					// set before showDialog.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		boolean sendPlayEvent = false;
		switch (groupId) {
			case MENU_GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					// Changing a system sound needs the write-settings grant first. With it,
					// setAsSoundAfterPermission moves on to the storage permission; without it,
					// the request code and index are stored and the user is asked to open the
					// settings screen, and onActivityResult resumes the request.
					if (canWriteSettings()) {
						setAsSoundAfterPermission(ANDROID_PERMISSION_REQUEST_SET_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(ANDROID_PERMISSION_REQUEST_SET_RINGTONE, index);
					}
				}
				break;
			case MENU_GROUP_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAsSoundAfterPermission(ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION, index);
					}
				}
				break;
			case MENU_GROUP_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAsSoundAfterPermission(ANDROID_PERMISSION_REQUEST_SET_ALARM, index);
					} else {
						requestWriteSettingsPermission(ANDROID_PERMISSION_REQUEST_SET_ALARM, index);
					}
				}
				break;
			case MENU_GROUP_SHARE_TRACK:
				if (contextShareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							// The shared text holds the title, any artist, album and year, and the
							// URL, as built by buildNowPlayingText.
							String shareText = buildNowPlayingText(trackItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									TrackLabels.getLabel(this, currentIndex));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			// Builds a PLAY intent for this track and gives it to the cache service as a
			// PendingIntent that is started after the download. Live streams and items that are
			// not cacheable are skipped without a message.
			case 11: {
				// Download the track and start playing it once downloaded
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next();
						// the system matches PendingIntents by intent and request code, and with
						// flags 0 a match would be reused with its old extras.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String title = trackItem.title;
						final Intent playIntent = new Intent(
							"net.mivorio.dev528355.app520497.audio.action.PLAY",
							null,
							this, AudioService.class);
						playIntent.putExtra(
							"net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
							index);
						playIntent.putExtra(
							"net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
							0);
						if (currentPlaylist != null) {
							// The playlist id, manager prefix, title and a pending load intent for
							// the saved playlist file travel as extras on the play intent.
							playIntent.putExtra(
								"net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
								currentPlaylist.id);
						}
						playIntent.putExtra(
							"net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
							Audio604194_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
								"net.mivorio.dev528355.app520497.extra.TITLE",
								title);
						}
						final Intent loadIntent = Audio604194_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
						playIntent.putExtra(
							"net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
							playIntent, 0);
						if (autoplayIntent != null) {
							// With the cache service bound the download is started directly;
							// otherwise the same request, including AUTOPLAY and the autoplay
							// intent, is sent as a DOWNLOAD intent that starts the service.
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true, autoplayIntent);
							} else {
								final Intent downloadIntent = new Intent(
									"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra(
									"net.mivorio.dev528355.app520497.extra.FROM_URI",
									trackItem.uri);
								downloadIntent.putExtra(
									"net.mivorio.dev528355.app520497.extra.AUTOPLAY",
									true);
								downloadIntent.putExtra(
									"net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
									autoplayIntent);
								startService(downloadIntent);
							}
							// Only a successfully built autoplay intent counts as a play for the
							// analytics event below.
							sendPlayEvent = true;
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12:
				// Download the track without playing it
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
						// Without a bound service the request is sent as a DOWNLOAD intent with
						// AUTOPLAY false; with one, the URI is simply queued.
						if (cacheService == null) {
							final Intent downloadIntent = new Intent(
								"net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra(
								"net.mivorio.dev528355.app520497.extra.FROM_URI",
								trackItem.uri);
							downloadIntent.putExtra(
								"net.mivorio.dev528355.app520497.extra.AUTOPLAY",
								false);
							startService(downloadIntent);
						} else {
							cacheService.queueDownload(trackItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling uses the bound service only; with none bound this action does
				// nothing.
				if (playlist != null && cacheService != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			// Both groups play the chosen track and count as a play for analytics.
			case 14:
			case 15:
				playTrack(index);
				sendPlayEvent = true;
				break;
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Reset the track position to the start
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the track the service is on, the player seeks to 0 and the cached
					// position is also reset; for any other track only the cache service's stored
					// position is reset, which needs the bound service. The rows are redrawn only
					// if one of these happened.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setPosition(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setPosition(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// Same fallback as downloading: a DELETE intent starts the service when it
						// is not bound, otherwise the bound service deletes the file directly.
						if (cacheService == null) {
							final Intent deleteIntent = new Intent(
								"net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
								null,
								getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra(
								"net.mivorio.dev528355.app520497.extra.FROM_URI",
								trackItem.uri);
							startService(deleteIntent);
						} else {
							cacheService.deleteCachedFile(trackItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}

		// Sent once per handled play action from groups 11, 14 and 15, with a fixed category,
		// action and label for this screen.
		if (sendPlayEvent) {
			// Send analytics click event
			getEventName();
			getString(R.string.Audio604194_activity_title);
			Analytics.logEvent("Audio", "Play", "Audio604194");
		}
		return true;
	}

	/**
	 * statusColor -1 leaves the controls background as it is; toolbarColor is passed on to
	 * applyThemeColor, where -1 means derive the colors from the theme.
	 */
	@Override
	protected final void applyColors(int statusColor, int toolbarColor) {
		if (statusColor != -1) {
			musicControlsColor = statusColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}
		applyThemeColor(toolbarColor);
	}

	/**
	 * iconColor comes from the given color or, for -1, from the contrast color of the toolbar
	 * theme's primary color. accentColor is then the inactive variant from
	 * ThemeUtils.getInactiveColor against that same background; if the theme attribute resolves to
	 * 0, iconColor keeps its previous value and accentColor equals iconColor.
	 */
	private void applyThemeColor(final int color) {
		if (color == -1) {
			final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final int themeBgColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
				this.iconColor = ThemeUtils.getContrastColor(themeBgColor);
			}
		} else {
			this.iconColor = color;
		}
		this.accentColor = this.iconColor;
		final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			final int themeBgColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
			this.accentColor = ThemeUtils.getInactiveColor(themeBgColor, this.iconColor);
		}

		// Play, pause, title, both time texts, previous and next use iconColor; only the two mode
		// indicators get accentColor here, and updateShuffleIcon and updateRepeatIcon switch them
		// to iconColor when a mode is on.
		ImageView playBtn = (ImageView) findViewById(R.id.play);
		if (playBtn != null) {
			playBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
		if (pauseBtn != null) {
			pauseBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView infoText = (TextView) findViewById(R.id.track_title);
		if (infoText != null) {
			infoText.setTextColor(iconColor);
		}

		TextView timeText = ((TextView) findViewById(R.id.time_current));
		if (timeText != null) {
			timeText.setTextColor(iconColor);
		}

		ImageView prevBtn = (ImageView) findViewById(R.id.prev);
		if (prevBtn != null) {
			prevBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextBtn = (ImageView) findViewById(R.id.next);
		if (nextBtn != null) {
			nextBtn.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeText2 = ((TextView) findViewById(R.id.time_total));
		if (timeText2 != null) {
			timeText2.setTextColor(iconColor);
		}
	}

	/**
	 * The share item is forced into the toolbar or removed depending on shareEnabled.
	 * refreshMenuItem is kept only when the refresh action is needed, and a spinner request made
	 * before the menu existed (startProgressWhenReady) is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(menuInflater, menu);
	}

	/**
	 * Runs each time the menu opens and checks the submenu entry for the current mode: any shuffle
	 * mode other than SEQUENTIAL shows as on, and any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS shows as off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update the selected item in the Shuffle mode submenu
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				MenuItem modeItem = shuffleSubmenu.findItem(
					(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}

		}

		// Update the selected item in the Repeat mode submenu
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
			if (repeatSubmenu != null) {
				int id = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
                MenuItem modeItem = repeatSubmenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Every key written here is read back in onCreate under the same name. The description's
	 * scroll offset is taken from the live dialog only while it is showing; otherwise it is not
	 * written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// A non-null item tells onCreate that a lookup was running, which makes it check the
		// playlist with an expiry of zero.
		if (gettingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroll = trackInfoView.findViewById(R.id.scrollview);
			if (scroll != null) {
				trackInfoScrollY = scroll.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", currentTitle);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the audio service with a START action, binds the cache service and registers the three
	 * local receivers; each step is guarded so a second onStart without an onStop does not bind or
	 * register twice. updatePlaybackUi at the end shows the stopped state while audioService is
	 * still null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// bindPending covers the gap between bindService and onServiceConnected, so a restart in
		// between does not bind a second time; onStop unbinds if either flag is set.
		if (!serviceBound && !bindPending) {
			bindPending = true;

			Intent bindIntent = new Intent(
				"net.mivorio.dev528355.app520497.audio.action.START",
				null,
				this,
				AudioService.class);
			bindIntent.putExtra(
				"net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
				0
			);
			// BIND_AUTO_CREATE creates the service if needed; the connection callback then sets
			// audioService and serviceBound.
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}

		// Registered through LocalBroadcastManager, so only broadcasts sent through the same
		// in-process manager reach these receivers.
		if (audioServiceReceiver == null) {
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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(	"net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(	"net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * On return from the background an expandable list is brought up to date: EXPANDED from the
	 * manager leads to a new expansion, SAVED to a reload of the stored copy with a one-day
	 * maximum age, and any other status leaves the list alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio604194_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long expires = 24L * 60L * 60L * 1000L;   // one day
				loadPlaylist(expires);
			}
		}	
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Saves the first fully visible row and the playlist state each time the activity leaves the
	 * foreground, so restoreScrollPosition can return to that row.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Releases what onStart set up. An expandable playlist is handed to the manager for saving
	 * unless a save is already running. Clearing trackTitleView and seekBar makes their next use
	 * look them up again, and stopRefreshProgress collapses the spinner and drops any waiting
	 * spinner request.
	 */
	@Override
	public void onStop() {
		super.onStop();
        if (playlistExpandable) {
            if (!Audio604194_PlaylistManager.isSaving(this)) {
            	savePlaylist();
			}
        }
		// cancel(true) interrupts the task; its loops also stop at the next isCancelled check, and
		// onPostExecute skips the redraw once cancelled.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (bindPending || serviceBound) {
			// Detach our existing connection.
			unbindService(serviceConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Cancels a running track-info lookup and stops the blink timer before the superclass
	 * teardown; gettingInfoItem and audioService are dropped with the activity.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingInfoItem = null;

		audioService = null;

		if (blinkTimer != null)
			blinkTimer.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Negative positions are ignored; any other position is played through playTrack and logged as
	 * a play.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) return;

		playTrack(position);

		// Send analytics click event
		getEventName();
		getString(R.string.Audio604194_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604194");
	}

	/**
	 * Routes the music-control buttons by view id; play, pause and stop do nothing until the audio
	 * service has connected.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					// The activity's playlist is handed to the service before the PLAY action, so
					// playback starts from this list at its current index, or at 0 when there is
					// no playlist.
					audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
					final Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null, 
						this, audioService.getClass());
					playIntent.putExtra(
						"net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
						(playlist != null) ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra(
						"net.mivorio.dev528355.app520497.extra.PLAYER_TYPE",
						0);
					startService(playIntent);

					// Send analytics click event
					getEventName();
					getString(R.string.Audio604194_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604194");
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					final Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null, 
						this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, 
						this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.prev:
				// When the service plays this same list the service moves to the previous track;
				// otherwise only the local list's current index moves and the rows are redrawn,
				// without starting playback. Next works the same way with a MANUAL advance reason.
				if (isServicePlayingPlaylist()) {
					final Intent prevIntent = new Intent(
						audioService.getPreviousAction(),
						null, 
						this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isServicePlayingPlaylist()) {
					final Intent nextIntent = new Intent(
						audioService.getNextAction(),
						null, 
						this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as
				// on and switches to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(
						Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on)
					);
				} else {
					setShuffleMode(
						Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off)
					);
				}
				break;
			case R.id.indicator_repeat:
				final Playlist.RepeatMode currentMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
				// toast.
				switch (currentMode) {
					case OFF:
						setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song)
						);
						break;
					case ALL_TRACKS:
						setRepeatMode(
							Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off)
						);
						break;
					case ONE_TRACK:
						setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs)
						);
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * On return from the write-settings screen the result code is ignored and canWrite is checked
	 * directly. If granted, the stored request continues at the storage permission step; otherwise
	 * the stored request is dropped.
	 */
	@Override
	public void onActivityResult(
			int requestCode, 
			int resultCode, 
			Intent data) {

		if (requestCode == ANDROID_M_PERMISSION_REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setAsSoundAfterPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Builds the two managed dialogs on first use; the framework then reuses them until
	 * removeDialog, which is why the track-info code removes them to get a fresh build. Both ways
	 * of closing the info dialog clear showingTrackInfo, which onSaveInstanceState and onCreate
	 * read.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface di, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface di) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup, forgets the item and removes
				// the dialog so it is built fresh next time; with no task running the cancel has
				// no further effect.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface di) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including when the framework restores one after
	 * recreation. For DIALOG_TRACK_INFO it fills the view from the trackInfo fields; for
	 * DIALOG_GETTING_TRACK_INFO it starts the lookup whose callback later fills those fields and
	 * shows the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The view is filled only while showingTrackInfo is set. Each of the five sections
			// follows one pattern: heading, divider and text are shown when the field is non-empty
			// and hidden otherwise, and an empty title falls back to track_has_no_title.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Restore the previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posting waits until the new text has been laid out, since scrolling
							// before layout would be limited by the old content height.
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem infoItem = this.gettingInfoItem;
			if (infoItem != null) {
				// Live streams get server statistics through StreamInfoTask, but only when
				// isNewUrl accepts the URL; a null URL or one equal to lastBadUrl shows the info
				// dialog at once with LoadResult.empty().
				if (infoItem.type.isLiveStream()) {
					if (isNewUrl(infoItem.uri)) {
						this.gettingInfoItem = infoItem;
						final StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfoLoaded(LoadResult info) {
								showTrackInfo(infoItem, info);
							}
						});
						infoTask = streamTask;
						streamTask.execute(new String[]{infoItem.uri});
						return;
					}
					showTrackInfo(infoItem, LoadResult.empty());
					return;
				}
				this.gettingInfoItem = infoItem;
				// Other items report through a listener bound to this activity; assets are read
				// from the APK with AssetInfoTask, and everything else is fetched by URI with
				// RemoteInfoTask.
				final TrackInfoListener listener = new Audio604194_TrackInfoLoadedListener(this, infoItem);
				if (infoItem.isAsset()) {
					final AssetInfoTask assetTask = new AssetInfoTask(listener);
					infoTask = assetTask;
					try {
						final String uri = infoItem.uri;
						final String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder: folder "music" and uri
						// "a.mp3" open "music/a.mp3", while a null or empty folder uses the uri
						// alone.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						infoTask = null;
						this.gettingInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setStreamTrackInfo(infoItem, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{infoItem.uri});
				return;
			}
			// With no item to look up, the progress dialog is removed on a later turn of the
			// message loop instead of during its own preparation.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/** Forgets the running track info lookup and the item it was for. */
	void resetTrackInfoState() {
		infoTask = null;
		gettingInfoItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void updateTrackInfoDialog() {
		removeDialog(DIALOG_TRACK_INFO);
	}

    /**
     * Both playback modes live in this named private file, which any activity opening the same
     * name shares; the scroll position uses getPreferences instead, which is specific to this
     * activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", MODE_PRIVATE);
    }

	/**
	 * Returns SEQUENTIAL when nothing is stored. valueOf throws IllegalArgumentException for text
	 * that is not a ShuffleMode constant, so the value must be written with name(), as
	 * setShuffleMode does.
	 */
	private Playlist.ShuffleMode readStoredShuffleMode() {
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeString = settings.getString(
				PREF_PLAYLIST_SHUFFLE_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeString);
        }
        return null;
	}

    /**
     * The stored preference takes priority; the local playlist, then the service, then SEQUENTIAL
     * are used only when readStoredShuffleMode returns null because no preferences object was
     * available.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readStoredShuffleMode();
	    if (mode == null) {
    	    if (playlist != null) {
    	        mode = playlist.shuffleMode;
	        } else if (audioService != null) {
	            mode = audioService.getShuffleMode();
	        } else {
	            mode = Playlist.ShuffleMode.SEQUENTIAL;
	        }
	    }
        return mode;
	}

    /**
     * Same scheme as the shuffle mode: OFF when nothing is stored, and valueOf needs a RepeatMode
     * constant name as written by setRepeatMode.
     */
    private Playlist.RepeatMode readStoredRepeatMode() {
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            String modeString = settings.getString(
				PREF_PLAYLIST_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeString);
        }
        return null;
	}

    /**
     * Uses the same order as getShuffleMode: stored preference, local playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readStoredRepeatMode();
	    if (mode == null) {
    	    if (playlist != null) {
    	        mode = playlist.repeatMode;
	        } else if (audioService != null) {
	            mode = audioService.getRepeatMode();
	        } else {
	            mode = Playlist.RepeatMode.OFF;
	        }
	    }
        return mode;
	}

	/**
	 * Applies the mode to the local list and to the service's list, updates the icon, persists the
	 * mode, then shows `message` if it is non-empty. Choosing SHUFFLE reshuffles every time it is
	 * applied, even if shuffle was already on.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
       	Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is reshuffled only when it does not already have the local
				// list's order, so a service list that matches the just-shuffled local order is
				// not shuffled a second time.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_SHUFFLE_MODE, newMode.name());
				editor.commit();
			}
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat is applied to the service through audioService.setRepeatMode and directly to the
	 * local list, then follows the same steps as setShuffleMode: update the icon, persist the
	 * name, show a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		updateRepeatIcon(newMode);

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_REPEAT_MODE, newMode.name());
				editor.commit();
			}
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and only switches to iconColor; SEQUENTIAL and any other
	 * mode restore the shuffle drawable in accentColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator == null) {
			return;
		}
		switch (mode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;				
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; OFF and ALL_TRACKS use the plain repeat drawable
	 * and differ only by color, accentColor for off and iconColor for all.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator == null) {
			return;
		}
		switch (mode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;				
		}
	}

	/**
	 * Items that set handled return true here; the two shuffle items and repeat items chosen
	 * without a playlist fall through to the superclass after any action has run.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String shareText = "";
				// With a track in the service the text is listening_to with the now-playing text,
				// left out when empty or the no_track placeholder, followed by a space and the
				// item's uri if it has a URL; for title "Song" and uri U the result is
				// listening_to("Song"), a space, then U. Otherwise the local list's current item
				// is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					// Add the track link as well
					if (currentItem != null && currentItem.hasUrl()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
						TrackLabels.getLabel(this, currentIndex));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first so the expanded list, shown later by
				// refreshPlaylistView, reopens at the same row.
				saveScrollPosition();
				expandPlaylist();

				// Send analytics click event
				getEventName();
				getString(R.string.Audio604194_activity_title);
				Analytics.logEvent("Audio", "Refresh", "Audio604194");
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null, 
						this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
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
	protected final String getActivityTitle() {
		return getString(R.string.Audio604194_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Reloads the banner into the same container that onCreate filled.
	 */
	@Override
	public final void refreshAds() {
		super.refreshAds();
    	AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles the storage rationale dialog: OK requests the permission using the stored request
	 * code, so onRequestPermissionsResult can tell ringtone, notification and alarm apart; Cancel
	 * or any other button clears the stored request.
	 */
	private final DialogInterface.OnClickListener doSetAsSound =
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(
			DialogInterface dialog,
			int which
		) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					ActivityCompat.requestPermissions(Audio604194.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
			}
		}
	};

	/**
	 * OK opens the system screen where the user grants this package write-settings access; its
	 * result arrives in onActivityResult under ANDROID_M_PERMISSION_REQUEST_WRITE_SETTINGS, and
	 * the stored request waits until then.
	 */
	private final DialogInterface.OnClickListener doWriteSettings =
			new DialogInterface.OnClickListener() {
		@Override
		public void onClick(
			DialogInterface dialog,
			int which
		) {
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:net.mivorio.dev528355.app520497"));
					startActivityForResult(intent, ANDROID_M_PERMISSION_REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
			}
		}
	};

	/**
	 * Shared by both confirmation dialogs, so dismissing either one drops the pending request.
	 */
	private final DialogInterface.OnCancelListener doSetAsSoundOnCancel =
		new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(
			DialogInterface dialog
		) {
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	};

	/**
	 * Stores the request before checking, because the answer may come later through
	 * onRequestPermissionsResult or doSetAsSound. With the storage permission already granted it
	 * acts at once, mapping request codes 1, 2 and 3 to sound types 1, 2 and 4, and clears the
	 * stored request; an unknown code is cleared without acting.
	 */
	private void setAsSoundAfterPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
				
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					doSetAsSound, doSetAsSoundOnCancel
				);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio604194.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
			}
		} else {
			// Permission has already been granted
			switch (pendingRequestCode) {
				case ANDROID_PERMISSION_REQUEST_SET_RINGTONE:
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
					break;
				case ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION:
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
					break;
				case ANDROID_PERMISSION_REQUEST_SET_ALARM:
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	// Asks the user to allow this app to modify system settings
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			doWriteSettings, doSetAsSoundOnCancel
		);
	}

	/**
	 * The request code is the one stored by setAsSoundAfterPermission, and pendingTrackIndex names
	 * the track. An empty grantResults array, as on a cancelled request, does nothing, and the
	 * pending pair is cleared for every request code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		String permissions[],
		int[] grantResults) {
		switch (requestCode) {
			case ANDROID_PERMISSION_REQUEST_SET_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
				}
				break;
				
			case ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
				}
				break;
				case ANDROID_PERMISSION_REQUEST_SET_ALARM:
					// If request is cancelled, the result arrays are empty.
					if (grantResults.length > 0 &&
							grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						// Permission granted
						setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
					}
					break;
			default:
				// Other permissions...
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Before API 23 (M) there is no runtime grant for system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Only PHONE_TYPE_NONE yields false; a missing telephony service counts as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Checks external storage, the item, live streams and, for ringtones, telephony, each failure
	 * showing a toast that names the sound type. The work itself goes to SetRingtoneService with
	 * the item, the playlist folder and the type; its RINGTONE_SET and ERROR broadcasts are the
	 * ones registered in onStart.
	 */
	private void setAsSound(
			final int index, 
			final int ringtoneType) {

		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			final AudioItem item = playlist.isValidIndex(index) 
				? playlist.getItem(index) : null;
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, 
						getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)
						),
						Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
					Toast.makeText(this, 
						R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
					return;
				}

				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra(
					"net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", 
					item);
				intent.putExtra(
					"net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", 
					playlist.folder
				);
				intent.putExtra(
					"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE",
					ringtoneType
				);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Valid types are 1, 2 and 4; any other value throws, so callers must pass one of the
	 * RINGTONE_TYPE constants.
	 */
	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RINGTONE_TYPE_RINGTONE:	
				return getString(R.string.ringtone);
			case RINGTONE_TYPE_NOTIFICATION:	
				return getString(R.string.notification_sound);
			case RINGTONE_TYPE_ALARM:	
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * True for any non-null URL other than lastBadUrl; null counts as not new.
	 */
	private boolean isNewUrl(String html) {
		return html != null && !html.equals(lastBadUrl);
	}

	/**
	 * Returns "audio_event": "Audio" lower-cased gives "audio", then the suffix is appended.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before the refresh menu item exists the request is only recorded in startProgressWhenReady,
	 * which onCreateOptionsMenu replays; once it exists its action view is expanded and the flag
	 * cleared.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also clears a spinner request that was still waiting for the menu.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Runnable to update seekbar as stream plays.
	private final Runnable progressRunnable =
			new Runnable() {
		@Override
		public void run() {
 			if (audioService != null) {
				if (seekBar != null) {	
					int position = audioService.getPosition();

					// -1 means the service has no position; the seek bar is still given -1, which
					// it clamps to 0, and the time shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position); 				
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position); 				
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reschedules itself once per second only while playing, so it ends on its
						// own after pause or stop; updatePlaybackUi posts it again.
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * True only when the service holds a playlist that isSameAs the local one; it says nothing
	 * about whether audio is actually playing.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null &&
				(playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Present details are joined by commas in parentheses: title "Song", artist "A", no album and
	 * year "1999" give "Song (A, 1999)", followed by a space and the uri if the item has a URL. An
	 * untitled item uses its uri alone, and the result is wrapped in listening_to even when empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				// Add track details in parentheses if present
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveArtist || haveAlbum || haveYear) {
					title = title + " (";
					if (haveArtist) {
						title = title + artist;
						if (haveAlbum) {
							title = title + ", " + album;
						}
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveAlbum) {
						title = title + album;
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * The playlist goes through the manager's static slot rather than the intent, so setPlaylist
	 * must run before startService; PLAYLIST_SAVED is among the broadcasts this activity listens
	 * for.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
			"net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.action.SAVE",
			null,
			this,
			Audio604194_PlaylistManager.class
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);
		Audio604194_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Passes the file name and maximum age to the manager. PlaylistManagerReceiver takes the list
	 * from Audio604194_PlaylistManager.getPlaylist() on PLAYLIST_LOADED and falls back to
	 * expandPlaylist on PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent(
			"net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.action.LOAD",
			null,
			this,
			Audio604194_PlaylistManager.class
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis
		);
		startService(intent);
	}

	/**
	 * A playlist built with this screen's id, modes and name, but without track resources, is
	 * placed in the manager first; the resource array ids are then sent for the manager to work
	 * from, with SAVE_AFTER_EXPANDING set. The spinner started here stops on PLAYLIST_EXPANDED or
	 * on an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
			"net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audio604194_PlaylistManager.class
		);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio604194/playlist_101";
	    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.name = getClass().getName();

		final Playlist tempPlaylist = expander.build();
		Audio604194_PlaylistManager.setPlaylist(tempPlaylist);

		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio604194_track_files
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio604194_track_titles
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio604194_track_descriptions
		);

		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio604194_track_types
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME
		);
		intent.putExtra(
			"net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true
		);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved row. If the service is already connected, a pending autoPlayTrack plays when the
	 * service is stopped, or paused on a different list, and is cleared either way so it fires at
	 * most once; autoPlayPending does the same for track 0.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio604194
				)
			);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean equal = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !equal)) {
					playTrack(autoPlayTrack);
				} 
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean equal = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || 
						(audioService.isPaused() && !equal)) {
					playTrack(0);
				} 
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Scrolls to row 0 when no row was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * The stored row is the first completely visible one; -1, returned when no row is fully
	 * visible, is stored as 0. The playlist's player state and current index are written in the
	 * same commit.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int lastVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (lastVisibleItem == -1) {
				lastVisibleItem = 0;
			}
			// Save the list position in the preferences
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", lastVisibleItem);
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
	 * One listener serves both OK and Cancel and tells them apart by the button constant; back
	 * presses and outside taps go to cancelListener instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener
		) {
		final AlertDialog.Builder builder = 
			new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		final Dialog dialog = builder.create();
		dialog.show();
	}

	private int musicControlsColor;

	private int accentColor = -536870913;
	private int iconColor = -536870913;
	private int lastRotation = -1;

	private int autoPlayTrack = -1;
	private boolean autoPlayPending = false;

	private boolean retainingInstance = false;

	/**
	 * Ringtone, notification and alarm use 1, 2 and 3 both as context-menu groups and as
	 * permission request codes; track info and share use groups 6 and 4.
	 */
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int ANDROID_PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int ANDROID_PERMISSION_REQUEST_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int ANDROID_PERMISSION_REQUEST_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE_TRACK = 4;

	/**
	 * Sound types 1, 2 and 4 differ from the request codes; setAsSoundAfterPermission and
	 * onRequestPermissionsResult convert explicitly between them.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Keys in the getAppPreferences file; their values are enum constant names.
	 */
	private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_FILENAME = "Audio604194_playlist.json";

	/**
	 * startProgressWhenReady records a spinner request made before the menu existed,
	 * needRefreshAction decides whether the refresh item stays in the menu, and playlistExpandable
	 * decides whether the list goes through the manager; all three survive recreation through the
	 * saved bundle.
	 */
	private boolean startProgressWhenReady = false;
	private boolean needRefreshAction = false;
	private boolean playlistExpandable = false;
	private MenuItem refreshMenuItem;

	/**
	 * -1 in both means no permission flow is waiting; every end of that flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(
			Context ctx, 
			Intent intent) {
    	}
	}

    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Broadcasts from the audio service are ignored unless the service plays this activity's
     * playlist, so playback of another list never changes these controls. STATE_CHANGED updates
     * buttons, title, seek bar and the blinking time for each playback state, then redraws the
     * rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(
			Context ctx, 
			Intent intent) {

            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                return;
            }
            if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra(
                    "net.mivorio.dev528355.app520497.extra.STATE");
                intent.getIntExtra(
                    "net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                // valueOf throws if STATE is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // The current time blinks only while paused; Preparing, Playing and Stopped
                    // each end the blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Clears the title on stop unless it already shows the no_track
                        // placeholder.
                        if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                        "net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String currentText = intent.getStringExtra(
                    "net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder; while the service is stopped, any
                // other new text is replaced by an empty title unless the current title is the
                // placeholder.
                if (currentText == null || currentText.length() == 0) {
                    currentText = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (currentTitle != null && !currentTitle.equals(getString(R.string.no_track))) {
                        currentText = "";
                    }
                }
                setTrackTitle(currentText);
            } else if ("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                    "net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;
    public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(
			Context ctx, 
			Intent intent) {

            final String action = intent.getAction();
         	if ("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action)) {
       		}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

    /**
     * Modes are read before the new list is adopted, so the incoming list takes the user's current
     * repeat and shuffle settings instead of those stored with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(
			Context ctx, 
			Intent intent) {

            final String action = intent.getAction();

            // playing is false when there is no service or when the service holds a different,
            // non-null list; a service with no list at all counts as playing and is handed the new
            // list.
            boolean playing = true;
			if (audioService == null || audioService.getPlaylist() != null &&
				!audioService.getPlaylist().isSameAs(playlist)) {
				playing = false;
			} 
			Playlist.RepeatMode repeatMode = getRepeatMode();
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			// A loaded list is adopted, synced with the service's position, shown and then saved
			// again; if the service then plays it while paused, the time starts blinking.
			if ("net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist loadedPlaylist = Audio604194_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// Keep the current repeat and shuffle settings
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					// Adjust song title and main play buttons.
					updatePlaybackUi();
					if (audioService != null && isServicePlayingPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved list was loaded, the list is built by expansion instead.
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as for a load, without saving here, since expandPlaylist already
				// asked the manager to save after expanding; the spinner stops even if no list
				// came back.
				Playlist loadedPlaylist = Audio604194_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					// Keep the current repeat and shuffle settings
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updatePlaylistFromService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshProgress();
			} else if ("net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing
			} else if ("net.mivorio.dev528355.app520497.Audio604194.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String status = intent.getStringExtra(
					"net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if STATUS is not a PlaylistStatus name; only ERROR_EXPANDING
					// needs handling here, to stop the spinner.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	private void updatePlaylistFromService(Playlist newPlaylist) {
		// Carry the playing position and state of the service playlist
		// over to the new playlist, then hand it to the service.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// `playlist` has already been set to `newPlaylist` by both callers, so this
				// compares the service's list against the new one. When they are the same object,
				// only the state is copied.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int servicePlaylistTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if both lists are in the same order and
					// its item is the one the service says it is playing. Example: if the service
					// is at index 3 but index 3 no longer holds the current item, the item is
					// searched for in the new list, first by item and then by URI.
					if (servicePlaylistTrack == -1 || !servicePlaylist.matches(newPlaylist) ||
							!AudioItem.areSame(servicePlaylist.getItem(servicePlaylistTrack),
								audioService.getCurrentItem())) {
						// Find the service's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							servicePlaylistTrack = newPlaylist.indexOf(currentItem);
							if (servicePlaylistTrack == -1) {
								servicePlaylistTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							servicePlaylistTrack = -1;
						}
					}
					// An index not found in the new list leaves the new list's current index as it
					// was.
					if (newPlaylist.isValidIndex(servicePlaylistTrack)) {
						newPlaylist.setCurrentIndex(servicePlaylistTrack);
					}
				}
				// Reached when the service's list is equal to the new one or the same list; a
				// service playing an unrelated list returned above and keeps its own list and
				// state.
				newPlaylist.playerState = audioService.getState();
			}
			// A service that had no list at all is also handed the new one here.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

    /**
     * The view is looked up once and cached; onStop does not clear this cache, unlike
     * trackTitleView.
     */
    private void setTotalTimeText(String text) {
    	if (totalTimeView == null) {	
 	    	totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
       	if (totalTimeView != null) {
			totalTimeView.setText(text);	
    	}
    }

	/**
	 * Each connection points the service at the shared index file and this screen's own cache
	 * file, then starts a CacheSyncTask to reconcile cache records with the current list.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			cacheService.setCacheIndexFile("audio_cache.dat");
			cacheService.setActivityCacheFile("Audio604194_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio604194.this;
			cacheSyncTask.execute();
       }

		@Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };

	/**
	 * Takes the service from the binder's reference and refreshes the controls, then settles which
	 * playlist object both sides use: a non-empty service list that isSameAs the local one
	 * replaces the local object so its current track is kept, and an empty or missing service list
	 * is given the local one. Auto-play then runs once, but autoPlayPending here plays track 0
	 * without checking the service state.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
        public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;	
	
			updatePlaybackUi();

			// If service is paused, start blinking.
    		if (audioService != null && isServicePlayingPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
	    		if (blinkTimer != null) {
	    			blinkTimer.start();
	    		}
    		}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Use the service playlist so its current track is kept
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// Use current playlist if the service is just starting
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					boolean equal = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !equal)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
        }

		@Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last reference; only the bound flag is cleared.
            serviceBound = false;
        }
    };

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private void setCurrentTimeText(String text) {
    	if (currentTimeView == null) {	
	    	currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
       	if (currentTimeView != null) {
			currentTimeView.setText(text);	
    	}
	}

	/**
	 * currentTitle is set even when no view is found yet, so it can still be saved and compared
	 * with the no_track placeholder.
	 */
	private void setTrackTitle(String title) {
		currentTitle = title;
    	if (trackTitleView == null) {	
	    	trackTitleView = (TextView)findViewById(R.id.track_title);
    	}
       	if (trackTitleView != null) {
			trackTitleView.setText(title);	
    	}
	}

	/**
	 * Pause shows only when playing and the service plays this list, otherwise play shows, so once
	 * both buttons are found exactly one of them is visible.
	 */
	private void updatePlayButtons(boolean playing) {
		final boolean showPause = playing && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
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
	 * The time view is made visible again after stopping, since the blink may have left it
	 * invisible.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
    		if (currentTimeView != null) {
    			blinkTimer.stop();
	    		currentTimeView.setVisibility(View.VISIBLE);
    		}
    	}
	}

	/**
	 * Sets the local current index first, then takes the item from the adapter; with no adapter,
	 * item or service nothing else happens. The local list is handed to the service before the
	 * PLAY intent, and if the service is not bound yet the same intent is also used to bind, so
	 * onServiceConnected refreshes the controls.
	 */
	private void playTrack(int index) {
    	if (playlist != null) {
    		playlist.setCurrentIndex(index);
    	}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)
			? (AudioItem) adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
			audioService.setAutoPlay(false);

			final Intent playIntent = new Intent(
				audioService.getPlayAction(),
				null, 
				this, audioService.getClass());
			playIntent.putExtra(
				"net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
				index);
			startService(playIntent);
			// Clearing the view makes updatePlaybackUi treat the title as unset and take the
			// service's now-playing text.
			trackTitleView = null;

			if (!serviceBound) {
				bindPending = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Seek bar max is the service's duration, and a position or duration of -1 shows 0:00. The
	 * progress runnable is posted only while playing, and the seek listener moves the service only
	 * for user drags while it plays this list. Without a matching service the controls fall back
	 * to a disabled, stopped state showing no_track.
	 */
	private void updatePlaybackUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
    		if (audioService != null && isServicePlayingPlaylist()) {

      			seekBar.setEnabled(true);
    			if (audioService.hasTrack()) {
    	   			seekBar.setMax(audioService.getDuration());

       				// The service title is applied only when the title view is unset or the title
       				// is missing or the placeholder, so a title set by a broadcast is not
       				// overwritten.
       				if (trackTitleView == null || 
        					currentTitle == null ||  
        					currentTitle.equals(getString(R.string.no_track))) {
				    	setTrackTitle(audioService.getNowPlayingText());
        			}

	    			int seekPosition = audioService.getPosition();
    				if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
		    			setCurrentTimeText(TimeFormatter.format(seekPosition));
		    		} else {
						seekBar.setProgress(0);
		    			setCurrentTimeText("0:00");
		    		}
	    			int streamSize = audioService.getDuration();
				    setTotalTimeText(streamSize != -1
    					? TimeFormatter.format(streamSize) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
    			} else {
 					seekBar.setProgress(0);
    			}
         		seekBar.setOnSeekBarChangeListener(
        	 		new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onProgressChanged (
								SeekBar seekBar,
								int progress,
								boolean fromUser) {
			
							if (!fromUser) return;
			 
							// The user moved the seekbar: jump to the chosen position.
							if (audioService != null) {
							 	if (isServicePlayingPlaylist()) {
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
				updatePlayButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
    			setCurrentTimeText("0:00");
    			setTotalTimeText("0:00");
    			setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
 			}
		}
	}

	/**
	 * Reconciles the cache service's records with the files on disk for every track of the current
	 * list, on a background thread. With a player it also re-queues QUEUED items when
	 * auto-download is on, marks PLAYING or STREAMING items that are no longer current as STOPPED,
	 * and mirrors the current track's playing, streaming or paused state; updated lets
	 * onPostExecute redraw the rows once.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Set by the cache connection before execute; the task reads this activity's fields
		 * directly from its background thread.
		 */
		Audio604194 activity;

		@Override
 		protected Boolean doInBackground(Void...voids) {
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean updated = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (player != null) {
					boolean equal = currentPlaylist.isSameAs(player.getPlaylist());
					// When the service plays another list, current is AudioItem.empty() and equal
					// is false, so the mirroring step at the end of the loop is skipped for every
					// item.
					AudioItem current = equal ? player.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, ilen = currentPlaylist.size(); i < ilen; i++) {
                        if (isCancelled()) break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean sameFile = item.matches(current);
					    if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							// A record flagged downloaded stays cached only if caching is enabled
							// and its file exists; otherwise it is marked not cached, so turning
							// caching off marks every downloaded item as not cached on the next
							// sync.
							if (cacheItem.downloaded) {
                                boolean cacheValid = false;
								if (cacheEnabled &&
                                        activity.cacheService != null) {
					    			if (cacheItem.fileName != null &&
									    		cacheItem.fileName.length() > 0) {
										File file = new File(
									   		activity.cacheService.getCacheFilePath(cacheItem.fileName)
                                        );
										if (file.exists()) {
											// Cached file exists
                                            cacheValid = true;
										}
									}
								}
								if (!cacheValid) {
									// Cached file is missing
									activity.cacheService.setCached(uri, false);
									updated = true;
								}
							} else {
								// Check media state and reset if necessary
								if (cacheItem.state == 
										CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid = false;
									if (cacheEnabled &&
											activity.cacheService != null) {
							    		if (cacheItem.fileName != null &&
			 								cacheItem.fileName.length() > 0) {
											File file = new File(
							   					activity.cacheService.getCacheFilePath(cacheItem.fileName)
                                            );
											if (file.exists()) {
												// Cached file exists
                                                cacheValid = true;
											}
										}
									}	
									if (cacheValid) {
										activity.cacheService.setCached(
											uri, true);
									} else {
										// Cached file is missing
										activity.cacheService.setState(
											uri,
											CacheItem.CacheState.NONE
										);
									}
									updated = true;
								}
							}
							CacheItem.CacheState state =
								cacheItem.state;

							// Synchronize cache service download queue state
							if (autoDownload && 
									state == 
									CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() &&
                                        !item.type.isLiveStream()) {
									activity.cacheService.queueDownload(item.uri);
								}
							} else if (
								(state ==
									CacheItem.CacheState.PLAYING ||
								state ==
									CacheItem.CacheState.STREAMING) &&
									(!equal || !sameFile)) {
								// Track is no longer the one being played
								activity.cacheService.setState(
									uri,
									CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
				    	// Mirror the state of the track the service is playing
					    if (equal && sameFile) {
				    		if (player.isPlaying()) {
				    			if (player.isStreaming()) {
							    	activity.cacheService.setState(
								    	uri,
								    	CacheItem.CacheState.STREAMING);
									updated = true;
				    			} else {
							    	activity.cacheService.setState(
								    	uri,
								    	CacheItem.CacheState.PLAYING);
									updated = true;
				    			}
					    	} else if (player.isPaused()) {
							    activity.cacheService.setState(
									uri,
									CacheItem.CacheState.PAUSED);
								updated = true;
						    }
					    }
                    }
				} else {
                    // Without a player only the file checks run; queue and playback states are
                    // left untouched.
                    for (int i = 0, count = currentPlaylist.size(); i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
				    	if (activity.cacheService.contains(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.downloaded) {
                                boolean cacheValid = false;
								if (cacheEnabled &&
                                        activity.cacheService != null) {
					    			if (cacheItem.fileName != null &&
									    		cacheItem.fileName.length() > 0) {
										File file = new File(
									   		activity.cacheService.getCacheFilePath(cacheItem.fileName)
                                        );
										if (file.exists()) {
											// Cached file exists
                                            cacheValid = true;
										}
									}
								}	
								if (!cacheValid) {
									// Cached file is missing
									activity.cacheService.setCached(uri, false);
									updated = true;
								}
							} else {
								// Check media state and reset if necessary
								if (cacheItem.state == 
										CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid = false;
									if (cacheEnabled &&
											activity.cacheService != null) {
							    		if (cacheItem.fileName != null &&
 			       								cacheItem.fileName.length() > 0) {
											File file = new File(
							   					activity.cacheService.getCacheFilePath(cacheItem.fileName)
                                            );
											if (file.exists()) {
												// Cached file exists
                                                cacheValid = true;
											}
										}
									}
									if (cacheValid) {
										activity.cacheService.setCached(
											uri, true);
									} else {
										// Cached file is missing
										activity.cacheService.setState(
											uri,
											CacheItem.CacheState.NONE);
									}
									updated = true;
					    		}
							}
                        }
					}
				}
			} else if (activity.playlist != null) {
				// Cache service is not connected.
				AudioCacheService service = activity.cacheService;
			}
			return Boolean.valueOf(updated);
		}

		@Override protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// A cancelled task, or one that changed nothing, leaves the list as it is.
			if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
 			}
		}
	}

	/**
	 * Reuses one Toast, so rapid mode changes replace the shown text instead of queueing several
	 * toasts.
	 */
	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
		      	toast.setText(msg);
				toast.show();	
			}
        }
    }

	private Toast toast = null;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;

	private String currentTitle;
	private boolean serviceBound = false;
	private boolean bindPending = false;

	TrackInfoTask infoTask;

	/**
	 * Track-info state shared by onPrepareDialog, the lookup callbacks and the saved bundle.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	AudioItem gettingInfoItem;
	/**
	 * volatile, so a value written from another thread is seen by isNewUrl.
	 */
	volatile String lastBadUrl;

	// Fills the track info fields for a stream from its server statistics
	private void setStreamTrackInfo(AudioItem item, LoadResult data) {
		String info;
		// LoadResult.empty() is compared by reference, so only that shared instance counts as no
		// data.
		if (data != null && data != LoadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// With a non-empty song title the dialog title becomes the item title, two line
			// separators, then the song title; "Radio" and "Song" give "Radio", a blank line,
			// "Song".
			trackInfoTitle = data.getSongTitle().length() > 0 ? item.title + newline + newline + data.getSongTitle() : item.title;
			info = getString(data.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
				+ getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + newline
				+ getString(R.string.metadata_peak_listeners, data.peakListeners) + newline
				+ getString(R.string.metadata_max_listeners, data.maxListeners) + newline
				+ getString(R.string.metadata_bitrate, data.bitrate);
		} else {
			trackInfoTitle = item.title;
			info = "";
		}
		trackInfoShoutcast = info;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Artist, album and year are blanked so their sections are hidden, while the description
		// comes from the item itself.
		trackInfoDescription = item.description;
	}

	/**
	 * The lookup fields are cleared first, so cancelling the progress dialog no longer finds a
	 * task; the dialog swap is posted to the handler so it runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult data) {
		infoTask = null;
		gettingInfoItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						setStreamTrackInfo(item, data);
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewUrl(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Request code for the write-settings screen, kept apart from the 1 to 3 used for storage
	 * permission requests.
	 */
	private static final int ANDROID_M_PERMISSION_REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Managed dialog ids passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	private boolean blinkVisible = false;
	/**
	 * Each tick flips the current-time view between visible and invisible; because blinkVisible
	 * starts false, the first tick hides it, and stopBlinking leaves it visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

	/**
	 * Looked up lazily and kept; onStop does not clear them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
}
