/*
 * Handles one request at a time on IntentService's worker thread. It validates the AudioItem and
 * picks the source: an asset, optionally under a folder, or the path AudioService reports for a
 * downloaded copy. It creates a MediaStore audio entry flagged for the chosen sound type, streams
 * the bytes into it, and only then makes it the system default. How the entry and file are created
 * depends on the Android version. Early rejections, an IOException and a SecurityException each
 * end in an ERROR broadcast, and success ends in RINGTONE_SET.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification sound or alarm (AUDIO_ITEM, AUDIO_FOLDER for an
 * asset's folder, RINGTONE_TYPE a RingtoneManager type): copies the asset, or a remote file's
 * downloaded copy, to the shared Ringtones / Notifications / Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. Broadcasts RINGTONE_SET, or ERROR with
 * the reason (a live stream, a remote file not downloaded, a failed copy or write).
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.mivorio.dev528355.app520497.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    /** On RINGTONE_SET: the MediaStore uri of the new sound. */
    public static final String EXTRA_URI = PREFIX + "URI";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type means TYPE_RINGTONE; any value other than the three types gets the
        // ringtone name and folder but none of the IS_ flags below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        if (item == null || item.uri == null) {
            sendError(type, getString(R.string.error_invalid_parameters));
            return;
        }
        // A live stream has no file to copy, so it is refused before any storage work.
        if (item.type.isLiveStream()) {
            sendError(type, getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        // For a remote item, a null path means there is no local copy, which the next check turns
        // into an error.
        String downloaded = item.isAsset() ? null : AudioService.getDownloadedPath(item);
        if (!item.isAsset() && downloaded == null) {
            sendError(type, getString(R.string.unable_to_set_not_downloaded, typeName));
            return;
        }
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        // An empty or missing track title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        try {
            // Android 10 and later: the MediaStore places the file in the shared folder and hands
            // out a stream to it; before, the file is written there and its path recorded.
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH is the public folder name, such as Environment.DIRECTORY_RINGTONES
                // ("Ringtones"), so the MediaStore places the file in that shared folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri != null ? resolver.openOutputStream(uri) : null;
            } else {
                // An existing file with the same name in that folder is truncated and overwritten
                // by the FileOutputStream.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File target = new File(dir, name);
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new IOException("cannot create " + dir);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                // getContentUriForPath chooses the internal or external audio table from where the
                // path lies.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
            if (uri == null || out == null)
                throw new IOException("the MediaStore refused " + name);
            // For an asset, a folder "tones" and uri "bell.mp3" give "tones/bell.mp3"; a null or
            // empty folder uses the uri as it stands.
            String asset = folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri;
            // The output opened above is a resource here as o, so it is closed once the copy
            // finishes or fails; a read or write failure reaches the IOException handler.
            try (InputStream in = item.isAsset() ? getAssets().open(asset) : new FileInputStream(downloaded); OutputStream o = out) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    o.write(buffer, 0, n);
            }
            // The default is changed only after the whole copy succeeded. Writing it needs the
            // WRITE_SETTINGS permission; a refusal arrives as SecurityException and is reported as
            // ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_TYPE, type);
            result.putExtra(EXTRA_URI, uri.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        } catch (IOException | SecurityException e) {
            // Every storage or permission failure gets the same unable_to_set_sound message,
            // naming only the sound type.
            sendError(type, getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * The type travels with the error so a receiver can tell which request failed; the message
     * uses AudioService's extra key, so one key serves both.
     */
    private void sendError(int type, String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        error.putExtra(EXTRA_RINGTONE_TYPE, type);
        error.putExtra(AudioService.EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
