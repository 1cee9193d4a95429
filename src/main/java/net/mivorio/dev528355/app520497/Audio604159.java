/*
 * Shows a playlist of audio tracks, drives playback through a bound AudioService, and keeps each
 * track's download and playback status in step through a bound AudioCacheService. onCreate builds
 * the playlist from string-array resources or obtains it from Audio604159_PlaylistManager. onStart
 * binds both services and registers three local broadcast receivers, and onStop saves the
 * playlist, unbinds the services and unregisters the receivers. Clicks and context-menu picks
 * become intents started on the services, and the services' broadcasts come back through the inner
 * receivers, which update the seek bar, time labels, title and list adapter. Track info is fetched
 * by background tasks behind managed dialogs 3 (progress) and 2 (result). Setting a ringtone
 * passes through write-settings and storage-permission steps, with pendingType and pendingTrack
 * carried between them.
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

@SuppressWarnings({"unchecked", "deprecation"})
public class Audio604159 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	// Ad gate
    private static MivorioActivity.AdPolicy adGate = new MivorioActivity.AdPolicy();

	// Local Broadcast Receivers
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// Obtained in onCreate. onStart registers each receiver only while its field is null, and
	// onStop unregisters it and nulls the field, so every start/stop cycle registers each receiver
	// once.
	private LocalBroadcastManager localBroadcastManager;

	// Cache Sync Task
	private CacheSyncTask cacheSyncTask;

	// Track info dialog views and properties
	private View trackInfoView;
	// Scroll offset of the info dialog's scroll view. It is read from the view in
	// onSaveInstanceState while the dialog shows, restored in onCreate, applied by a posted
	// scrollTo in onPrepareDialog, and reset to 0 for each newly shown item.
	int trackInfoScrollY;
	// Filled by fillTrackInfo and read by onPrepareDialog for dialog 2. A null or empty field
	// hides that section's heading, divider line and text. All six are written to the bundle and
	// restored in onCreate.
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	// The item whose info is being fetched while progress dialog 3 shows. It is set by context
	// group 6 and cleared when the lookup finishes, is cancelled, or the asset cannot be opened. A
	// non-null value saved in the bundle makes onCreate treat track info as being restored.
	AudioItem pendingItem;
	// Running lookup task. The progress dialog's cancel listener and onDestroy cancel it, with
	// interruption allowed.
	TrackInfoTask trackInfoTask;

	// Stream uri compared by isNewHtml. When a live stream's uri equals it, no stream lookup runs
	// and the dialog shows an empty result. It is saved and restored under the key "LastBad7Html",
	// which must match in both places.
	volatile String lastBadHtml;

	// True when Playlist.isExpandable reports that the track resource arrays need expanding. The
	// playlist then goes through the manager service's load, expand and save actions instead of
	// being built in place, and onRestart and onStop act only in this case.
	private boolean playlistExpandable;
	// Checked after the service binds and in refreshList when autoPlayTrack is negative; if set,
	// track 0 is played. It is cleared once acted on.
	private boolean autoPlayPending;

	// Control variables
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	// Refresh action item, held only while the menu keeps it. startRefreshAnimation expands its
	// action view, and null means the request must wait for onCreateOptionsMenu.
	private MenuItem refreshItem;
	// Records a refresh-animation request made before the menu existed. onCreateOptionsMenu
	// replays it, and it is saved across recreation.
	private boolean startProgressWhenReady;
	// Decides whether onCreateOptionsMenu keeps or removes the refresh item; set when the playlist
	// is expandable.
	private boolean needRefresh;

	// True while dialog 2 is meant to be up; its OK button and cancel clear it. onPrepareDialog
	// fills views only while it is set, and onSaveInstanceState reads the scroll only then.
	boolean showingTrackInfo;

	// Playlist management
	private Playlist playlist;
	private PendingTask adLoader;

	// Music Controls
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
	// Last text given to setTrackTitle, kept even when the view is missing. updateControls and the
	// receivers compare it with the no_track string to decide whether to overwrite the title, and
	// it survives recreation through the bundle.
	private String statusText;

	// Playlist management
    int currentTrack = -1;
	// Ringtone request carried across the write-settings screen and the permission dialog: type
	// code 1 ringtone, 2 notification, 3 alarm, plus the playlist index. -1 means nothing is
	// pending, and every refusal, cancel or result resets both.
	private int pendingType = -1;
	private int pendingTrack = -1;

	// Overwritten from PodcastPreferences in every onStart.
	private PlayerType playerType = PlayerType.STREAM;
	// A single Toast is reused by showToast, so a new mode message changes the text of the same
	// toast rather than creating another.
	private Toast toast = null;
	private int backgroundColor;
	// Defaults used until applyThemeColors resolves the theme colours. Active colours tint the
	// transport buttons and labels; inactive colours tint indicators for modes that are off.
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	// ServiceBound
	private boolean serviceBound = false;
	// Set just before bindService so a second onStart does not bind again while the first
	// connection is outstanding. onStop unbinds whenever this or serviceBound is set.
	private boolean bindPending = false;

	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareAction = true;

	// Audio Service variables
    private AudioService audioService;
	// Set to true right after bindService in onStart as well as on connection, so it also means
	// that a bind was requested. onStop unbinds whenever it is true.
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	// Phase of the pause blink. Each timer tick applies the current value to the time label and
	// then flips it.
	private boolean blinkVisible = false;
	// Created with the activity, so posted runnables run on the thread that owns the activity.
	// Task callbacks use it to reach the dialogs.
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	// Index from the launching intent's "AutoPlayTrack" extra, -1 if absent. Whichever of
	// onServiceConnected or refreshList first sees both a playlist and the service plays it once
	// and resets it to -1.
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection =
			new ServiceConnection() {
		            @Override
		            public final void onServiceConnected(ComponentName className, IBinder service) {
                        // audioService may still be null after this cast chain; later code checks
                        // it, but serviceBound is set regardless.
                        audioService = (AudioService) ((ServiceBinder) service).service.get();
			            serviceBound = true;
                        // Runs before the playlist reconciliation below, so the controls are first
                        // drawn against the activity's own playlist.
                        updateControls();

                        // A paused service playing this playlist blinks the time label, as the Paused
                        // broadcast does; updateControls leaves it steady.
                        if (audioService != null && isPlayingCurrent()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }

                        // Reconciliation: a service with no tracks is given this playlist with
                        // autoplay off. A service holding the same playlist has its instance
                        // adopted, so activity, adapter and service share one current index and
                        // state. A service holding a different non-empty playlist is left
                        // untouched.
                        if (playlist != null && audioService != null) {
                            Playlist servicePlaylist = audioService.getPlaylist();
                            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                                audioService.setPlaylist(playlist);
					            audioService.retryCount = 0;
                                audioService.setAutoPlay(false);
                            } else {
                                if (playlist.isSameAs(servicePlaylist)) {
                                    // After this assignment, playlist and the service's list are
                                    // one object, so index changes made through either side are
                                    // seen by both.
                                    playlist = servicePlaylist;
							        audioService.retryCount = 0;
							        audioService.setAutoPlay(false);
                                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.setPlaylist(servicePlaylist);
                                    }
                                }
                            }

					        // The track is played only if the service is stopped, or paused on
					        // another playlist (&& binds tighter than ||). Example: paused on this
					        // same playlist gives false || (true && false) = false, so the pause
					        // is kept and only the request is cleared.
					        if (autoPlayTrack >= 0) {
						        boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
						        if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
							        playTrack(autoPlayTrack);
						        }
						        autoPlayTrack = -1;
						        autoPlayPending = false;
					        }  else if (autoPlayPending) {
						        playTrack(0);
						        autoPlayPending = false;
					        }
                        }

						// Refreshes the shuffle and repeat icons now that the service is available
						// as a source for the modes.
						updateModeIndicators();
		            }

		            @Override
		            public final void onServiceDisconnected(ComponentName name) {
			            // Only the flag is cleared; the audioService reference is kept until
			            // onDestroy sets it to null.
			            serviceBound = false;
		            }
		        };

	private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    // The cache service is reached through the same ServiceBinder wrapper as the
                    // audio service.
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
                    cacheBound = true;
					// Points the cache service at the shared file name, then passes the
					// per-activity file name to mergeAndDelete before the sync task reads cache
					// state.
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.mergeAndDelete("Audio604159_cache.dat");
					// A new CacheSyncTask runs on each connection. It reads this activity's fields
					// directly, so it is given the activity before execute, and onStop cancels it.
					cacheSyncTask = new CacheSyncTask();
					cacheSyncTask.activity = Audio604159.this;
					cacheSyncTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Cleared so the next onStart binds again after an unexpected disconnect.
                    cacheBound = false;
                    adLoader = null;
                }
            };

	// Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Does nothing until the time label has been looked up, so blinking needs
                    // setCurrentTime or updateControls to have run first.
                    if (currentTimeView != null) {
	                    if (blinkVisible) {
		                    currentTimeView.setVisibility(View.VISIBLE);
	                    } else {
		                    currentTimeView.setVisibility(View.INVISIBLE);
					    }
		                blinkVisible = !blinkVisible;
                    }
                }
            });

	// Polls the service position once a second. It reschedules itself only while the service
	// reports playing, so a pause or stop ends the loop until updateControls posts it again.
	private Runnable progressUpdater =
			new Runnable() {
	            @Override
	            public final void run() {
		            if (audioService != null && seekBar != null) {
                        int position = audioService.getPosition();

                        // -1 means the service has no position. The bar is given -1 (SeekBar
                        // clamps progress to its range) and the label shows 0:00.
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTime(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTime("0:00");
                        }

			            if (audioService.isPlaying()) {
				            // Posted on the seek bar. If onStop has since nulled the field, the
				            // next run skips everything and the loop ends.
				            seekBar.postDelayed(progressUpdater, 1000L);
			            }
		            }
	            }
            };

	// Expands the refresh item's action view as a progress indicator. Before the menu exists, the
	// request is only recorded in startProgressWhenReady and replayed from onCreateOptionsMenu.
	private void startRefreshAnimation() {
		boolean startWhenReady;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	// Also clears the deferred request, so a menu created later does not start an animation that
	// was already stopped.
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected final void applyColors(int backgroundColor, int textColor) {
		// -1 keeps the previous background. The text colour is always passed on, and
		// applyThemeColors in turn treats -1 as "read it from the toolbar theme".
		if (backgroundColor != -1) {
			this.backgroundColor = backgroundColor;
			LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(this.backgroundColor);
			}
		}
		applyThemeColors(textColor);
	}

	// Context menu groups: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The item id carries the playlist index and the group id the action, so
		// onContextItemSelected reads both back. An invalid index adds nothing, and the track-info
		// entry needs a non-null item.
		if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
				         R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices that hasCellular accepts; applyRingtone
			// repeats the check for the same type.
			if (showRingtoneMenu && hasCellular()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final String[] getActivityClasses() {
		// Names of the activity classes the base activity can navigate to, taken from a string
		// array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityType() {
		return "Audio";
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored, so they never reach playTrack or setCurrentIndex.
		if (position < 0) {
			return;
		}
		playTrack(position);
		String event = Audio604159.getEventName();
		String activityTitle = getString(R.string.Audio604159_activity_title);
		Analytics.logEvent("Audio", "Play", "Audio604159");
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audio604159_activity_title);
	}

	@Override
	protected final boolean shouldShowAds() {
		// The ad decision is left to the shared AdPolicy, asked with the key "none".
		return adGate.isAllowed(this, "none");
	}

	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void refreshAds() {
		super.refreshAds();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
	        // Request code 50 comes from requestWriteSettings. The grant is read from
	        // canWriteSettings, not from resultCode. If granted and a request is pending, the
	        // chain moves on to the storage-permission step; otherwise the pending request is
	        // dropped.
	        if (canWriteSettings()) {
		        if (pendingType != -1 && pendingTrack != -1) {
			        requestStoragePermission(pendingType, pendingTrack);
		        }
	        } else {
		        pendingType = -1;
		        pendingTrack = -1;
	        }

        }
		super.onActivityResult(requestCode, resultCode, intent);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int viewId = v.getId();
			// Play hands the activity's playlist to the service before starting it, so the service
			// plays this list from its current index (0 if there is none) even when it was holding
			// another list.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
			        Intent intent = new Intent(audioService.getPlayAction(), null,
			                                   this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			        startService(intent);
					String event = Audio604159.getEventName();
					String activityTitle = getString(R.string.Audio604159_activity_title);
					Analytics.logEvent("Audio", "Play", "Audio604159");
				}
            } else if (viewId == R.id.pause) {
		        if (audioService != null) {
			        Intent intent = new Intent(audioService.getPauseAction(), null,
			                                   this, audioService.getClass());
			        startService(intent);
		        }
	        } else if (viewId == R.id.stop) {
		        if (audioService != null) {
			        Intent intent = new Intent(audioService.getStopAction(), null,
			                                   this, audioService.getClass());
			        startService(intent);
		        }
			} else if (viewId == R.id.prev) {
			    // If the service holds this playlist, the service moves to the previous track.
			    // Otherwise only the local selection moves and the rows are redrawn; nothing
			    // starts playing.
			    if (isPlayingCurrent()) {
				    Intent intent = new Intent(audioService.getPrevAction(), null,
				                               this, audioService.getClass());
				    startService(intent);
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
            } else if (viewId == R.id.next) {
			    if (isPlayingCurrent()) {
				    Intent intent = new Intent(audioService.getNextAction(), null,
				                               this, audioService.getClass());
				    startService(intent);
			    } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
		        // Two-state toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
		        Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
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
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast at
                // each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                    default:
                        break;
                }
            }
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the playlist index stored by onCreateItemContextMenu. -1 marks items from
		// other menus, which go to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 1:
				if (showRingtoneMenu) {
			        // Ringtone groups 1 to 3 share one chain: write-settings access first, then
			        // storage permission, then applyRingtone. Each step keeps the group number as
			        // its type code.
			        if (canWriteSettings()) {
						requestStoragePermission(1, position);
			        } else {
				        requestWriteSettings(1, position);
			        }
				}
				break;
			case 2:
				if (showNotificationMenu) {
			        if (canWriteSettings()) {
						requestStoragePermission(2, position);
			        } else {
				        requestWriteSettings(2, position);
			        }
				}
				break;
			case 3:
				if (showAlarmMenu) {
			        if (canWriteSettings()) {
						requestStoragePermission(3, position);
			        } else {
				        requestWriteSettings(3, position);
			        }
				}
				break;
			case 4:
				if (showShareMenu) {
				    Intent intent = null;
				    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
				        if (audioItem != null) {
                            String nowPlaying = buildNowPlaying(audioItem);
                            // If no text is built for the item, the share falls back to the
                            // listening_to text with the track label.
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(
                                        R.string.listening_to, TrackLabels.getLabel(this, currentTrack)
                                );
                            }
					        intent = new Intent(Intent.ACTION_SEND);
					        intent.setType("text/plain");
					        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				        } else {
					        Toast.makeText(
							        this, R.string.error_could_not_get_selected_item,
							        Toast.LENGTH_LONG
					        ).show();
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
				// Track info
				if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// showDialog(3) triggers onPrepareDialog case 3, which starts the lookup
						// for pendingItem. Its completion replaces dialog 3 with dialog 2.
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download, then play when the download is ready
                if (playlist != null) {
                    // Download-then-play applies only to cacheable items that are not live
                    // streams; other items are silently ignored.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent gets its own request code. With flags 0, a matching
                        // earlier PendingIntent would be returned with its old extras, so reusing
                        // a code could replay the wrong track.
                        int requestId1 = RequestCodes.next();
	                    Playlist pl = playlist;
	                    String foregroundTitle = audioItem.title;

			            // The play request carries the index, playlist id, manager prefix, title,
			            // and a nested pending LOAD intent for the saved playlist file, giving the
			            // service what it needs to load this playlist when the download fires the
			            // request.
			            Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null,
							                           this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
                        playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
				            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID",
				                                pl.id);
                        }
			            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX",
			                                Audio604159_PlaylistManager.getPrefix());
                        if (foregroundTitle != null && !foregroundTitle.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE",
			                                    foregroundTitle);
                        }
			            Intent reqIntent = Audio604159_PlaylistManager.getLoadIntent(this,
			                                                                         "Audio604159_playlist.json");
			            playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT",
			                                PendingIntent.getService(this, RequestCodes.next(), reqIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(
					            this, requestId1, playIntent, 0);
                        if (autoPlayIntent != null) {
	                        // A bound cache service takes the download call directly. Otherwise an
	                        // explicit DOWNLOAD intent with the same uri, autoplay flag and
	                        // pending intent is started, so the request works before binding
	                        // completes.
	                        if (audioCacheService != null) {
		                        audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
	                        } else {
			                    Intent intent = new Intent(
					                    "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
					                    null, getApplicationContext(),
					                    AudioCacheService.class
			                    );
		                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT",
		                                        autoPlayIntent);
			                    startService(intent);
	                        }
	                        String event = Audio604159.getEventName();
	                        String activityTitle = getString(R.string.Audio604159_activity_title);
	                        Analytics.logEvent("Audio", "Play", "Audio604159");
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
			case 12:
				// Download
                if (playlist != null) {
                    // Same cacheable, non-live rule as download-and-play, but no play request is
                    // attached (AUTOPLAY is false).
                    AudioItem audioItem = playlist.getItem(position);
			        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
			        }
                }
				break;
			case 13:
				// Cancel download
                if (playlist != null && audioCacheService != null) {
	                // Cancelling needs the bound cache service; there is no intent fallback, so it
	                // does nothing before the connection arrives.
	                AudioItem audioItem = playlist.getItem(position);
			        if (audioItem != null) {
				        audioCacheService.cancelDownload(audioItem.uri);
			        }
                }
				break;
			case 14:
			case 15: {
				playTrack(position);
				String event = Audio604159.getEventName();
				String activityTitle = getString(R.string.Audio604159_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604159");
				break;
			}
			// Pause and stop (group 17) act only when the service holds this playlist and the row
			// is its current track. Retries and autoplay are cleared first, so the service does
			// not restart the track on its own.
			case 16:
                if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
	                audioService.retryCount = 0;
	                audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
				break;
			case 17:
                if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
	                audioService.retryCount = 0;
	                audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                                               this, audioService.getClass());
                    startService(intent);
                }
				break;
			case 18:
				// Rewind the track to the start
				if (audioService != null && playlist != null) {
					// Rewind: for the track the service is on, playback seeks to 0 and the stored
					// cache position is zeroed. For any other track only the stored position is
					// zeroed, so it starts from the beginning next time. Rows are redrawn only if
					// something changed.
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setPlaybackPosition(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
                break;
			case 19:
				// Delete download
				if (playlist != null) {
                    // Like download, deletion goes through the bound service when available and
                    // otherwise through an explicit DELETE intent.
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "net.mivorio.dev528355.app520497.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class
                            );
	                        intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Any handled group, including one whose guard skipped the action, reports the item as
		// consumed.
		return true;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps: inflate the controls stub, wire the buttons, set up the list, restore bundle
		// state, read the auto-play extra, then choose where the playlist comes from. Bundle state
		// must be restored before the playlist branch, because it reads showingTrackInfo and
		// restoringTrackInfo.
		super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setActivityTitle(R.string.Audio604159_activity_title);

        // The stub and the inflated controls use the same id, music_controls, which applyColors
        // later looks up as a LinearLayout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its layout instead of taking a new one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
        }

		// The buttons are cached in fields, but updatePlayPauseButtons looks them up again
		// whenever the field is null.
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
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
        
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo;
		// restoringTrackInfo is true when the bundle shows the dialog was up or a lookup was in
		// progress. It makes loadPlaylist accept any playlist age (0) instead of one day.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// Keys here must match those written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
			// Restores the deferred refresh animation and menu flags so onCreateOptionsMenu
			// rebuilds the same action bar.
			startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady"
			);
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which refreshList and onServiceConnected treat as "no
			// track requested".
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Without a saved playlist: if expandable, ask the manager to load a stored copy, with
		// expansion following a PLAYLIST_NOT_LOADED broadcast; otherwise build the playlist
		// directly from the four parallel resource arrays and show it at once.
		if (!Audio604159_PlaylistManager.hasSavedPlaylist(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio604159_track_types,
					R.array.Audio604159_track_files
			);
			if (playlistExpandable) {
				needRefresh = true;
				// 86400000 ms = 24 × 60 × 60 × 1000, one day, passed as the maximum-age extra. 0
				// is passed when a track-info dialog is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Same id literal as in expandPlaylist; keep the two equal so both paths build the
				// playlist under one id.
				builder.id = "Audio604159/playlist_68";
				Playlist.PlaylistExpander expander = builder.fromResources(
						this,
						R.array.Audio604159_track_files,
						R.array.Audio604159_track_titles,
						R.array.Audio604159_track_descriptions,
						R.array.Audio604159_track_types
				);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.name = getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		} else {
			// The expandable flags are recomputed only on a fresh start; after recreation the
			// bundle has already restored them.
			if (savedInstanceState == null) {
				needRefresh = playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio604159_track_types,
						R.array.Audio604159_track_files
				);
			}
			// Taken from the manager's shared holder; the list is drawn only if the holder has
			// one.
			playlist = Audio604159_PlaylistManager.getPlaylist();
			if (playlist != null) {
				refreshList();
			}
			// The manager is still expanding, so the refresh indicator is shown now (or deferred
			// until the menu exists).
			if (Audio604159_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColors read the text colour from the toolbar theme.
		applyThemeColors(-1);
	}

	// Dialog 2 shows the track info, dialog 3 the progress while it is being fetched
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in a field because onPrepareDialog and onSaveInstanceState find the labels
				// and scroll view through it. A managed dialog is built once per id until
				// removeDialog.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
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

			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes dialog 3, so the
				// next showDialog(3) builds a fresh one. A late result therefore finds no pending
				// item.
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
									removeDialog(3);
								}
							}
						}
				);
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share action is pinned to the bar when enabled. The refresh item stays only when
		// needRefresh, and a deferred animation is replayed once refreshItem exists.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// When needRefresh is false, refreshItem is nulled, so later animation requests are only
		// recorded.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public void onDestroy() {
		// Cancels an outstanding lookup and stops the blink timer so neither calls into the
		// destroyed activity.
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

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle entries leave result false, so super.onOptionsItemSelected also runs for
		// them. The repeat entries set it only when a playlist exists.
		boolean result = false;
		switch (item.getItemId()) {
		    case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG
                ).show();
                result = true;
			    break;
		    case R.id.refresh:
			    // Saves the list position before expanding, because the PLAYLIST_EXPANDED handler
			    // redraws the list through refreshList, which restores the saved position.
			    saveScroll();
			    expandPlaylist();
			    String event = Audio604159.getEventName();
			    String activityTitle = getString(R.string.Audio604159_activity_title);
			    Analytics.logEvent("Audio", "Refresh", "Audio604159");
			    result = true;
			    break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    result = true;
                }
				break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    result = true;
                }
				break;
			case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    result = true;
                }
				break;
            case R.id.share:
	            // Share text: the service's track title, unless empty or the no_track placeholder,
	            // then the uri of a cacheable current item. Without a service track, the
	            // playlist's current item is formatted by buildNowPlaying. An empty result falls
	            // back to the track label.
	            String shareText = "";
	            if (audioService != null && audioService.hasTrack()) {
	                String trackTitle = audioService.getTrackTitle();
		            if (trackTitle != null && trackTitle.length() > 0
		                && !trackTitle.equals(getString(R.string.no_track))) {
			            shareText = getString(R.string.listening_to, trackTitle);
	                }
	                AudioItem currentItem = audioService.getCurrentItem();
		            if (currentItem != null && currentItem.isCacheable()) {
			            if (shareText.length() > 0) {
				            shareText += " ";
			            }
			            shareText += currentItem.uri;
	                }
	            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlaying(playlist.getCurrentItem());
	            }
	            if (shareText.length() == 0) {
	                shareText = getString(
	                        R.string.listening_to,
	                        TrackLabels.getLabel(this, currentTrack)
	                );
	            }
	            Intent shareIntent = new Intent(Intent.ACTION_SEND);
	            shareIntent.setType("text/plain");
	            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
	            startActivity(shareIntent);
	            result = true;
	            break;
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
				break;
			case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
				break;
		    case R.id.stop:
                if (audioService != null) {
	                Intent intent = new Intent(audioService.getStopAction(), null,
	                                           this, audioService.getClass());
                    startService(intent);
                }
			    result = true;
			    break;
			default:
				break;
        }
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		// Saves the scroll position and current track every time the screen leaves the foreground.
		super.onPause();
		saveScroll();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section (artist, album, year, shoutcast, description) is shown with its
				// heading and divider only when its text is non-empty, and otherwise collapsed
				// with GONE. The title is always shown, with a fallback string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(
								trackInfoTitle != null && trackInfoTitle.length() > 0
										? trackInfoTitle
										: getString(R.string.track_has_no_title)
						);
					}
					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View shoutcastHeading =
							trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					final View descriptionHeading =
							trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout has measured
								// the text; before that, scrollTo would have nothing to scroll.
								scrollView.post(
										new Runnable() {
											@Override
											public final void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										}
								);
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Picks the lookup by kind: a live stream uses StreamInfoTask unless its uri
				// equals lastBadHtml, in which case an empty result is shown at once. An asset
				// uses AssetInfoTask on an opened descriptor. Anything else uses RemoteInfoTask.
				AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null) {
					if (pendingItem.type.isLiveStream()) {
						if (isNewHtml(pendingItem.uri)) {
							this.pendingItem = pendingItem;
							TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfoLoaded(LoadResult result) {
									showTrackInfo(pendingItem, result);
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] {pendingItem.uri});
						} else {
							showTrackInfo(pendingItem, LoadResult.empty());
						}
					} else {
						this.pendingItem = pendingItem;
						TrackInfoListener listener =
							new Audio604159_TrackInfoLoadedListener(this, pendingItem);
						if (pendingItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;
							try {
								String loc = pendingItem.uri;
								// Assets live under the playlist folder when one is set. Example:
								// folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									loc = folder + "/" + loc;
								}
								assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(loc)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								this.pendingItem = null;
								// If the asset cannot be opened, the pending lookup is dropped and
								// dialog 3 is removed in a posted runnable, which runs after this
								// prepare call and the show in progress return.
								if (handler != null) {
									handler.post(
                                            new Runnable() {
												@Override
												public final void run() {
													removeDialog(3);
												}
											}
									);
								}
							}
						} else {
							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] {pendingItem.uri});
						}
					}
				} else {
					// With no pending item there is nothing to look up, so the progress dialog is
					// removed in the same posted way.
					if (handler != null) {
						handler.post(
                                new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
									}
								}
						);
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the radio entry in each submenu that matches the current mode, so the menu agrees
		// with the indicator icons.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleItem = subMenu.findItem(
						getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on
                );
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem menuItem1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode not matched below checks repeat_mode_off.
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
                menuItem1 = subMenu.findItem(id);
                if (menuItem1 != null) {
                    menuItem1.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
        // Request codes are the ringtone type codes 1 to 3 passed by requestStoragePermission.
        // They map to RingtoneManager types, and applyRingtone reads pendingTrack before the reset
        // below.
        switch (requestCode) {
	        case 1:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        applyRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
		        }
		        break;
	        case 2:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        applyRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
	        case 3:
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			        applyRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
		        }
		        break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
		}
	    // Cleared for every request code, including ones handled by the base class.
	    pendingType = -1;
		pendingTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
		// expansion, and a SAVED one a load accepting a copy up to one day old.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio604159_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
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
		// Marks that the instance is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// pendingItem is written only when a lookup is in progress; onCreate uses its presence to
		// treat track info as restoring.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and written only while the dialog shows. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View views = trackInfoView.findViewById(R.id.scrollview);
            if (views != null) {
					trackInfoScrollY = views.getScrollY();
					savedInstanceState.putInt(
							"TrackInfoScrollY",
							trackInfoScrollY
                    );
                }
            }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady",
				startProgressWhenReady
		);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Binds the audio service with a START intent and player type 0, binds the cache service,
		// and registers the receivers. updateControls then draws the idle state until
		// onServiceConnected refreshes it.
		playerType = PodcastPreferences.getPlayerType(this);

		// Skipped when already bound or a bind is still outstanding, so one connection object is
		// never bound twice.
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null,
                                       this, AudioService.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound is set immediately after binding so that onStop unbinds even if the
		// connection never arrived.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
			cacheBound = true;
		}
		// The audio receiver listens for state, now-playing text, position, track-change and error
		// broadcasts from the audio service.
		if (audioReceiver == null) {
			IntentFilter audioIntentFilter =
					new IntentFilter("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("net.mivorio.dev528355.app520497.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneIntentFilter =
					new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter playlistIntentFilter =
					new IntentFilter("net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}
		// With no service yet, this resets the seek bar, times and title to the idle state.
		updateControls();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist not yet saved by the manager is saved before the services are
		// released.
		if (playlistExpandable && !Audio604159_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}
		// The sync task reads this activity's service fields, so it is cancelled before unbinding.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Unbinds even when only a bind was requested, which also drops the outstanding
		// connection.
		if (bindPending || serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title and seek bar views are dropped; setTrackTitle and updateControls look
		// them up again. The pending progress runnable sees the null seek bar and stops.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() { }

    // True whenever the service holds a playlist that isSameAs this one, whatever its playback
    // state, so it gates service commands and broadcast handling rather than reporting playback.
    private boolean isPlayingCurrent() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                return true;
            }
        }
        return false;
    }

	private void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so the text is still saved and
		// restored.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void startBlink() {
		// Needs the time label to have been looked up. The label is forced visible so the blink
		// always starts from a visible phase.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (currentTimeView != null) {
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress() {
		// Used for the Stopped state: the bar and time label go to zero while the total time is
		// left as it was.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when playing and the service holds this playlist; otherwise Play shows.
		// Exactly one of the two buttons is visible.
		boolean showPause = playing && isPlayingCurrent();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop clears it. Without a service
		// playing this playlist, the controls reset to zero and the title shows no_track with the
		// time steady. Otherwise the bar's maximum is the track duration. The title is replaced
		// only while it still shows no_track or was never set.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
        // Without a seek bar in the layout, nothing here changes.
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrent()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
				updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
	            setTrackTitle(getString(R.string.no_track));
	            stopBlink();
	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null) {
		            adapter.notifyDataSetChanged();
	            }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null trackTitleView (playTrack and onStop clear it) also lets the service
                    // title through, so a new track's name replaces the old one.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // The position variable is reused for the duration, where -1 again means
                    // unknown and shows 0:00.
                    seekPosition = audioService.getDuration();
                    if (seekPosition != -1) {
                        setTotalTime(TimeFormatter.format(seekPosition));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
	            // The listener is installed again on every call. A user drag seeks the service
	            // only while it holds this playlist, but the time label follows the thumb in
	            // either case.
	            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		            @Override
		            public final void onProgressChanged(SeekBar seekBar, int progress,
		                                          boolean fromUser) {
			            if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
					            audioService.seekTo(progress);
                            }
				            setCurrentTime(TimeFormatter.format(progress));
			            }
		            }

		            @Override
		            public final void onStartTrackingTouch(SeekBar seekBar) {
		            }

		            @Override
		            public final void onStopTrackingTouch(SeekBar seekBar) {

		            }
	            });

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void applyThemeColors(int color) {
		// -1 reads the toolbar theme's text colour. If the theme attribute does not resolve,
		// activeColor keeps its previous value.
		if (color == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
				activeColor = color;
			}
		} else {
			activeColor = color;
		}
		// inactiveColor is derived from activeColor through ThemeUtils, or equals it when no
		// toolbar theme resolves. The mode indicators start with it, and updateShuffleIcon and
		// updateRepeatIcon later recolour them per mode.
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Sets the mode on the activity's playlist and on the service's playlist, and shuffles
		// each list when turning shuffle on.
		if (playlist != null) {
		    playlist.shuffleMode = shuffleMode;
		    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		        playlist.shuffle();
            }
        }
		Playlist srvPlaylist = null;
		if (audioService != null) {
			srvPlaylist = audioService.getPlaylist();
		}
		if (srvPlaylist != null) {
		    srvPlaylist.shuffleMode = shuffleMode;
		    if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
		        // When the service's playlist isEqualTo the local one, it is not shuffled a second
		        // time; a different list is shuffled on its own.
		        if (playlist == null || !srvPlaylist.isEqualTo(playlist)) {
		            srvPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name()
                );
                // commit writes synchronously, so getShuffleMode reads the new value right away.
                editor.commit();
            }
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int newColor;
            // SEQUENTIAL gets the plain shuffle icon in the inactive colour, SHUFFLE keeps the
            // current icon in the active colour, and any other mode falls to the default branch.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    newColor = inactiveColor;
                    break;
                case SHUFFLE:
                    newColor = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Repeat goes to the service as well as to the local playlist, so both follow the same
		// rule without waiting for a playlist sync.
		if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
		if (playlist != null) {
		    playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        repeatMode.name()
                );
                editor.commit();
            }
        }
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int newColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    newColor = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    newColor = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
	                repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    newColor = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getEventName() {
		// Always "audio_event", the lowercased type name plus a suffix.
		return "Audio".toLowerCase() + "_event";
	}

	private SharedPreferences getPrefs() {
		// Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from the
		// activity-private preferences used for scroll position.
		return getSharedPreferences("net.mivorio.dev528355.app520497.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. The playlist, then the service, then OFF are reached only
		// when loadRepeatMode returns null, which happens only when getPrefs returns null.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		// The default is OFF's name when nothing is stored. Enum.valueOf throws
		// IllegalArgumentException for a stored name that is not a constant, so the saved strings
		// must match the enum exactly.
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name())
			);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

    private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()
                            )
			);
		}
		return shuffleMode;
	}

	private void restoreScroll() {
		// getPreferences(0) is this activity's private file, where saveScroll wrote the list
		// index; 0 is the default when nothing is saved.
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScroll() {
		if (layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
			// which is stored as 0.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps its layout manager and position.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio604159));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		// Same auto-play rule as onServiceConnected: play only if the service is stopped, or
		// paused on another list. When neither an explicit track nor a pending request exists, the
		// method returns without touching autoPlayPending.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private void playTrack(int index) {
		// The current index moves even when the service is missing, so the selection follows the
		// tap. Playback starts only if the adapter has an item at that index and the service is
		// set.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes updateControls treat the title as unset and
			// take the new track's title from the service.
			trackTitleView = null;
			// If the connection has dropped, the play intent is also used to bind again, and
			// updateControls waits for onServiceConnected.
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateControls();
		}
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to load the saved JSON playlist. The answer comes as
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
		Intent intent = new Intent(
				"net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.action.LOAD",
				null, this,
				Audio604159_PlaylistManager.class
		);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				"Audio604159_playlist.json");
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
				"net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.action.EXPAND",
				null, getApplicationContext(),
				Audio604159_PlaylistManager.class
		);
		// A fresh playlist with the same id and current modes is placed in the manager's holder
		// before EXPAND is sent. The intent then passes the four resource array ids for it to fill
		// from.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio604159/playlist_68";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.name = getClass().getName();
		Audio604159_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio604159_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio604159_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio604159_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio604159_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				"Audio604159_playlist.json");
		// The manager saves the file after expanding and then broadcasts PLAYLIST_EXPANDED, whose
		// handler stops the refresh indicator started below.
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private String buildNowPlaying(AudioItem item) {
		// Worked example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)",
		// followed by " " and the uri if the item is cacheable. The whole result is wrapped in the
		// listening_to string.
		String nowPlaying = "";
		if (item != null && item.title != null && item.title.length() > 0) {
			nowPlaying = item.title;
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			// The parentheses appear only when at least one of artist, album or year is non-empty,
			// joined by ", " in that order.
			if (hasArtist || hasAlbum || hasYear) {
				nowPlaying += " (";
				if (hasArtist) {
					nowPlaying += artist;
					if (hasAlbum) {
						nowPlaying += ", " + album;
					}
					if (hasYear) {
						nowPlaying += ", " + year;
					}
				} else if (hasAlbum) {
					nowPlaying += album;
					if (hasYear) {
						nowPlaying += ", " + year;
					}
				} else if (hasYear) {
					nowPlaying += year;
				}
				nowPlaying += ")";
			}
			if (item.isCacheable()) {
				if (nowPlaying.length() > 0) {
					nowPlaying += " ";
				}
				nowPlaying += item.uri;
			}
		} else {
            // Without a title, the uri alone is used. With a null item or empty uri, an empty
            // string is passed to listening_to.
            if (item != null) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	private void fillTrackInfo(AudioItem item, LoadResult result) {
		String shoutcastText;
		// The result is compared by reference with LoadResult.empty(). A real result puts its song
		// title after a blank line under the item title and fills a five-line status block: online
		// state, listeners, peak, max and bitrate.
		if (result != null && result != LoadResult.empty()) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + separator + separator + result.getSongTitle()
					: item.title;
			shoutcastText = new StringBuilder()
					.append(getString(result.online != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(separator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(result.currentListeners),
							Integer.valueOf(result.uniqueListeners))).append(separator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(result.peakListeners))).append(separator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(result.maxListeners))).append(separator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(result.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are always emptied, so dialog 2 hides those sections and shows
		// title, shoutcast block and description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/** Forgets the finished track info lookup and the item it was for. */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		pendingItem = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** Drops the built track info dialog so that showDialog builds it for the new item. */
	void discardTrackInfoDialog() {
		removeDialog(2);
	}

	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// Clears the lookup state at once. The dialog switch is posted to the handler because this
		// can be called from a task listener.
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void syncServicePlaylist(Playlist newPlaylist) {
		// Gives the service the freshly loaded playlist while keeping it on the track it is
		// playing. Its current index and playback state are carried into the new list before the
		// service switches to it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's list matches the old local one and is not isSameAs the new
				// one, the index search is skipped. When it is not isSameAs the new one otherwise,
				// the method returns and the service keeps its list.
				if (!servicePlaylist.matches(playlist) || servicePlaylist.isSameAs(newPlaylist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is used unless it is -1, the lists do not match, or
					// the item at that index is not the service's current item. Then the item is
					// searched in the new list by identity and then by uri.
					int serviceIndex = servicePlaylist.getCurrentIndex();
					if (serviceIndex == -1 || !servicePlaylist.matches(newPlaylist) || !AudioItem.areSame(
							servicePlaylist.getItem(serviceIndex),
							audioService.getCurrentItem()
					)) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if (serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOfUri(serviceItem.uri);
							}
						} else {
							serviceIndex = -1;
						}
					}
					// Example: the service is on item X at index 3, and X is at index 5 in the new
					// list, so the new list's current index becomes 5. If X is not found, the
					// index stays unchanged.
					if (newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// Reached when there is no service playlist or the index step finished; retries are
			// reset for the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void savePlaylist() {
		// The playlist goes through the manager's static holder, and the SAVE intent only names
		// the file. The manager replies with PLAYLIST_SAVED, which the receiver ignores.
		Intent intent = new Intent(
				"net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.action.SAVE",
				null, this,
				Audio604159_PlaylistManager.class
		);
		intent.putExtra(
				"net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME",
				"Audio604159_playlist.json"
		);
		Audio604159_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private boolean isNewHtml(String html) {
		// Despite the parameter name, callers pass an item uri. Any non-null uri other than
		// lastBadHtml counts as new.
		return html != null && !html.equals(lastBadHtml);
	}

	private boolean cacheFileExists(String fileName) {
		// True only with a bound cache service and a non-empty name whose local path exists on
		// disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getLocalPath(fileName)).exists();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons, telling them apart by the which argument;
		// cancelling the dialog goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}

	// type: 1 ringtone, 2 notification, 3 alarm; also used as the permission request code
	private void requestStoragePermission(int type, int position) {
		// The pending request is stored first, because the granted case finishes in
		// onRequestPermissionsResult, which reads pendingTrack. The type code doubles as the
		// permission request code.
		this.pendingType = type;
		pendingTrack = position;
		if (ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		) != PackageManager.PERMISSION_GRANTED) {
			// When the platform wants a rationale, a confirm dialog comes first. OK requests the
			// permission with pendingType as the code; any other button or a cancel drops the
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			)) {
				DialogInterface.OnClickListener dialogClickListener =
						new DialogInterface.OnClickListener() {
				            @Override
				            public final void onClick(DialogInterface dialog, int which) {
					            switch (which) {
						            case DialogInterface.BUTTON_POSITIVE:
							            ActivityCompat.requestPermissions(
									            Audio604159.this,
									            new String[] {
											            Manifest.permission.WRITE_EXTERNAL_STORAGE
									            },
									            pendingType
							            );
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
			            };

				DialogInterface.OnCancelListener dialogCancelListener =
						new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
		                };

				showConfirmDialog(getString(R.string.file_save_permission_request),
						dialogClickListener, dialogCancelListener);
			} else {
				// With no rationale needed, the permission is requested directly and the result
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(
						this,
						new String[] {
								Manifest.permission.WRITE_EXTERNAL_STORAGE
						},
						type
				);
			}
		} else {
			// Already granted: type codes 1, 2 and 3 map to RingtoneManager TYPE_RINGTONE,
			// TYPE_NOTIFICATION and TYPE_ALARM, and the request is finished here.
			switch (type) {
				case 1:
					applyRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
                default:
                    break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	private void applyRingtone(int position, int ringtoneType) {
		// Checks in order: external storage mounted, a playlist exists, a valid item at the index,
		// not a live stream, and for ringtones a cellular device. Each failure shows its own
		// toast; success hands item, folder and type to SetRingtoneService.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					// Only the ringtone type needs a phone; notification and alarm sounds are
					// allowed on any device.
					if (!hasCellular() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		// Takes RingtoneManager constants (1 ringtone, 2 notification, 4 alarm), not the 1 to 3
		// type codes used for pendingType. Any other value throws IllegalArgumentException.
		switch (ringtoneType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
		}
		return getString(resId);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused with new text on each message;
			// null or empty messages show nothing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

    private boolean canWriteSettings() {
	    boolean result = true;
	    // Before Android M there is no runtime write-settings check, so access counts as granted.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		    result = Settings.System.canWrite(this);
	    }
	    return result;
    }

	private boolean hasCellular() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as cellular; only a reported PHONE_TYPE_NONE gives
		// false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    private void requestWriteSettings(int type, int position) {
	    // Stores the request, then asks in a confirm dialog before opening the system screen. Only
	    // OK leaves it pending; any other button or a cancel clears it.
	    this.pendingType = type;
	    pendingTrack = position;
		DialogInterface.OnClickListener dialogClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system write-settings page for this app's package.
								// Code 50 brings the user back to onActivityResult, which
								// continues the chain.
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS
								);
								intent.setData(
										Uri.parse(
												"package:net.mivorio.dev528355.app520497"
										)
								);
								startActivityForResult(
										intent,
										50
								);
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
				};

		DialogInterface.OnCancelListener dialogCancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				dialogClickListener, dialogCancelListener);
	}

	// Reconciles each playlist item's cache record with the files on disk and, when the service
	// holds this playlist, with its live playback state. Returns whether anything changed so
	// onPostExecute can redraw the rows.
	final class CacheSyncTask extends AsyncTask {
		Audio604159 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] args) {
			// The activity's playlist and service are read once at the start, so a later swap in
			// the activity is not seen by this run.
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean enabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (player != null) {
					boolean currentTrackMatches =
							currentPlaylist.isSameAs(player.getPlaylist());
					// When the service holds another playlist, currentItem is AudioItem.empty()
					// and currentTrackMatches is false, so the playback-status block further down
					// never runs.
					AudioItem currentItem = currentTrackMatches
                            ? player.getCurrentItem() : AudioItem.empty();
					int numTracks = currentPlaylist.size();
					// Cancellation is checked before each item, so onStop stops the loop between
					// items.
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentTrack = audioItem.matches(currentItem);
							// Downloaded flag set but caching off or file missing: the flag is
							// cleared. Flag unset but state DOWNLOADED: the flag is set if the
							// file exists; otherwise the state goes to NONE.
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (!(enabled && activity.cacheFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setDownloaded(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(
												url, true
										);
									} else {
										activity.audioCacheService.setStatus(
												url, CacheItem.CacheState.NONE
										);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED cacheable non-live item is
								// started. This does not count as a change.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
								} else if ((state == CacheItem.CacheState.PLAYING
                                                || state == CacheItem.CacheState.STREAMING)
										&& (!currentTrackMatches || !isCurrentTrack)) {
									// A track still marked PLAYING or STREAMING that is not the
									// service's current track in this playlist is reset to
									// STOPPED.
									activity.audioCacheService.setStatus(
											url, CacheItem.CacheState.STOPPED
									);
									changed = true;
								}
							}
							// The service's current track gets STREAMING or PLAYING while playing
							// and PAUSED while paused; a stopped track keeps its state.
							if (currentTrackMatches && isCurrentTrack) {
								if (player.isPlaying()) {
									if (player.isStreaming()) {
										activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.STREAMING
										);
									} else {
										activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.PLAYING
										);
									}
									changed = true;
								} else if (player.isPaused()) {
									activity.audioCacheService.setStatus(
                                            url, CacheItem.CacheState.PAUSED
									);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the downloaded flag and DOWNLOADED state are
					// reconciled, and every item that reaches the end of this block counts as
					// changed.
					int numTracks = currentPlaylist.size();
					for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(url)) {
								CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setDownloaded(url, false);
								} else {
									// Items that are neither flagged nor in state DOWNLOADED are
									// skipped, as are flagged items whose file still exists.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (enabled && activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(
                                                url, CacheItem.CacheState.NONE
										);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
            }
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// Rows are redrawn only if the task finished without cancellation and changed
			// something.
			if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
			if (!"net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev528355.app520497.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the manager's playlist, apply the
			// stored modes, sync it into the service and redraw. Only the load case also saves it
			// back and refreshes the controls.
			if ("net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced: true when the service
				// has no playlist or holds one isSameAs the current one, and false when there is
				// no service.
				boolean isSameAsService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
					isSameAsService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio604159_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					// The stored repeat and shuffle modes override whatever the loaded playlist
					// carried, so the indicators and the list agree.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist moves the service's current index into the new list
					// before the adapter is refreshed.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					// A service that held the old playlist, or none, is switched to the new object
					// even when syncServicePlaylist returned early.
					if (isSameAsService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateControls();
                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
	                    startBlink();
                    }
				}
			} else if ("net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored or usable, so the playlist is rebuilt from resources; expansion
				// ends in PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameAsService = true;
				if (audioService == null
						|| (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))) {
					isSameAsService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio604159_PlaylistManager.getPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (isSameAsService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh indicator stops even when the manager holds no playlist.
				stopRefreshAnimation();
			} else if (!"net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev528355.app520497.Audio604159.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only ERROR_EXPANDING reacts, by stopping the indicator; other statuses are
					// ignored. Enum.valueOf requires the extra to be a constant's exact name.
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

    public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this playlist, so
            // another screen's playback does not change these controls.
            if (isPlayingCurrent()) {
                if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString =
                            intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
	                intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
	                RecyclerView.Adapter adapter;
	                switch (state) {
	                    // Preparing shows the new title with the pause button and a steady 0:00.
	                    // Stopped resets progress and clears a real title. Playing redraws
	                    // everything and starts polling. Paused shows Play and blinks the time.
	                    case Preparing:
		                    if (audioService != null) {
				                setTrackTitle(audioService.getTrackTitle());
	                        }
		                    updatePlayPauseButtons(true);
				            stopBlink();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
	                        setCurrentTime("0:00");
				            break;
	                    case Stopped:
	                        resetProgress();
		                    updatePlayPauseButtons(false);
		                    stopBlink();
			                if (statusText != null && !statusText.equals(
			                        getString(R.string.no_track))) {
				                setTrackTitle("");
			                }
			                break;
		                case Playing:
			                updateControls();
		                    updatePlayPauseButtons(true);
			                stopBlink();
                            break;
		                case Paused:
			                updatePlayPauseButtons(false);
		                    startBlink();
			                break;
					    default:
			                break;
	                }
                    // Rows are redrawn after every state change so per-track playing indicators
                    // follow the service.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position updates move the bar and label only while a seek bar is present;
                    // after onStop they are dropped.
                    if (seekBar != null) {
	                    int pos = intent.getIntExtra(
	                            "net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
	                    seekBar.setProgress(pos);
			            setCurrentTime(TimeFormatter.format(pos));
                    }
                } else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no_track string. While the service is stopped, any
                    // other text is blanked unless the title already shows no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
		            setTrackTitle(nowPlaying);
                } else if (!"net.mivorio.dev528355.app520497.broadcast.TRACK_CHANGED".equals(action)
                        && "net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action)) {
		            // Only ERROR (not TRACK_CHANGED) reaches here; its message replaces the title
		            // if present.
		            String errorMsg = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
		            if (errorMsg != null) {
			            setTrackTitle(errorMsg);
		            }
                }
            }
		}
	}
}
