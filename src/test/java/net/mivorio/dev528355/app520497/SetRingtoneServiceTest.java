/*
 * Runs SetRingtoneService's intent handling directly and checks the local broadcast it answers
 * with. setUp registers a receiver for the RINGTONE_SET and ERROR actions that appends each intent
 * to received. set builds one request from an item and a ringtone type, handles it synchronously,
 * drains the main looper so the broadcast arrives, and takes the single result. The tests then
 * check that an asset track becomes the default ringtone with the asset's exact bytes, and that a
 * live stream or a remote file not downloaded is refused with a message.
 */
package net.mivorio.dev528355.app520497;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Actions and extras of the service are all named with this prefix.
	 */
	private static final String PREFIX = "net.mivorio.dev528355.app520497.SetRingtoneService.";

	private Application app;
	/**
	 * Filled by the receiver and drained by set, so it is empty between requests.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent set(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so the result only reaches the
		// receiver after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		// Each request must answer with exactly one broadcast; removing it leaves the list empty
		// for the next call in the same test.
		assertEquals(1, received.size());
		return received.remove(0);
	}

	@Test
	public void setsAnAssetTrackAsRingtone() throws IOException {
		Intent result = set(new AudioItem("tone_440.ogg", "Tone", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "RINGTONE_SET", result.getAction());
		Uri uri = Uri.parse(result.getStringExtra(PREFIX + "URI"));
		// The stored default URI is compared without its user id, so it can equal the plain URI
		// the service broadcast.
		assertEquals(uri, ContentProvider.getUriWithoutUserId(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)));
		// The content behind the URI must be byte for byte the asset that was chosen.
		assertArrayEquals(read(app.getAssets().open("tone_440.ogg")), read(app.getContentResolver().openInputStream(uri)));
	}

	/**
	 * Reads the stream to its end in 8192-byte chunks and closes it; the stream stays open if a
	 * read throws.
	 */
	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	@Test
	public void refusesALiveStreamAndARemoteFileNotDownloaded() {
		Intent result = set(new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.Type.LIVE_STREAM), RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", result.getAction());
		assertEquals("A live stream can't be set as alarm sound", result.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE"));

		result = set(new AudioItem("http://127.0.0.1:9/a.mp3", "Remote", "", AudioItem.Type.REMOTE_FILE), RingtoneManager.TYPE_NOTIFICATION);
		assertEquals(PREFIX + "ERROR", result.getAction());
		assertEquals("Download the track first to set it as notification sound", result.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE"));
		// The refused request leaves no notification sound set.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
