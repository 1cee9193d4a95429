package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The screens walk: every AudioNNNNNN screen in R.array.activity_000_classes is opened from the
 * launcher and its jobs are pressed in turn: the tracks are listed, the first plays (the real
 * AudioService, bound as the screen binds it, reports playing), next, shuffle and repeat (a toast
 * and a changed indicator), track info on an asset track (the dialog shows its title), share (a
 * chooser or send intent) and the ringtone context item (SetRingtoneService started or a
 * permission asked). Every screen is walked; the failures are reported together, each naming its
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensWalkTest {
	private static final String PACKAGE = "net.mivorio.dev528355.app520497.";

	private Application app;

	/** The host's part: media info, the local media server, the services a screen starts. */
	private AppHost host;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		host = new AppHost(app);
		host.start();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void walksEveryScreen() {
		List<String> failures = new ArrayList<>();
		int walked = 0;
		for (String className : app.getResources().getStringArray(R.array.activity_000_classes)) {
			String screen = className.substring(className.lastIndexOf('.') + 1);
			if (!screen.matches("Audio\\d+"))
				continue;
			walked++;
			try {
				walk(className);
			} catch (Throwable e) {
				StringBuilder where = new StringBuilder();
				for (StackTraceElement element : e.getStackTrace())
					if (element.getClassName().startsWith(PACKAGE) && where.length() < 400)
						where.append("\n      at ").append(element);
				failures.add(screen + ": " + e + where);
			} finally {
				host.stopServices();
			}
		}
		if (!failures.isEmpty())
			fail(failures.size() + " of " + walked + " screens failed the walk:\n  " + String.join("\n  ", failures));
	}

	private void walk(String className) throws Exception {
		// Open it from the launcher.
		ActivityController<MainActivity> launcherController = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity launcher = launcherController.get();
		int row = Arrays.asList(launcher.getActivityClasses()).indexOf(className);
		assertTrue("the launcher does not list it", row >= 0);
		View launcherRow = rowView((RecyclerView) launcher.findViewById(R.id.recycler), row);
		assertNotNull("the launcher shows no row " + row + " for it", launcherRow);
		launcherRow.performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertNotNull("tapping its launcher row started nothing", started);
		assertEquals("tapping its launcher row started another screen", className, started.getComponent().getClassName());

		host.startServices();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(className);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, started).setup();
		Activity activity = controller.get();
		try {
			walkScreen(activity);
		} finally {
			controller.pause().stop().destroy();
			launcherController.pause().stop().destroy();
			idle(10);
		}
	}

	private void walkScreen(Activity activity) throws Exception {
		AudioService service = host.audio.get();
		// It binds the player and the audio cache (whose connection runs the screen's cache sync).
		assertEquals("bound services", 2, shadowOf(app).getBoundServiceConnections().size());

		// Its tracks are listed (an expandable list is loaded and expanded by its manager first).
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertNotNull("no R.id.recycler", recycler);
		for (int i = 0; i < 50 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++)
			host.pump(20);
		assertNotNull("the track list has no adapter", recycler.getAdapter());
		assertTrue("the track list is empty", recycler.getAdapter().getItemCount() > 0);
		assertTrue("the track list's adapter is not a PlaylistAdapter", recycler.getAdapter() instanceof PlaylistAdapter);
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		View first = rowView(recycler, 0);
		assertNotNull("no row is shown for the first track", first);
		assertTrue("the first row does not show the first track's title '" + adapter.getItem(0).title + "'",
				findText(first, adapter.getItem(0).title));

		// Play the first track: the service reports playing it.
		first.performClick();
		for (int i = 0; i < 20 && !service.isPlaying(); i++)
			host.pump(20);
		assertTrue("tapping the first track did not play it (service state " + service.getState() + ")", service.isPlaying());
		AudioItem playing = service.getCurrentItem();
		assertTrue("the service plays another track than the first", AudioItem.areSame(adapter.getItem(0), playing));
		// The playlist carries the screen's key and class, which the managers and the notification read.
		assertTrue("the playlist has no id", service.getPlaylist().id != null && service.getPlaylist().id.startsWith(
				activity.getClass().getSimpleName() + "/"));
		assertEquals("the playlist's screen", activity.getClass().getName(), service.getPlaylist().name);

		// The seek bar follows the playing track: its range is the track's duration.
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		assertNotNull("no R.id.seekbar", seekBar);
		assertEquals("the seek bar's range", service.getDuration(), seekBar.getMax());

		// The current time shows steadily while playing, blinks while paused, and shows again on play.
		TextView time = activity.findViewById(R.id.time_current);
		for (int i = 0; i < 10; i++, idle(100))
			assertEquals("the current time blinks while playing", View.VISIBLE, time.getVisibility());
		click(activity, R.id.pause, "pause");
		assertEquals("pause did not pause", AudioService.PlaybackState.Paused, service.getState());
		List<Integer> blinks = new ArrayList<>();
		for (int i = 0; i < 15; i++, idle(100))
			blinks.add(time.getVisibility());
		assertTrue("the current time does not blink while paused " + blinks,
				blinks.contains(View.INVISIBLE) && blinks.contains(View.VISIBLE));
		click(activity, R.id.play, "play");
		for (int i = 0; i < 20 && !service.isPlaying(); i++)
			host.pump(20);
		assertTrue("play did not resume", service.isPlaying());
		assertEquals("the current time is left hidden on play", View.VISIBLE, time.getVisibility());

		// Next: the service moves on to another track.
		if (adapter.getItemCount() > 1) {
			click(activity, R.id.next, "next");
			for (int i = 0; i < 20 && AudioItem.areSame(playing, service.getCurrentItem()); i++)
				host.pump(20);
			assertTrue("next did not move the player on from '" + playing.title + "'",
					!AudioItem.areSame(playing, service.getCurrentItem()));
		}

		// Shuffle and repeat: each press shows a toast and changes its indicator.
		toggle(activity, R.id.indicator_shuffle, "shuffle");
		toggle(activity, R.id.indicator_repeat, "repeat");

		// Track info on an asset track: the dialog shows its title.
		int asset = -1;
		for (int i = 0; i < adapter.getItemCount() && asset == -1; i++)
			if (adapter.getItem(i).isAsset())
				asset = i;
		assertTrue("the list holds no asset track", asset != -1);
		AudioItem assetItem = adapter.getItem(asset);
		contextItem(activity, recycler, asset, R.string.audio_context_menu_track_info);
		Dialog shown = null;
		for (int i = 0; i < 100 && shown == null; i++) {
			host.pump(20);
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != null && latest.isShowing() && findText(latest.getWindow().getDecorView(), assetItem.title))
				shown = latest;
			else
				Thread.sleep(10);
		}
		assertNotNull("the track info dialog did not show the title '" + assetItem.title + "'", shown);
		shown.dismiss();
		idle(10);

		// Share: the options menu's share item, or the track's share context item.
		MenuBuilder options = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(options);
		activity.onPrepareOptionsMenu(options);
		MenuItem share = options.findItem(R.id.share);
		if (share != null && share.isVisible())
			activity.onOptionsItemSelected(share);
		else
			contextItem(activity, recycler, 0, R.string.audio_context_menu_share);
		idle(10);
		Intent sharing = shadowOf(activity).getNextStartedActivity();
		assertNotNull("share started nothing", sharing);
		Intent send = Intent.ACTION_CHOOSER.equals(sharing.getAction())
				? (Intent) sharing.getParcelableExtra(Intent.EXTRA_INTENT) : sharing;
		assertNotNull("the share chooser holds no intent", send);
		assertEquals("share did not send", Intent.ACTION_SEND, send.getAction());
		CharSequence text = send.getCharSequenceExtra(Intent.EXTRA_TEXT);
		assertTrue("share sent no text", text != null && text.length() > 0);

		// The ringtone context item on the asset track: SetRingtoneService is started or a
		// permission is asked (write settings, storage).
		host.otherServices.clear();
		contextItem(activity, recycler, asset, R.string.audio_context_menu_ringtone);
		host.pump(20);
		Intent next = shadowOf(activity).getNextStartedActivity();
		boolean ringtoneStarted = false;
		for (Intent intent : host.otherServices)
			ringtoneStarted |= intent.getComponent() != null
					&& SetRingtoneService.class.getName().equals(intent.getComponent().getClassName());
		boolean settingsAsked = next != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(next.getAction());
		boolean permissionAsked = shadowOf(activity).getLastRequestedPermission() != null;
		assertTrue("the ringtone item neither started SetRingtoneService nor asked a permission (toast: "
				+ ShadowToast.getTextOfLatestToast() + ")", ringtoneStarted || settingsAsked || permissionAsked);
	}

	/**
	 * Track info asked on an asset track of an expandable list, and the screen recreated (rotated)
	 * before the lookup ends: the restored progress dialog looks the track up again while the
	 * new screen's playlist is still being loaded by its manager.
	 */
	@Test
	public void trackInfoSurvivesARotationBeforeThePlaylistIsBack() throws Exception {
		host.startServices();
		ActivityController<Audio602808> controller = Robolectric.buildActivity(Audio602808.class).setup();
		try {
			RecyclerView recycler = controller.get().findViewById(R.id.recycler);
			for (int i = 0; i < 50 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++)
				host.pump(20);
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			int asset = 0;
			while (!adapter.getItem(asset).isAsset())
				asset++;
			// The lookup waits in its own executor, so it is still pending when the screen goes.
			ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
			selectContextItem(controller.get(), recycler, asset, R.string.audio_context_menu_track_info);
			controller.recreate();
			// Android restores the progress dialog here (Robolectric keeps no managed dialogs).
			controller.get().showDialog(3);
			assertTrue("the progress dialog is not shown again", ShadowDialog.getLatestDialog().isShowing());
		} finally {
			controller.pause().stop().destroy();
			host.stopServices();
		}
	}

	/**
	 * A screen of an expandable list recreated (rotated) after its manager loaded it: the new
	 * screen lists the playlist the manager holds at once and does not load it again.
	 */
	@Test
	public void aRecreatedScreenListsThePlaylistItsManagerHolds() {
		host.startServices();
		ActivityController<Audio604159> controller = Robolectric.buildActivity(Audio604159.class).setup();
		try {
			RecyclerView recycler = controller.get().findViewById(R.id.recycler);
			for (int i = 0; i < 50 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++)
				host.pump(20);
			int listed = recycler.getAdapter().getItemCount();
			controller.recreate();
			recycler = controller.get().findViewById(R.id.recycler);
			assertTrue("the recreated screen does not list the manager's playlist",
					recycler.getAdapter() != null && recycler.getAdapter().getItemCount() == listed);
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
				assertTrue("the recreated screen loads its playlist again", !String.valueOf(started.getAction()).endsWith(".action.LOAD"));
		} finally {
			controller.pause().stop().destroy();
			host.stopServices();
		}
	}

	/**
	 * The screens that stop the time's blink in onStop: paused while hidden by the blink, left, and
	 * played on from the notification, they show the time again on return.
	 */
	@Test
	public void theTimeShowsAgainAfterAStopWhilePaused() {
		for (Class<? extends Activity> screen : Arrays.asList(Audio602866.class, Audio604164.class, Audio604230.class)) {
			host.startServices();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
			try {
				AudioService service = host.audio.get();
				RecyclerView recycler = controller.get().findViewById(R.id.recycler);
				for (int i = 0; i < 50 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++)
					host.pump(20);
				rowView(recycler, 0).performClick();
				for (int i = 0; i < 20 && !service.isPlaying(); i++)
					host.pump(20);
				click(controller.get(), R.id.pause, "pause");
				TextView time = controller.get().findViewById(R.id.time_current);
				for (int i = 0; i < 10 && time.getVisibility() == View.VISIBLE; i++)
					idle(100);
				controller.pause().stop();
				app.startService(new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class));
				host.pump(20);
				controller.restart().resume();
				host.pump(20);
				assertTrue(screen.getSimpleName() + ": play did not resume", service.isPlaying());
				assertEquals(screen.getSimpleName() + ": the current time is left hidden", View.VISIBLE, time.getVisibility());
			} finally {
				controller.pause().stop().destroy();
				host.stopServices();
			}
		}
	}

	/**
	 * Track info on an asset track whose file cannot be opened, after another track's info was
	 * shown: the progress dialog goes, and an info dialog, if shown, names this track and not the
	 * other track's description.
	 */
	@Test
	public void trackInfoOnAMissingAssetEndsItsProgressDialog() throws Exception {
		List<String> failures = new ArrayList<>();
		for (Class<? extends Activity> type : Arrays.asList(Audio602828.class, Audio602840.class, Audio604163.class,
				Audio604180.class, Audio604181.class, Audio604187.class, Audio604190.class, Audio604207.class, Audio604221.class)) {
			host.startServices();
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
			AudioItem missing = null;
			String uri = null;
			try {
				Activity activity = controller.get();
				RecyclerView recycler = activity.findViewById(R.id.recycler);
				for (int i = 0; i < 50 && (recycler.getAdapter() == null || recycler.getAdapter().getItemCount() == 0); i++)
					host.pump(20);
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				int first = -1, last = -1;
				for (int i = 0; i < adapter.getItemCount(); i++)
					if (adapter.getItem(i).isAsset()) {
						last = i;
						first = first == -1 ? i : first;
					}
				contextItem(activity, recycler, first, R.string.audio_context_menu_track_info);
				for (int i = 0; i < 100 && shadowOf(activity).getDialogById(2) == null; i++)
					host.pump(20);
				shadowOf(activity).getDialogById(2).cancel();
				// Android prepares a managed dialog on every showDialog; Robolectric only a new one.
				activity.removeDialog(2);
				missing = adapter.getItem(last);
				uri = missing.uri;
				missing.uri = "missing_" + uri;
				contextItem(activity, recycler, last, R.string.audio_context_menu_track_info);
				host.pump(100);
				Dialog progress = shadowOf(activity).getDialogById(3);
				Dialog info = shadowOf(activity).getDialogById(2);
				String other = adapter.getItem(first).description;
				if (progress != null && progress.isShowing())
					failures.add(type.getSimpleName() + ": the progress dialog stays");
				else if (info != null && info.isShowing() && (!findText(info.getWindow().getDecorView(), missing.title)
						|| first != last && findText(info.getWindow().getDecorView(), other)))
					failures.add(type.getSimpleName() + ": the info dialog does not show only '" + missing.title + "'");
			} finally {
				if (missing != null)
					missing.uri = uri;
				controller.pause().stop().destroy();
				host.stopServices();
			}
		}
		assertTrue(failures.toString(), failures.isEmpty());
	}

	/** Presses an indicator: a new toast shows and the indicator looks different. */
	private void toggle(Activity activity, int id, String name) {
		View indicator = activity.findViewById(id);
		assertNotNull("no " + name + " indicator", indicator);
		List<Object> before = looks(indicator);
		int toasts = ShadowToast.shownToastCount();
		click(activity, id, name);
		assertTrue(name + " showed no toast", ShadowToast.shownToastCount() > toasts);
		String toast = ShadowToast.getTextOfLatestToast();
		assertTrue(name + " showed an empty toast", toast != null && toast.length() > 0);
		assertTrue(name + " did not change its indicator (" + before + ")", !before.equals(looks(indicator)));
	}

	/** What an indicator shows: its image, tint, alpha and state. */
	private static List<Object> looks(View view) {
		List<Object> looks = new ArrayList<>();
		if (view instanceof ImageView) {
			ImageView image = (ImageView) view;
			Drawable drawable = image.getDrawable();
			looks.add(drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId());
			looks.add(drawable);
			looks.add(image.getColorFilter());
			looks.add(image.getImageAlpha());
			looks.add(image.getImageTintList());
		}
		looks.add(view.getAlpha());
		looks.add(view.isSelected());
		looks.add(view.isActivated());
		looks.add(view.isEnabled());
		looks.add(view.getContentDescription());
		looks.add(view.getBackground());
		return looks;
	}

	private void click(Activity activity, int id, String name) {
		View view = activity.findViewById(id);
		assertNotNull("no " + name + " button", view);
		assertTrue(name + " is not clickable", view.performClick());
		host.pump(20);
	}

	/** Opens the row's context menu and selects the item with that title. */
	private void contextItem(Activity activity, RecyclerView recycler, int position, int titleId) {
		selectContextItem(activity, recycler, position, titleId);
		host.pump(20);
	}

	private void selectContextItem(Activity activity, RecyclerView recycler, int position, int titleId) {
		String title = activity.getString(titleId);
		View row = rowView(recycler, position);
		assertNotNull("no row for track " + position, row);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row.createContextMenu(menu);
		MenuItem item = null;
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(String.valueOf(menu.getItem(i).getTitle()));
			if (title.contentEquals(String.valueOf(menu.getItem(i).getTitle())))
				item = menu.getItem(i);
		}
		assertNotNull("the context menu of track " + position + " has no '" + title + "' item " + titles, item);
		activity.onContextItemSelected(item);
	}

	/** The row view at that adapter position, scrolled to and laid out. */
	private static View rowView(RecyclerView recycler, int position) {
		idle(10);
		recycler.scrollToPosition(position);
		idle(10);
		RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(position);
		if (holder == null) {
			recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			recycler.layout(0, 0, 480, 800);
			holder = recycler.findViewHolderForAdapterPosition(position);
		}
		return holder == null ? null : holder.itemView;
	}

	private static boolean findText(View view, String text) {
		if (text == null)
			return false;
		if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (findText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	private static void idle(long millis) {
		AppHost.idle(millis);
	}
}
