package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Action, extra and error names are this prefix plus a suffix such as "AUDIO_ITEM" or "ERROR".
     */
    private static final String NAME = "com.ixlerel.dev5820.app645061.SetRingtoneService.";

    /** The device's MediaStore, as far as setting a sound needs it. */
    public static final class MediaStoreProvider extends ContentProvider {
        /**
         * Row ids are 1-based positions in this list; the first insert returns id 1, the third id
         * 3.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The values are copied, so later changes to the caller's object do not alter the
            // stored row.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        private ContentValues row(Uri uri) {
            // Maps an id back to its list index, so id 3 reads rows.get(2); a URI with an unknown
            // id throws IndexOutOfBoundsException.
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public String getType(Uri uri) {
            // Answers with the MIME type stored in the inserted row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the path stored in DATA read-only, whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(row(uri).getAsString(MediaStore.MediaColumns.DATA)),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Queries return no cursor, and update and delete report zero rows changed.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private MediaStoreProvider mediaStore;

    @Before
    public void device() {
        // Registering under the real authority routes the service's MediaStore calls through the
        // content resolver to this provider.
        mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    private void setAs(String asset, int type) {
        // Wraps an asset-backed AudioItem with an explicit null folder and the requested type.
        host.start(new Intent(app, SetRingtoneService.class)
                .putExtra(NAME + "AUDIO_ITEM", new AudioItem("Welcome", "", asset, AudioItem.Source.ASSET, "", "", ""))
                .putExtra(NAME + "AUDIO_FOLDER", (String) null)
                .putExtra(NAME + "RINGTONE_TYPE", type));
    }

    @Test
    public void anAssetBecomesTheDefaultSoundOfEachType() {
        // The three arrays are parallel: index i pairs a ringtone type with its public folder and
        // its MediaStore flag column.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // Recorded once before the loop, so sent.get(i) is the broadcast from the i-th call.
        List<Intent> sent = Host.record(NAME + "RINGTONE_SET", NAME + "ERROR");
        for (int i = 0; i < types.length; i++) {
            setAs("welcome.wav", types[i]);

            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "welcome.wav");
            // Over 1000 bytes shows real asset content was copied, not just an empty file created.
            assertTrue(file.length() > 1000);
            assertEquals(NAME + "RINGTONE_SET", sent.get(i).getAction());
            // The default URI read back from settings is mapped to a provider row, which proves
            // the default points at the row the service inserted.
            ContentValues row = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
        }
    }

    @Test
    public void aRemoteTrackThatIsNotCachedIsFetchedFromItsUrl() throws Exception {
        byte[] audio = "ID3 served audio".getBytes();
        List<Intent> sent = Host.record(NAME + "RINGTONE_SET", NAME + "ERROR");
        // The server closes as soon as host.start returns, so the checks below pass only if the
        // download finished within that call.
        try (LocalServer server = new LocalServer().serve("/music/evening.mp3", 200, "audio/mpeg", audio)) {
            // The URL is a FILE source not present locally, so the service has to fetch it over
            // HTTP.
            host.start(new Intent(app, SetRingtoneService.class)
                    .putExtra(NAME + "AUDIO_ITEM", new AudioItem("Evening", "", LocalServer.BASE + "/music/evening.mp3",
                            AudioItem.Source.FILE, "", "", ""))
                    .putExtra(NAME + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        }

        assertEquals(NAME + "RINGTONE_SET", sent.get(0).getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "evening.mp3");
        // The saved file must match the served bytes exactly; its name is taken from the URL's
        // last path segment.
        assertArrayEquals(audio, Files.readAllBytes(file.toPath()));
        ContentValues row = mediaStore.row(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
    }

    @Test
    public void aMissingAssetIsAnError() {
        List<Intent> sent = Host.record(NAME + "RINGTONE_SET", NAME + "ERROR");

        // The assets contain no missing.wav, so copying it fails.
        setAs("missing.wav", RingtoneManager.TYPE_ALARM);

        assertEquals(NAME + "ERROR", sent.get(0).getAction());
        // The error message has to name the asset that could not be found.
        assertTrue(sent.get(0).getStringExtra(NAME + "ERROR_MESSAGE").contains("missing.wav"));
    }
}
