package com.ixlerel.dev5820.app645061;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound (RINGTONE_TYPE, RingtoneManager's
 * type): copies it (AUDIO_ITEM: an asset, relative to AUDIO_FOLDER when one is set, else the
 * audio cache's file for its url, or the url itself when the cache has no copy) to the shared
 * storage's folder for that sound, makes it known to the MediaStore as that kind of sound, sets it
 * as the default, and broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    private static final String NAME = "com.ixlerel.dev5820.app645061.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each extra is keyed as NAME plus its name. A missing type means a ringtone.
        AudioItem item = intent.getParcelableExtra(NAME + "AUDIO_ITEM");
        String folder = intent.getStringExtra(NAME + "AUDIO_FOLDER");
        int type = intent.getIntExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            setAs(item, folder, type);
            result = new Intent(NAME + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // A missing item or any failure ends here, so a client gets one broadcast, either
            // ERROR or RINGTONE_SET.
            result = new Intent(NAME + "ERROR");
            result.putExtra(NAME + "ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setAs(AudioItem item, String folder, int type) throws IOException {
        // The file takes the url's last path segment as its name: ".../tones/bell.mp3" becomes
        // bell.mp3 in that sound's folder.
        String name = Uri.parse(item.url).getLastPathSegment();
        File target = new File(Environment.getExternalStoragePublicDirectory(folderFor(type)), name);
        target.getParentFile().mkdirs();
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        }
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Only the chosen type's flag is true and IS_MUSIC is false, so the file is listed as that
        // kind of sound, not as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
        // A null uri means no row was inserted. It is raised as an IOException so the ERROR
        // broadcast carries the message.
        if (uri == null) {
            throw new IOException("The media store did not take " + target);
        }
        // This needs the row's content uri, not the file path, which is why the insert comes
        // first.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * The track's audio: the asset, the file that the audio cache downloaded for its url, or else
     * the url's stream.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset paths are relative to the assets root. A null or empty folder makes item.url
            // itself the path.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        AudioCacheMap cache = new AudioCacheMap();
        File cached = new File(cache.getDirectory(), cache.makeFilename(item.url));
        // The cache map is not loaded here. Only the file name it makes for the url is checked, so
        // any file at that path is used.
        return cached.exists() ? new FileInputStream(cached) : new URL(item.url).openStream();
    }

    /**
     * Every type other than notification or alarm, TYPE_RINGTONE included, goes to the Ringtones
     * folder.
     */
    private static String folderFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
