/*
 * Shows a list of audio tracks with play, pause, previous, next, shuffle and repeat controls, and
 * drives playback through a bound AudioService and downloaded copies through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded and expanded by the Audio604186_PlaylistManager service, whose results return
 * as local broadcasts to PlaylistManagerReceiver. Player changes arrive through
 * AudioServiceReceiver, and both receivers update shared fields such as playlist, statusText and
 * the cached views on the UI thread. Long-pressing a row offers track info, fetched by background
 * tasks and shown in a managed dialog that survives rotation, plus sound, share, cache and delete
 * actions. The order matters: onStart binds the services and registers receivers, onStop saves,
 * cancels, unbinds and unregisters them, and most callbacks check for a null service because they
 * can run before binding completes.
 */
package net.mivorio.dev528355.app520497;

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
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the control buttons and also implements the adapter's
 * two listener interfaces, so a row tap arrives in onItemClick and a long press in
 * onCreateItemContextMenu, each with the row's playlist position.
 */
public class Audio604186 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
	@Override
	protected String getActivityTitle()
		{ return getString(R.string.Audio604186_activity_title); }

	@Override
	protected String getActivityType() { return "Audio"; }

	@Override
	protected void setContentLayout()
		{ setContentView(R.layout.audio_main); }

	/**
	 * The decision comes from the static AdPolicy shared by every instance, asked with this
	 * context and the "none" key; nothing else in this class affects it.
	 */
	@Override
	protected boolean shouldShowAds()
		{ return adPolicy.isAllowed(this, "none"); }

	/**
	 * Receives a background and a text colour; the text colour always goes on to applyThemeColors,
	 * which treats white the same way, so passing white for both keeps every theme default.
	 */
	@Override
	protected void applyColors(int bgColor, int textColor)
	{
		// White means no custom colour was supplied, so the layout's own background is kept.
		if (bgColor != Color.WHITE)
		{
			// The colour is kept in a field so it outlives this call, and the controls are looked
			// up again here because they come from the ViewStub inflated in onCreate and may be
			// absent.
			musicControlsBackgroundColor = bgColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(musicControlsBackgroundColor);
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// After a restart the manager's recorded status decides the next step: expanded triggers a
		// fresh expand, saved reloads within the one-day limit.
		if (playlistExpandable)
		{
			AdManager.refresh();
			// readStatus reports what the manager last recorded for this screen's playlist;
			// statuses other than EXPANDED and SAVED start no request here, so an activity
			// restarting while a load runs waits for that load's broadcast.
			PlaylistStatus status = Audio604186_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(ONE_DAY);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager is fetched before anything else because onStart registers all three
		// receivers through it and onStop unregisters them the same way.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		int titleId = R.string.Audio604186_activity_title;
		setActivityTitle(titleId);

		// Inflate music controls
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			// The stub is replaced by the music_controls layout; every control lookup below
			// depends on this inflation having happened first.
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout instead of the stub's
			// id.
			musicControlsStub.setInflatedId(View.NO_ID);
			// inflate returns the new root view; if that is null the stub is hidden so the empty
			// slot takes no space.
			if (musicControlsStub.inflate() == null)
				musicControlsStub.setVisibility(View.GONE);
		}

		// Play and pause are cached in fields because updatePlayPauseButtons swaps their
		// visibility on every state change; the other buttons only need this activity as their
		// listener, and onClick tells them apart by view id.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
			shuffleIndicator.setOnClickListener(this);

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
			repeatIndicator.setOnClickListener(this);

		// The layout must contain R.id.recycler; there is no null check here.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own bounds, so
		// the frequent notifyDataSetChanged calls here do not relayout the parent.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Set when the track info dialog was showing or being prepared before a restart.
		boolean restoringTrackInfo;

		if (savedInstanceState != null)
		{
			// restoringTrackInfo is also set when a fetch was in progress, so either case skips
			// the one-day limit on reloading.
			restoringTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_SHOWING);
			// On restore the managed dialog is reopened by the platform; these fields are the
			// content onPrepareDialog fills it with, so they must be read before that happens.
			showingTrackInfo = restoringTrackInfo;
			errorMessage = savedInstanceState.getString(LAST_BAD_7_HTML);
			// The item whose info was being fetched when the activity was destroyed; when the
			// progress dialog reappears, onPrepareDialog starts a new fetch for it.
			gettingTrackInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;
			dialogTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			dialogAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			dialogArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			dialogYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			dialogNotes = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			dialogDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			// 0 means the top, which is also what a dialog that was not open at save time gets.
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			statusText = savedInstanceState.getString(STATUS_TEXT);
			// Puts the title line back to its text from before the restart, such as a now-playing
			// text or an error message.
			if (statusText != null)
				setTrackTitle(statusText);
			// progressActive carries a spinner request made before the menu existed; refreshNeeded
			// and playlistExpandable decide whether the refresh item stays in the menu and how
			// onRestart and onStop treat the playlist.
			progressActive = savedInstanceState.getBoolean(SHOW_PROGRESS);
			refreshNeeded = savedInstanceState.getBoolean(SHOW_REFRESH_MENU_ITEM);
			playlistExpandable = savedInstanceState.getBoolean(SHOW_EXPAND_MENU);
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		// The extras are read only on a first launch, so recreating the activity after rotation
		// does not start the requested track a second time.
		if (intent != null && savedInstanceState == null)
		{
			// -1 means no track was requested. Once both the playlist and the service exist,
			// refreshPlaylistAdapter or onServiceConnected plays a value of 0 or more and sets it
			// back to -1.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Every new instance starts with no pending refresh; when the flag is true,
		// refreshPlaylistAdapter and onServiceConnected start track 0 and clear it.
		refreshPending = false;

		// While the manager is still loading or expanding, for example after rotation, no second
		// request is started; the result arrives through the receiver.
		if (!Audio604186_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Determine if the playlist is expandable.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio604186_track_types, R.array.Audio604186_track_files);
			if (playlistExpandable)
			{
				// The refresh menu item appears only for expandable playlists, because only those
				// can be rebuilt through expandPlaylist.
				refreshNeeded = true;
				// The age limit is in milliseconds: ONE_DAY is 3,600,000 × 24 = 86,400,000. It
				// becomes 0 when the track info dialog is being restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? ONE_DAY : 0L);
			}
			else
			{
				// A playlist that needs no expanding is built here on the UI thread from the track
				// resource arrays.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist uses the same PLAYLIST_ID, so a list built here and one built by
				// the manager carry one id.
				expander.id = PLAYLIST_ID;
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio604186_track_files, R.array.Audio604186_track_titles, R.array.Audio604186_track_descriptions, R.array.Audio604186_track_types);
				// The modes come from getShuffleMode and getRepeatMode, which read preferences
				// first, so a rebuilt list keeps the user's last choice.
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				// The class name is stored as the playlist name, the same as in expandPlaylist.
				tracks.name = getClass().getName();
				playlist = tracks.build();
				// On a fresh start audioService is still null here, because binding happens in
				// onStart, so any auto-play waits for onServiceConnected; this call attaches the
				// adapter and scrolls to the saved row.
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After a restore these flags come from the bundle; a fresh start recomputes them.
			if (savedInstanceState == null)
			{
				// Determine if the playlist is expandable.
				playlistExpandable = refreshNeeded
					= Playlist.isExpandable(this, R.array.Audio604186_track_types, R.array.Audio604186_track_files);
			}
			// The manager's playlist may still be null while it loads or expands; the list then
			// stays empty until a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast delivers one.
			playlist = Audio604186_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
				refreshPlaylistAdapter();
			// The spinner is restarted for an expand that is still running; it is applied once the
			// menu exists.
			if (Audio604186_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		{
			// Volume control
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}

		// The banner goes into contentAdLayout; refreshAds later reloads it into the same
		// container.
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded once at creation; displayRotation stays -1 when no display is
		// returned.
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// Passing white means the toolbar theme's text colour is used, so the controls are tinted
		// even if applyColors never supplies custom colours.
		applyThemeColors(Color.WHITE);
	}

	/**
	 * Each dialog is built once per id and reused by later showDialog calls until removeDialog
	 * drops it; onPrepareDialog runs before every show and refreshes its content.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch(id)
		{
			case TRACK_INFO_DIALOG:
				// The view is inflated without a parent and kept in a field so onPrepareDialog can
				// fill its rows and onSaveInstanceState can read its scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						// Clearing the flag stops the dialog from being reopened after a
						// configuration change.
						@Override
						public void onClick(DialogInterface dialog, int which)
							{ showingTrackInfo = false; }
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
							{ showingTrackInfo = false; }
					})
					.create();
				break;

			case GETTING_TRACK_INFO_DIALOG:
				{
					// Indeterminate because the fetch reports no progress; the dialog is
					// cancelable by default, so back cancels the fetch through the listener below.
					ProgressDialog progressDialog = new ProgressDialog(this);
					dialog = progressDialog;
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// A cancel with no running task changes nothing, so state from a fetch
							// that already finished is left alone.
							if (trackInfoTask != null)
							{
								// Removing instead of dismissing makes the next showDialog build a
								// fresh dialog for the next item.
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								gettingTrackInfo = null;
								removeDialog(GETTING_TRACK_INFO_DIALOG);
							}
						}
					});
				}
				break;

			default:
				// Ids not handled here go to the superclass, which may own dialogs of its own.
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// The superclass prepares first; the content below comes only from fields, so it works the
		// same for a fresh show and for a dialog restored after rotation.
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			// When showingTrackInfo is false or the view was never inflated, the rows keep
			// whatever they showed last.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tv;
				View heading;
				View line;
				TextView textView;

				// A null or empty title shows the track_has_no_title text, so the title line is
				// never blank.
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null)
				{
					String text = dialogTitle;
					if (text == null || text.length() == 0)
						text = getString(R.string.track_has_no_title);
					tv.setText(text);
				}

				// Each optional field has a heading, a divider line and a text view; all three are
				// shown only for a non-empty value and all become GONE otherwise, so no orphan
				// heading remains. Album, year, notes and description below repeat this pattern.
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (dialogArtist != null && dialogArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(dialogArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (dialogAlbum != null && dialogAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(dialogAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (dialogYear != null && dialogYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(dialogYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				// This group shows dialogNotes, the stream status lines built in showTrackInfo;
				// for items without stream info it is empty and hidden.
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (dialogNotes != null && dialogNotes.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(dialogNotes);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (dialogDescription != null && dialogDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(dialogDescription);
						textView.setVisibility(View.VISIBLE);
						// trackInfoScrollY is 0 for a new dialog and the saved offset for a
						// restored one, so only restores land partway down.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling earlier would be clamped to the old content height.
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
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GETTING_TRACK_INFO_DIALOG)
		{
			// The item is final so the listeners below still see it after gettingTrackInfo is
			// cleared by showTrackInfo.
			final AudioItem item = gettingTrackInfo;
			if (item != null)
			{
				// Live streams are asked for stream status by their URI through StreamInfoTask;
				// all other items read file metadata, either from the app's assets or remotely.
				if (item.type.isLiveStream())
				{
					// The URI is compared with errorMessage, which holds the last URI whose stream
					// info failed.
					String html = item.uri;
					// Only a URI differing from the last failing one is fetched; a repeat of the
					// last failure, or a null URI, shows the dialog with empty stream info at
					// once.
					if (!hasNewBadHtml(html))
						showTrackInfo(item, LoadResult.empty());
					else
					{
						// The item is set again so a save during the fetch records it, and the
						// fetch restarts after a rotation.
						gettingTrackInfo = item;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
						{
							@Override
							public void onStreamInfoLoaded(LoadResult result)
							{
								// A null result or status 0 marks this URI as failing, so
								// reopening its info skips the network request.
								if (result == null || result.online == 0)
									errorMessage = item.uri;
								showTrackInfo(item, result);
							}
						};

						// Keeping the task in trackInfoTask lets the progress dialog's cancel
						// listener and onDestroy stop it.
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
				else
				{
					gettingTrackInfo = item;
					// Non-stream results go through a separate listener object that is given this
					// activity and the item being fetched.
					TrackInfoListener listener = new Audio604186_TrackInfoLoadedListener(this, item);
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String fileName = item.uri;
							String baseFolder = (playlist != null) ? playlist.folder : null;
							// Asset paths are relative to the playlist's base folder: base "audio"
							// and uri "a.mp3" open "audio/a.mp3"; a null or empty base opens the
							// uri as is.
							String path = (baseFolder == null || "".equals(baseFolder)) ? fileName : baseFolder + "/" + fileName;
							// openFd only works for assets stored uncompressed; a compressed or
							// missing asset throws, and the handler below drops the fetch state
							// and tells the user.
							task.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							// The progress dialog is removed from a posted runnable, after this
							// preparation pass has returned.
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										Audio604186.this.removeDialog(GETTING_TRACK_INFO_DIALOG);
										Audio604186.this.showToast("Exception loading metadata for '" + item.uri + "'");
									}
								});
						}
					}
					else
					{
						// Items that are neither live streams nor assets are fetched by their URI
						// on RemoteInfoTask.
						RemoteInfoTask task = new RemoteInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			}
			else
			{
				// The progress dialog came back with no item to fetch, for example after its fetch
				// was cancelled, so it is dismissed instead of spinning forever.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
							{ Audio604186.this.removeDialog(GETTING_TRACK_INFO_DIALOG); }
					});
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		// The whole menu resource is inflated and then the items this screen does not offer are
		// removed, rather than being added one by one.
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			// With sharing enabled the share action is always shown in the toolbar with its own
			// icon; otherwise the item is removed.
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
			menu.removeItem(R.id.share);

		if (refreshNeeded)
		{
			// The item is kept so startRefreshAnimation and stopRefreshAnimation can expand and
			// collapse its action view later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Replays a refresh animation requested before the menu existed; startRefreshAnimation
			// then clears progressActive because the item now carries it.
			if (progressActive)
				startRefreshAnimation();
		}
		else
		{
			// With the field cleared, later spinner requests only set progressActive, since there
			// is no item to animate.
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createOptionsMenu(inflater, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// processed marks items handled here; the rest, and any item left unprocessed, go to the
		// superclass.
		boolean processed = false;
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					processed = true;
				}
				break;

			case R.id.share:
				{
					String metaData = "";
					// Sharing prefers the prepared player's now-playing text plus the playing
					// item's URL; without a prepared player it describes the list's current item;
					// as a last resort it labels playingIndex, which starts at -1.
					if (audioService != null && audioService.isPrepared())
					{
						String nowPlaying = audioService.getNowPlayingText();
						// The placeholder text is not worth sharing, so only real now-playing text
						// is used.
						if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
							metaData = getString(R.string.listening_to, nowPlaying);
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null && audioItem.hasUrl())
							metaData += (metaData.length() > 0 ? " " : "") + audioItem.uri;
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
						metaData = describeTrack(playlist.getCurrentItem());
					// The last fallback builds the listening_to text from TrackLabels.getLabel for
					// playingIndex.
					if (metaData.length() == 0)
						metaData = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));

					String text = metaData;

					// ACTION_SEND with type text/plain lets the user pick any app that accepts
					// shared text.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(sendIntent);

					processed = true;
				}
				break;

			// Menu shuffle choices pass no toast text and leave processed false, so the superclass
			// also receives these items.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices apply only while a playlist is loaded; without one processed
				// stays false and the item goes to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;

			case R.id.stop:
				{
					// Stop is sent as a start command carrying the service's stop action; with no
					// bound service nothing is sent, but the item still counts as handled.
					if (audioService != null)
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					processed = true;
				}
				break;

			case R.id.refresh:
				{
					// The scroll position is saved before the refresh replaces the list, so
					// restoreListPosition can return to it.
					saveListPosition();
					expandPlaylist();
					processed = true;
					getEventName();
					getString(R.string.Audio604186_activity_title);
					// The refresh is reported with category Audio, action Refresh and this
					// activity's name.
					Analytics.logEvent("Audio", "Refresh", "Audio604186");
				}
				break;
		}

		handled = processed || super.onOptionsItemSelected(item);

		return handled;
	}

	/**
	 * Runs before each showing of the menu, so the checked radio items always match the current
	 * modes, including changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem item;
		SubMenu subMenu;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the shuffle-on item.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					itemId = R.id.shuffle_mode_off;
				else
					itemId = R.id.shuffle_mode_on;

				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				int itemId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				item = subMenu.findItem(itemId);
				if (item != null)
					item.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saved only while a fetch runs; after a restore a non-null value reopens the fetch and
		// also sets restoringTrackInfo in onCreate.
		if (gettingTrackInfo != null)
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfo);
		// errorMessage is the last URI whose stream info failed; saving it keeps a restored
		// instance from requesting that URI again.
		outState.putString(LAST_BAD_7_HTML, errorMessage);
		outState.putBoolean(TRACK_INFO_SHOWING, showingTrackInfo);
		// Scroll offset is captured only while the dialog is open; otherwise restore falls back to
		// 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		// The dialog texts are saved whether or not a dialog is open; onPrepareDialog reads them
		// only when showingTrackInfo comes back true.
		outState.putString(TRACK_INFO_TITLE, dialogTitle);
		outState.putString(TRACK_INFO_ALBUM, dialogAlbum);
		outState.putString(TRACK_INFO_ARTIST, dialogArtist);
		outState.putString(TRACK_INFO_YEAR, dialogYear);
		outState.putString(TRACK_INFO_SHOUTCAST, dialogNotes);
		outState.putString(TRACK_INFO_DESCRIPTION, dialogDescription);

		// These four values let onCreate rebuild the spinner, the refresh item, the expandable
		// flag and the title line without waiting for the manager.
		outState.putBoolean(SHOW_PROGRESS, progressActive);
		outState.putBoolean(SHOW_REFRESH_MENU_ITEM, refreshNeeded);
		outState.putBoolean(SHOW_EXPAND_MENU, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being kept across a configuration change; onPause clears the
		// flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			// The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
			// the service if it is not running, and the result arrives in serviceConnection.
			Intent bindIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.START", null, this, AudioService.class);
			bindIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
			bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
		{
			// cacheServiceBound is set as soon as the bind is requested, so onStop unbinds even if
			// the connection callback has not arrived yet.
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			cacheServiceBound = true;
		}

		// Each receiver is created and registered only when absent, and onStop unregisters and
		// nulls it, so a start always leaves exactly one of each registered.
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
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_SET");
			filter.addAction("net.mivorio.dev528355.app520497.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// The service is usually not bound yet at this point, so the controls show the stopped
		// state; onServiceConnected refreshes them again once it arrives.
		updatePlaybackUi();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The scroll row, player state and current index are saved every time the screen leaves
		// the foreground, ready for restoreListPosition.
		saveListPosition();

		retainingInstance = false;
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding, which
		// would write it anyway.
		if (playlistExpandable && !Audio604186_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// A running cache scan is cancelled so it does not touch the list after the screen stops.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		if (bindRequested || serviceBound)
		{
			// unbindService is also called when only a request is outstanding, so a connection
			// that has not yet arrived is released too.
			unbindService(serviceConnection);
			// bindRequested is cleared with serviceBound so the next onStart binds again.
			serviceBound = false;
			bindRequested = false;
		}

		// Removing the receivers means no broadcast updates the views while the screen is stopped;
		// the next onStart registers new ones.
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached view references are dropped here and looked up again when next used.
		trackTitleView = null;
		seekBar = null;

		// This also clears progressActive, and onStart does not start the spinner again.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			// The fetch is cancelled and its item forgotten so a late result does not reopen the
			// dialog for this instance.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		// progressUpdater returns early once audioService is null, which ends any poll still
		// queued on the seek bar.
		audioService = null;

		// The blink timer is stopped so it no longer toggles the time view of a destroyed screen.
		if (blinkTask != null)
			blinkTask.stop();
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION)
		{
			// The settings screen reports no useful result code, so the permission is checked
			// again. Without it the pending request is dropped; with it the flow continues to the
			// storage permission.
			if (!canWriteSettings())
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
			else if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				ensureStoragePermissionThenSet(pendingRequestCode, pendingRingtoneType);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			// The request code selects the sound type and pendingRingtoneType carries the playlist
			// position, so setAsSound receives the item index first and the RingtoneManager type
			// second; a denial plays nothing.
			case REQUEST_CODE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_CODE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case REQUEST_CODE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				break;

			default:
				// Codes not used here belong to the superclass; the pending state below is cleared
				// for them as well.
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared after every permission callback, granted or not, so -1 always
		// means nothing is waiting.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handle clicks on UI buttons.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int viewId = v.getId();

			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					// The service is given this screen's playlist before every play command, so it
					// plays this list even if it was on another one.
					audioService.setPlaylist(playlist);
					// retryCount is set to 0 before every play command this class sends.
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					// The same extra keys are used by every play intent in this class: the track
					// index and player type 0.
					intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

					startService(intent);

					{
						getEventName();
						getString(R.string.Audio604186_activity_title);
						// The Play event is reported with category Audio, action Play and this
						// activity's name.
						Analytics.logEvent("Audio", "Play", "Audio604186");
					}
				}
			}
			else if (viewId == R.id.pause)
			{
				// Pause and stop go to whatever the service is playing, without comparing its
				// playlist with this one.
				if (audioService != null)
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			else if (viewId == R.id.prev)
			{
				// Prev and next go to the player only while it plays this playlist; otherwise only
				// the highlighted row moves.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else
				{
					Playlist playlist = this.playlist;
					if (playlist != null)
					{
						// Only the local selection moves; redrawing all rows makes them reflect
						// the new current index.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else
				{
					Playlist playlist = this.playlist;
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between the two modes and shows a toast naming the
				// new state, unlike the menu choices, which show none.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			else if (viewId == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode)
				{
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

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// populateContextMenu stores the playlist position as the item id and selects the action
		// by group id, so the two menus must use the same group numbers.
		int position = item.getItemId();
		// Row menu items carry a playlist position as their id; -1 goes straight to the
		// superclass.
		if (position != -1)
		{
			boolean processed = false;
			switch (item.getGroupId())
			{
				case 6: // Track info
				{
					if (this.playlist != null)
					{
						AudioItem selectedItem = this.playlist.getItem(position);
						if (selectedItem != null)
						{
							// The item is stored before showDialog because onPrepareDialog reads
							// gettingTrackInfo to choose and start the fetch.
							gettingTrackInfo = selectedItem;
							showDialog(GETTING_TRACK_INFO_DIALOG);
						}
					}
					processed = true;
					break;
				}

				case 1: // Ringtone
					// Each sound entry is gated by its flag here and when the menu is built.
					// Without write-settings permission the user is first asked to grant it, and
					// the position is kept in the pending fields for the trip to system settings.
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermissionThenSet(REQUEST_CODE_RINGTONE, position);
						else
							requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, position);
					}
					processed = true;
					break;

				case 2: // Notification Sound
					if (notificationEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermissionThenSet(REQUEST_CODE_NOTIFICATION_SOUND, position);
						else
							requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, position);
					}
					processed = true;
					break;

				case 3: // Alarm Sound
					if (alarmEnabled)
					{
						if (canWriteSettings())
							ensureStoragePermissionThenSet(REQUEST_CODE_ALARM_SOUND, position);
						else
							requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, position);
					}
					processed = true;
					break;

				case 4: // Share Info
					if (shareItemEnabled)
					{
						Intent intent = null;
						if (this.playlist != null)
						{
							AudioItem selectedItem = this.playlist.getItem(position);
							if (selectedItem != null)
							{
								// describeTrack returns the finished listening_to text with the
								// title, details and link, so it can be shared as is.
								String metaData = describeTrack(selectedItem);

								if (metaData.length() == 0)
									metaData = getString(R.string.listening_to, TrackLabels.getLabel(this, playingIndex));

								String text = metaData;

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								String errorMessage = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							String errorMessage = getString(R.string.error_no_playlist);
							Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
							startActivity(intent);
					}
					processed = true;
					break;

				case 11: // Cache and Play
					{
						boolean started = false;
						if (this.playlist != null)
						{
							AudioItem selectedItem = this.playlist.getItem(position);
							// Only remote items that are not live streams can be cached; other
							// rows fall through and just mark the menu event handled.
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
							{
								// Extras do not make two PendingIntents distinct and flag 0 reuses
								// a match, so each call gets fresh request codes. Otherwise an
								// older download could fire with an earlier TRACK_INDEX.
								int pendingRequestCode = RequestCodes.next();

								Playlist playlist = this.playlist;
								String title = selectedItem.title;

								Intent playIntent = new Intent("net.mivorio.dev528355.app520497.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", position);
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);

								if (playlist != null)
									playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_ID", playlist.id);
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_MANAGER_PREFIX", Audio604186_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
									playIntent.putExtra("net.mivorio.dev528355.app520497.extra.TITLE", title);

								Intent intent = Audio604186_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
								// The load intent lets the player reload this screen's saved
								// playlist when the cached download finishes and no activity is
								// alive to supply it.
								playIntent.putExtra("net.mivorio.dev528355.app520497.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));

								PendingIntent pendingIntent = PendingIntent.getService(this, pendingRequestCode, playIntent, 0);
								if (pendingIntent != null)
								{
									// With the cache service bound the download is requested
									// directly with the PendingIntent to fire afterwards;
									// otherwise a DOWNLOAD command with AUTOPLAY true and the same
									// PendingIntent starts the service.
									if (audioCacheService != null)
										audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
									else
									{
										// Launch AudioCacheService with a command to initiate the download.
										Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
										cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", true);
										cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}
									started = true;
								}
								else
								{
									String errorMessage = getString(R.string.error_unable_to_start_audio_service);
									Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
								}
							}
						}
						// The Play event is reported only when a download request was actually
						// sent.
						if (started)
						{
							getEventName();
							getString(R.string.Audio604186_activity_title);
							Analytics.logEvent("Audio", "Play", "Audio604186");
						}
						processed = true;
					}
					break;
				case 12: // Cache
					{
						if (this.playlist != null)
						{
							AudioItem selectedItem = this.playlist.getItem(position);
							if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.type.isLiveStream())
							{
								// Same path as cache-and-play but without a play intent; the
								// command form sends AUTOPLAY false.
								if (audioCacheService != null)
									audioCacheService.downloadFile(selectedItem.uri);
								else
								{
									// Launch AudioCacheService with a command to initiate the download.
									Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
									cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
						processed = true;
					}
					break;
				case 13: // Cancel download
					{
						// Cancelling needs the bound cache service; there is no command fallback,
						// so without it the item is marked handled and nothing happens.
						if (this.playlist != null && audioCacheService != null)
						{
							AudioItem selectedItem = this.playlist.getItem(position);
							if (selectedItem != null)
								audioCacheService.cancelDownload(selectedItem.uri);
						}
						processed = true;
					}
					break;

				case 14: // Play
				case 15: // Stream
					{
						// Play and Stream both call playTrack with the position; nothing here
						// tells the two apart.
						playTrack(position);

						getEventName();
						getString(R.string.Audio604186_activity_title);
						Analytics.logEvent("Audio", "Play", "Audio604186");

						processed = true;
					}
					break;

				case 16: // Pause
					{
						// Pause and stop act only on the row the service is currently playing from
						// this playlist; other rows do nothing but still count as handled.
						if (audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
						{
							// Retries and auto-resume are reset before each explicit command, the
							// same as in playTrack.
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}

						processed = true;
					}
					break;
				case 17: // Stop
					{
						if (audioService != null && this.playlist != null && this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}

						processed = true;
					}
					break;
				case 18: // Clear progress
					{
						if (audioService != null && this.playlist != null)
						{
							boolean modifyListItem = false;

							// The playing track is also rewound in the player. Either way the
							// bookmark reset needs the cache service, and the rows refresh only
							// when something changed.
							if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrentIndex(position))
							{
								audioService.retryCount = 0;
								audioService.setAutoResume(false);
								// seekTo(0) rewinds the live player and the bookmark at 0 resets
								// the stored position for that URI.
								audioService.seekTo(0);
								if (audioCacheService != null)
									audioCacheService.setBookmark(this.playlist.getUri(position), 0);
								modifyListItem = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setBookmark(this.playlist.getUri(position), 0);
								modifyListItem = true;
							}

							if (modifyListItem)
							{
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}

						processed = true;
					}
					break;
				case 19: // Delete
					{
						if (this.playlist != null)
						{
							AudioItem selectedItem = this.playlist.getItem(position);
							if (selectedItem != null)
							{
								// Deletion uses the bound cache service when there is one,
								// otherwise a DELETE command carrying the URI.
								if (audioCacheService != null)
									audioCacheService.deleteFile(selectedItem.uri);
								else
								{
									// Launch AudioCacheService with a command to delete the file.
									Intent cacheIntent = new Intent("net.mivorio.dev528355.app520497.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", selectedItem.uri);
									startService(cacheIntent);
								}
							}
						}
						processed = true;
					}
					break;
			}

			return processed || super.onContextItemSelected(item);
		}

		return super.onContextItemSelected(item);
	}

	private void applyThemeColors(int itemTextColor)
	{
		// White acts as "not set": the toolbar theme's text colour is used instead of the passed
		// value.
		if (itemTextColor != Color.WHITE)
		{
			// Disregard theme's toolbar_theme text color and use the passed-in value.
			activeTextColor = itemTextColor;
		}
		else
		{
			// Acquire toolbar_theme text color
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
				activeTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
		}
		// The inactive colour starts equal to the active one, which is what remains when no
		// toolbar theme is found.
		inactiveTextColor = activeTextColor;

		// The inactive colour for the shuffle and repeat indicators comes from the theme, derived
		// from the active colour.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveTextColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeTextColor);

		// Play, pause, prev, next and the time labels take the active colour; shuffle and repeat
		// take the inactive one until updateShuffleIndicator or updateRepeatIndicator shows them
		// switched on.
		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeTextColor);

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeTextColor);

		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);

		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);

		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveTextColor, PorterDuff.Mode.SRC_IN);

		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveTextColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeTextColor);
	}

	/**
	 * Builds or updates the adapter, scrolls to the saved row, then handles a pending auto-play or
	 * refresh, which needs both a playlist and a bound service.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio604186));
		else
		{
			// The adapter is created once; later calls hand it the new playlist, so the
			// RecyclerView keeps its adapter and listeners.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Auto-start if necessary.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				// Precedence reads as isStopped() || (isPaused() && !isPlayingThisPlaylist): a
				// paused player on this same list is left paused for the user to resume.
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
					playTrack(autoPlayTrack);
				// The auto-play request is consumed even when nothing was started, so it fires at
				// most once per intent.
				autoPlayTrack = -1;
			}
			else if (refreshPending)
			{
				boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
					playTrack(0);
			}
			else
				return;

			// Reached after either request, so refreshPending is cleared even when nothing was
			// played.
			refreshPending = false;
		}
	}

	/** Forgets the running track info lookup and the item it was for. */
	void clearTrackInfoTask()
	{
		trackInfoTask = null;
		gettingTrackInfo = null;
	}

	/** A new info dialog opens scrolled to the top. */
	void resetTrackInfoScroll()
		{ trackInfoScrollY = 0; }

	/** Drops the built track info dialog so the next showDialog builds it for the new item. */
	void discardTrackInfoDialog()
		{ removeDialog(TRACK_INFO_DIALOG); }

	/**
	 * Turns a stream result into the dialog fields and opens the info dialog; in this class it is
	 * called for live streams, with an empty result when the URI is known to fail.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		// Cleared on the calling thread before posting, so a save in between no longer records an
		// in-progress fetch.
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null)
		{
			// The handler is created with the activity on the UI thread, so the dialog work runs
			// there whatever thread delivered the result.
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed rather than dismissed, so its next use builds
					// a fresh one.
					removeDialog(GETTING_TRACK_INFO_DIALOG);

					// The platform line separator joins the title parts and the status lines.
					String lineSeparator = System.getProperty("line.separator");
					String text;

					// LoadResult.empty() is compared by identity; only that exact object counts as
					// no stream info.
					if (result == null || result == LoadResult.empty())
					{
						dialogTitle = item.title;

						text = "";
					}
					else
					{
						text = result.getSongTitle();
						// A non-empty song title is appended after a blank line: "Station" and
						// "Song" give "Station", two line separators, then "Song".
						dialogTitle = text.length() > 0 ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;

						// The notes hold five lines: online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each filled
						// from a format string.
						text = getString
							(
								(result.online == 0)
									? R.string.metadata_status_offline
									: R.string.metadata_status_online
							)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners, result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					dialogNotes = text;

					// Track info comes only from the item and the stream result, so these rows are
					// blanked and onPrepareDialog hides them.
					dialogArtist = "";
					dialogAlbum = "";
					dialogYear = "";

					// The description comes straight from the item and may be null, in which case
					// onPrepareDialog hides its row.
					dialogDescription = item.description;

					// A new info dialog always opens scrolled to the top; only a restored one uses
					// a saved offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Builds the share text from the title, album, artist, year and URL, always wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String metaData = "";

		if (audioItem != null)
		{
			String name = audioItem.title;
			if (name != null && name.length() > 0)
			{
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", artist "Band", year "1999", no album gives "Song (Band,
				// 1999)". With none of the three it is just "Song".
				if (hasAlbum || hasArtist || hasYear)
				{
					metaData = name + " (";
					// With an album present, artist and year follow it after commas: album "A",
					// artist "B" and year "2000" give "Song (A, B, 2000)".
					if (hasAlbum)
					{
						metaData += album;
						if (hasArtist)
						{
							metaData += ", ";
							metaData += artist;
						}
						if (hasYear)
						{
							metaData += ", ";
							metaData += year;
						}
					}
					else if (hasArtist)
					{
						metaData += artist;
						if (hasYear)
						{
							metaData += ", ";
							metaData += year;
						}
					}
					else if (hasYear)
						metaData += year;
					metaData += ")";
				}
				else
					metaData = name;

				// The URI is appended only for shareable items and only when a title exists.
				if (audioItem.hasUrl())
				{
					if (metaData.length() > 0)
						metaData += " ";
					metaData += audioItem.uri;
				}
			}
			else
			{
				// Untitled items fall back to the bare URI without the shareable check; with no
				// URI either, the listening_to text wraps an empty string.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					metaData = audioItem.uri;
			}
		}

		return getString(R.string.listening_to, metaData);
	}

	private void setAsSound(int itemIndex, int type)
	{
		// Checked in order: storage mounted, playlist present, valid index, not a live stream, and
		// phone service for ringtones. Each failure shows its own message.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;
				// isValidIndex guards getItem, so a stale position such as -1 ends in the
				// could-not-get-item message.
				if (playlist.isValidIndex(itemIndex))
					audioItem = playlist.getItem(itemIndex);
				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// The work goes to SetRingtoneService with the item, the playlist's folder and
					// the sound type; its RINGTONE_SET and ERROR broadcasts are what
					// SetRingtoneReceiver is registered for.
					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("net.mivorio.dev528355.app520497.SetRingtoneService.RINGTONE_TYPE", type);

					this.startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * True when the URI is non-null and differs from errorMessage; while errorMessage is null
	 * every non-null URI counts as new.
	 */
	private boolean hasNewBadHtml(String html)
	{
		return html != null && !html.equals(errorMessage);
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Resolves the mode from preferences, then the playlist, then the service, and finally
		// OFF.
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the indicator and stores it, so
	 * getSavedRepeatMode returns it on the next start.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);

		// Save the new mode in preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// The enum name is stored so getSavedRepeatMode can rebuild it with valueOf;
				// renaming a constant breaks values already saved.
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * OFF and any unknown mode show the plain icon dimmed; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			if (repeatMode == Playlist.RepeatMode.OFF)
			{
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveTextColor, PorterDuff.Mode.SRC_IN);
			}
			else if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
			{
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);
			}
			else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
			{
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveTextColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Same resolution order as getRepeatMode, ending at SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist, updates the
	 * indicator, stores the mode and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			// Choosing SHUFFLE reshuffles the local list each time, even if it was already
			// shuffled.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		// The player may hold a separate playlist object, so its mode is set too.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			// Do not re-shuffle an unchanged playlist
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
				&& !(this.playlist != null && servicePlaylist.hasSameOrder(this.playlist)))
					servicePlaylist.shuffle();
		}
		updateShuffleIndicator(shuffleMode);

		// Save the new mode in preferences.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it active; any other mode resets the plain
	 * shuffle icon and dims it.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				indicator.setColorFilter(activeTextColor, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveTextColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * Every mode read and write goes through this one privately opened named file.
	 */
	private SharedPreferences getPrefs()
		{ return getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE); }

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key yields OFF, so the playlist and service fallbacks in getRepeatMode run
			// only if getPrefs returns null. The stored text must be an enum constant name, or
			// valueOf throws IllegalArgumentException.
			String value = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			// A missing key yields SEQUENTIAL. As with repeat mode, an unknown stored name makes
			// valueOf throw.
			String value = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
			return;
		// One Toast is reused so a new message replaces the last instead of queuing.
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument; the cancel
	 * listener covers back and taps outside.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private boolean canWriteSettings()
	{
		// WRITE_SETTINGS became a special grant in API 23; earlier versions grant it at install,
		// so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Asks the user to open the system write-settings page; saying no or cancelling drops the
	 * pending request, and saying yes continues in onActivityResult.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		// pendingRingtoneType receives the playlist position here, and setAsSound reads it back as
		// an item index.
		pendingRingtoneType = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE: // Yes
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package URI opens the write-settings page for this app; the
							// answer returns to onActivityResult under
							// REQUEST_CODE_WRITE_SETTINGS_PERMISSION.
							Uri uri = Uri.parse("package:net.mivorio.dev528355.app520497");
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
						}
						break;
					// Any button other than the positive one clears the pending request.
					default: // No
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Stores the request first so every asynchronous path can find it; if storage permission is
	 * already granted the sound is set at once.
	 */
	private void ensureStoragePermissionThenSet(int requestCode, int itemIndex)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = itemIndex;
		// Order of the ringtone flow: write-settings permission first (checked by the caller),
		// then storage permission, then setAsSound.
		if (ContextCompat.checkSelfPermission(Audio604186.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// The platform asks for a rationale typically after an earlier denial; then the user
			// sees an explanation before the system prompt.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio604186.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// Reads the field when the user answers, because only the field
							// carries the request code into this listener.
							case DialogInterface.BUTTON_POSITIVE: // Yes
								ActivityCompat.requestPermissions(Audio604186.this,
									new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode
								);
								break;
							default: // No
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio604186.this,
					new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			// Permission has already been granted
			switch (requestCode)
			{
				case REQUEST_CODE_RINGTONE:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_CODE_NOTIFICATION_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_CODE_ALARM_SOUND:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Pending state is cleared only on the synchronous path; the async paths clear it in
			// their callbacks.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Used to hide the ringtone entry and to refuse ringtone requests on devices without a phone
	 * radio.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A device without a TelephonyManager is treated as having phone service, so the ringtone
		// option stays available.
		if (telephonyManager == null)
			return true;
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the fully mounted state passes; read-only media fails the check.
	 */
	private static boolean isExternalStorageMounted()
		{ return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()); }

	/**
	 * Turns a RingtoneManager type into the text used in error messages.
	 */
	private String getSoundTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		// Callers pass only the three RingtoneManager types; any other value throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private static String getEventName()
		{ return "Audio".toLowerCase() + "_event"; }

	private void playTrack(int index)
	{
		Playlist playlist = this.playlist;
		// The selection changes even without a service, so the list's current index follows the
		// tap when nothing can play yet.
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// Playback needs the row to exist in the adapter; an index with no item changes the
		// selection but plays nothing.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
		if (audioItem != null)
		{
			// Without a bound service nothing is started; only the index set above remains.
			if (audioService != null)
			{
				// The service gets this screen's playlist with auto-resume off and retries reset,
				// the same as the other play paths.
				audioService.setPlaylist(this.playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev528355.app520497.extra.TRACK_INDEX", index);

				startService(intent);
				// Dropped so the next title update looks the view up again.
				trackTitleView = null;

				// If not bound yet, the same play intent is used to bind; onServiceConnected then
				// refreshes the controls.
				if (!serviceBound)
				{
					bindRequested = true;
					// bindRequested is set with this bind, so onStart does not request a second
					// one.
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlaybackUi();
			}
		}
	}

	private void savePlaylist()
	{
		// The save is a start command to the manager with the fixed PLAYLIST_FILE name; its
		// PLAYLIST_SAVED broadcast is registered, but PlaylistManagerReceiver has no branch for
		// it.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.action.SAVE", null, this, Audio604186_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// The playlist is handed to the manager before the service starts, so it is in place when
		// the save request is handled.
		Audio604186_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The age limit goes as MAX_AGE_MILLISECS: onCreate passes ONE_DAY or 0 and onRestart ONE_DAY.
	 * The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts
	 * expandPlaylist.
	 */
	private void loadPlaylist(long skipIfLessThanMaxAge)
	{
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.action.LOAD", null, this, Audio604186_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.MAX_AGE_MILLISECS", skipIfLessThanMaxAge);
		startService(intent);
	}

	private void expandPlaylist()
	{
		// Built with the application context so the request does not hold this activity.
		Intent intent = new Intent("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio604186_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_ID;
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.name = getClass().getName();
		// The template playlist carries the current modes and is stored before the service is
		// started.
		Audio604186_PlaylistManager.setCurrentPlaylist(expander.build());
		// The four resource array ids let the manager build the items itself, and
		// SAVE_AFTER_EXPANDING asks it to write the result to PLAYLIST_FILE.
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILES_RES_ID", R.array.Audio604186_track_files);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio604186_track_titles);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio604186_track_descriptions);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio604186_track_types);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		intent.putExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// The spinner starts at once; the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshAnimation();
	}

	private void startRefreshAnimation()
	{
		// Before the options menu exists there is no item to animate, so progressActive records
		// the request and onCreateOptionsMenu replays it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressActive = false;
		}
		else
			progressActive = true;
	}

	private void stopRefreshAnimation()
	{
		// Collapsing needs the menu item, but the pending request is dropped in either case.
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressActive = false;
	}

	/**
	 * Acts only after setCurrentTimeText has looked up the time view at least once.
	 */
	private void stopBlinking()
	{
		if (blinkTask != null && currentTimeView != null)
		{
			// The time view is left visible even if the blink stopped while it was hidden.
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText records every title set, so onSaveInstanceState can save it and updatePlaybackUi
	 * can tell the no_track placeholder from other text.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * The time views are found lazily and stay cached for the activity's life; onStop drops only
	 * the title view and the seek bar.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * True whenever the service's playlist matches this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isPlayingThisPlaylist()
		{ return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()); }

	private void saveListPosition()
	{
		if (layoutManager == null)
			return;
		// -1 means no row is fully visible, for example an empty list, and is saved as 0 so
		// restore scrolls to the top.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		// List position and player state go to this activity's own preferences, separate from the
		// named file that holds shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(LIST_INDEX, index);
				if (playlist != null)
				{
					// The player state is stored by enum name and the current index may be -1 when
					// nothing is selected.
					editor.putString(PLAYER_STATE, playlist.playerState.name());
					editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Restores only the scroll row, from the same per-activity preferences saveListPosition
	 * writes.
	 */
	private void restoreListPosition()
	{
		int index = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// Defaults to row 0 when nothing was saved.
		if (prefs != null)
			index = prefs.getInt(LIST_INDEX, 0);
		else
			return;
		if (layoutManager != null)
			layoutManager.scrollToPosition(index);
	}

	/**
	 * Refreshes seek bar, times, title and buttons from the service; everything sits inside the
	 * seek bar check, so without that view nothing else is updated.
	 */
	private void updatePlaybackUi()
	{
		// The seek bar is always looked up again because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					// The bar's range is the duration and its progress the current position, both
					// from the service in the same units, so TimeFormatter formats both alike.
					seekBar.setMax(audioService.getDuration());

					// The now-playing text is filled in only when the title view is unknown or
					// shows the no_track placeholder, so a status or error message already shown
					// is kept.
					if (trackTitleView == null
						|| statusText == null
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int currentTime = audioService.getCurrentPosition();
					// -1 from the service means no position is known; the bar and label show zero.
					if (currentTime != -1)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormatter.format(duration));
					else
						setTotalTimeText("0:00");

					// Progress polling starts only while playing; progressUpdater reposts itself
					// every 1000 ms until playback stops or the service is gone.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
					seekBar.setProgress(0);
				// User seeks move the player only while it is playing this playlist; otherwise
				// only the time label follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				// The rows redraw so they reflect that this list is not the one the service plays.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only when the service is playing this playlist; exactly one of the two
		// buttons is visible.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Hands the loaded playlist to the audio service, keeping the service's current
	 * track selected when the service was playing a matching playlist.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null)
			{
				// Same-instance check: when the service already holds our current playlist object,
				// the index reselection below is skipped and only the player state and hand-over
				// happen.
				if (!audioServicePlaylist.isEqualTo(playlist))
				{
					// A service playlist that does not match the new one is left alone and nothing
					// is handed over, so playback of another screen's list is not replaced.
					if (!audioServicePlaylist.matches(newPlaylist))
						return;
					int selectedIndex = audioServicePlaylist.getCurrentIndex();
					// The service's index is trusted only while it still points at the item
					// actually playing; otherwise the new list is searched by item, then by URI,
					// and -1 means no match.
					if (selectedIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(selectedIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null)
						{
							selectedIndex = newPlaylist.indexOf(currentTrack);
							if (selectedIndex == -1)
								selectedIndex = newPlaylist.indexOfUri(currentTrack.uri);
						}
						else
							selectedIndex = -1;
					}
					// An unmatched or out-of-range index leaves the new playlist's own current
					// index as it was.
					if (newPlaylist.isValidIndex(selectedIndex))
						newPlaylist.setCurrentIndex(selectedIndex);
				}
				// The new playlist takes the service's playback state so the list rows show the
				// same play/pause state as the player.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			// Also reached when the service had no playlist at all; then the new list is handed
			// over with no index or state changes.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * These strings are stored keys and bundle keys; renaming one loses values already saved under
	 * the old name.
	 */
	private static final String PREFS_FILE_NAME = "net.mivorio.dev528355.app520497.AudioActivity";

	/**
	 * PLAYLIST_FILE names the saved playlist the manager loads, saves and expands into;
	 * PLAYLIST_ID is the id every list built here carries.
	 */
	private static final String PLAYLIST_FILE						= "Audio604186_playlist.json";
	private static final String PLAYLIST_ID							= "Audio604186/playlist_93";

	/**
	 * Keys in the activity's own preferences, written by saveListPosition.
	 */
	private static final String LIST_INDEX							= "listIndex";
	private static final String PLAYER_STATE						= "playerState";
	private static final String CURRENT_TRACK						= "currentTrack";

	/**
	 * Keys in the PREFS_FILE_NAME file, each holding an enum constant name.
	 */
	private static final String REPEAT_MODE_PREF					= "REPEAT_MODE";
	private static final String PLAYLIST_MODE_PREF					= "PLAYLIST_MODE";

	/**
	 * Bundle keys for the track info dialog and its fetch.
	 */
	private static final String GETTING_TRACK_INFO					= "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML						= "LastBad7Html";
	private static final String TRACK_INFO_SHOWING					= "ShowingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y					= "TrackInfoScrollY";
	private static final String TRACK_INFO_TITLE					= "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM					= "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST					= "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR						= "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST				= "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION				= "TrackInfoDescription";

	/**
	 * One hour is 60 × 60 × 1000 = 3,600,000 ms.
	 */
	private static final int ONE_HOUR								= 3600000;
	/**
	 * 86,400,000 ms still fits in an int (max 2,147,483,647) and widens to long when passed to
	 * loadPlaylist.
	 */
	private static final int ONE_DAY								= ONE_HOUR * 24;

	/**
	 * Managed dialog ids for showDialog and removeDialog; they must not match ids the superclass
	 * handles in onCreateDialog.
	 */
	private static final int TRACK_INFO_DIALOG						= 2;
	private static final int GETTING_TRACK_INFO_DIALOG				= 3;

	/**
	 * Bundle keys for the spinner, title line, refresh item and expandable flag.
	 */
	private static final String SHOW_PROGRESS						= "StartProgressWhenActionReady";
	private static final String STATUS_TEXT							= "StatusText";
	private static final String SHOW_REFRESH_MENU_ITEM				= "NeedRefreshAction";
	private static final String SHOW_EXPAND_MENU					= "PlaylistIsExpandable";

	// startActivityForResult requestCodes
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION	= 50;

	// Permission callback requestCodes
	private static final int REQUEST_CODE_RINGTONE					= 1;
	/**
	 * These codes also select the sound type in onRequestPermissionsResult and
	 * ensureStoragePermissionThenSet: 1 ringtone, 2 notification, 3 alarm.
	 */
	private static final int REQUEST_CODE_NOTIFICATION_SOUND		= 2;
	private static final int REQUEST_CODE_ALARM_SOUND				= 3;

	/**
	 * Shared by every instance; shouldShowAds asks it.
	 */
	private static MivorioActivity.AdPolicy adPolicy = new MivorioActivity.AdPolicy();

	int trackInfoScrollY;
	/**
	 * Texts of the info dialog, filled by showTrackInfo, saved in onSaveInstanceState and read
	 * back in onCreate.
	 */
	String dialogTitle;
	String dialogAlbum;
	String dialogArtist;
	String dialogYear;
	String dialogNotes;
	String dialogDescription;

	/**
	 * Non-null from the moment an info fetch is requested until its result is shown or it is
	 * cancelled.
	 */
	AudioItem gettingTrackInfo;
	TrackInfoTask trackInfoTask;
	/**
	 * volatile makes a write from any thread visible to readers on other threads.
	 */
	volatile String errorMessage;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True when a spinner was requested before the refresh menu item existed.
	 */
	private boolean progressActive;
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private boolean playlistExpandable;
	private String statusText;

	/**
	 * Set when the cache service connects and cancelled and cleared by onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PendingTask pendingCacheInfo;

	private LocalBroadcastManager localBroadcastManager;

	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private View trackInfoView;

	/**
	 * The list this screen shows; it may be replaced by the manager's playlist or by the service's
	 * own instance in onServiceConnected.
	 */
	private Playlist playlist;
	private boolean refreshPending;
	/**
	 * True while the info dialog is open or due to reopen; its OK button and cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 in both means no permission request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private boolean retainingInstance;
	private Toast toast = null;
	int playingIndex = -1;
	/**
	 * ARGB: alpha 0xDF is 223 of 255, about 87% opaque white, used until a theme colour replaces
	 * it.
	 */
	private int activeTextColor = 0xDFFFFFFF;
	private int inactiveTextColor = 0xDFFFFFFF;
	private int musicControlsBackgroundColor;
	/**
	 * serviceBound follows the connection callbacks and bindRequested follows the bind calls;
	 * onStop clears both together.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * All four start true; each gates both its row menu entry and its action in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareItemEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility the blink timer applies on its next tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Used to post dialog work so it runs after onPrepareDialog returns or after a result arrives.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	private int autoPlayTrack = -1;

	/**
	 * On connect the controls are refreshed, the playlists are reconciled so list and player share
	 * one object, and only then does any waiting auto-play or refresh run.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// serviceRef is read through get(); audioService may still be null afterwards, which
			// the checks below allow for.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// Reconnecting to a player paused on this playlist restarts the blinking time display
			// that onStop stopped.
			if (audioService != null
				&& isPlayingThisPlaylist()
				&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
					blinkTask.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				// A service with an empty or missing playlist is given ours without auto-resume,
				// so binding alone never starts playback.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else
				{
					if (playlist.matches(audioServicePlaylist))
					{
						// Adopting the service's instance keeps the list and the player on one
						// object, so index changes made by the service show up in the rows.
						playlist = audioServicePlaylist;
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio604186.this.recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.setPlaylist(audioServicePlaylist);
					}
				}

				// Auto-play waits until here when the intent arrived before the service was bound;
				// both flags are cleared so it cannot run twice.
				if (autoPlayTrack >= 0)
				{
					boolean isPlayingThisPlaylist = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending)
				{
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheServiceBound = true;
			// setCurrentFile selects audio_cache.dat and mergeAndDelete is given this screen's own
			// cache file name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio604186_cache.dat");
			// Each connection starts a new scan that reconciles cache records for this playlist;
			// onStop cancels it.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio604186.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			pendingCacheInfo = null;
		}
	};

	private boolean cacheServiceBound;

	// Toggles the current time display while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips visibility, so while paused the time alternates shown and hidden.
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			// Broadcasts for a playlist this screen is not showing are ignored, so another
			// screen's playback never updates these controls.
			if (!isPlayingThisPlaylist())
				return;

			// Each playback state sets the buttons, the blink timer and the seek bar, and the rows
			// redraw afterwards in every case.
			if ("net.mivorio.dev528355.app520497.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.STATE");
				intent.getIntExtra("net.mivorio.dev528355.app520497.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState constant name; a missing or unknown
				// value makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					// Preparing counts as playing for the buttons, so pause is shown while the
					// track loads.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stopped player blanks the title but keeps the no_track placeholder if
						// it is already shown.
						if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					// updatePlaybackUi restarts the one-second progress polling as playback
					// begins.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.start();
						break;
				}
				RecyclerView.Adapter adapter = Audio604186.this.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are skipped while the seek bar field is null, as it is after
				// onStop until updatePlaybackUi looks it up again.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("net.mivorio.dev528355.app520497.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String message = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. New text from a stopped player is blanked
				// unless the placeholder is showing.
				if (message == null || message.length() == 0)
					message = getString(R.string.no_track);
				else if (audioService != null
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					message = "";
				}
				setTrackTitle(message);
			}
			else if ("net.mivorio.dev528355.app520497.broadcast.ERROR".equals(action))
			{
				// The error text replaces the title line and stays until the next state or text
				// change sets it.
				String errorMessage = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			intent.getAction();
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if ("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// This has to be computed before the field is reassigned below, because it
				// compares against the playlist that was showing. A service with no playlist
				// counts as playing ours.
				boolean wasPlayingOurPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				// Modes are read before the swap so any fallback comes from the old playlist or
				// the service, and the loaded list then inherits the user's current choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio604186_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// The sync may select the service's current track in the new list before the
					// adapter sees it.
					syncWithServicePlaylist(playlist);

					// The adapter update also runs any pending auto-play, now against the new
					// list.
					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// The loaded playlist is written back right away, which refreshes the saved
					// copy that later loads compare against the one-day age.
					savePlaylist();

					// Handing the list over again after the sync keeps the service on the same
					// object the rows use.
					if (wasPlayingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updatePlaybackUi();

					// A paused player restarts the blinking time after the list has been replaced.
					if (audioService != null
						&& isPlayingThisPlaylist()
						&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
							blinkTask.start();
					}
				}
			}
			else if ("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A load that did not produce a playlist falls back to building it again from the
				// track resource arrays.
				expandPlaylist();
			}
			else if ("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same ordering as the loaded case. There is no savePlaylist here because
				// expandPlaylist already asks the manager to save after expanding.
				boolean wasPlayingOurPlaylist = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio604186_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistAdapter();

					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (wasPlayingOurPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}

				// The refresh spinner is stopped even when the manager returned no playlist, so it
				// cannot keep running after a failed expand.
				stopRefreshAnimation();
			}
			else if ("net.mivorio.dev528355.app520497.Audio604186.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusId = intent.getStringExtra("net.mivorio.dev528355.app520497.PlaylistManager.extra.STATUS");
				if (statusId != null)
				{
					// The STATUS extra must name a PlaylistStatus constant. Only an expand failure
					// affects this screen: it stops the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusId);
					switch (status)
					{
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
	 * After the superclass refresh the banner is reloaded into the container used in onCreate.
	 */
	@Override
	public void refreshAds()
	{
		super.refreshAds();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Scans this playlist off the UI thread, reading activity fields directly, and returns whether
	 * any cache record changed, which onPostExecute uses to redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask < Object, Integer, Object >
	{
		/**
		 * Set by the cache connection before execute.
		 */
		Audio604186 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			AudioService player = activity.audioService;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Cache settings are read once per scan.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean fetchOnStart = CacheSettings.isAutoDownloadEnabled();
				if (player != null)
				{
					AudioItem audioItem;
					// activeList says whether the service plays this list; the current flag below
					// is acted on only when it is true.
					boolean activeList = currentPlaylist.matches(player.getPlaylist());
					if (activeList)
						audioItem = player.getCurrentItem();
					else
						audioItem = AudioItem.empty();
					int count = currentPlaylist.size();
					changed = false;
					// The loop checks cancellation per item so onStop's cancel ends the scan
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String id = item.uri;
							boolean current = item.matches(audioItem);
							if (activity.audioCacheService.hasItem(id))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(id);
								// Reconciles cache records with the files on disk: a secondary
								// flag without its file is cleared, and a DOWNLOADED record either
								// gains the flag or drops back to NONE.
								if (cacheItem.downloaded)
								{
									boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!fileExists)
									{
										activity.audioCacheService.setDownloaded(id, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists)
										activity.audioCacheService.setDownloaded(id, true);
									else
										activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads restart on open only when fetch-on-start is
								// enabled and the item is remote and not live.
								if (fetchOnStart && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.downloadFile(item.uri);
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// A PLAYING or STREAMING state left on any item other than the
									// one the service is on is reset to STOPPED.
									if (!activeList || !current)
									{
										// Mark each unqueued STREAMING item as STOPPED.
										activity.audioCacheService.setState(id, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item gets its live state written here, after
							// the stored state was checked above.
							if (activeList && current)
							{
								if (player.isPlaying())
								{
									CacheItem.CacheState state;
									if (player.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setState(id, state);
									changed = true;
								}
								else if (player.isPaused())
								{
									activity.audioCacheService.setState(id, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a player only the file reconciliation runs; play states are left as
					// stored.
					int count = currentPlaylist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String id = item.uri;
							if (activity.audioCacheService.hasItem(id))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(id);
								if (cacheItem.downloaded)
								{
									boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									// Without a service only the file reconciliation runs; records
									// whose files still match are skipped and do not count as
									// changes.
									if (fileExists)
										continue;
									activity.audioCacheService.setDownloaded(id, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (fileExists)
										activity.audioCacheService.setDownloaded(id, true);
									else
										activity.audioCacheService.setState(id, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object changed)
		{
			// The rows refresh only for a finished scan that changed something.
			if (!isCancelled() && (Boolean)changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist == null)
			return;
		// An invalid position produces no menu at all.
		if (!playlist.isValidIndex(position))
			return;
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null)
		{
			// The row's title is the header; the info entry is offered only when an item exists.
			menu.setHeaderTitle(audioItem.title);
			// Group ids here must match the cases in onContextItemSelected: 6 info, 1 ringtone, 2
			// notification, 3 alarm, 4 share.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		// The ringtone entry needs a phone radio; setAsSound checks it again for requests that
		// reach it another way.
		if (ringtoneEnabled && hasPhoneService())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareItemEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions mean no row and are ignored.
		if (position >=0)
		{
			// A tap plays the row at once through playTrack.
			playTrack(position);

			{
				getEventName();
				getString(R.string.Audio604186_activity_title);
				Analytics.logEvent("Audio", "Play", "Audio604186");
			}
		}
	}

	/**
	 * Posted on the seek bar's queue, so it runs on the UI thread; each run posts the next one
	 * while the service reports playing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			// The seek bar is cleared in onStop, which ends the polling.
			if (seekBar != null)
			{
				int currentTime = audioService.getCurrentPosition();
				if (currentTime != -1)
				{
					seekBar.setProgress(currentTime);
					setCurrentTimeText(TimeFormatter.format(currentTime));
				}
				else
				{
					seekBar.setProgress(currentTime);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Returns the class names from the activity_000_classes array.
	 */
	@Override
	public String[] getActivityClasses()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

}
