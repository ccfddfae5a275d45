package com.ixlerel.dev5820.app645061;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

// A screen tall enough for all the rows
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1000dp")
public class Audioplayer_1585261672_69c6957bfcTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * What the server returns for the feed. A test can swap it before a refresh.
     */
    private final AtomicReference<String> feed = new AtomicReference<>(Audioplayer_1585261672_69c6957bfc_PlaylistManagerTest.FEED);
    private LocalServer server;
    private ActivityController<Audioplayer_1585261672_69c6957bfc> controller;
    private Audioplayer_1585261672_69c6957bfc screen;

    @Before
    public void device() throws Exception {
        server = new LocalServer().handle("/podcast.xml", exchange ->
                LocalServer.send(exchange, 200, "application/rss+xml", feed.get().getBytes("UTF-8")));
        // Every track lasts ten seconds here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        host.bind(AudioService.class);
    }

    @After
    public void stop() {
        server.close();
    }

    private void start() {
        // setup runs the screen through to resumed. drain then lets the playlist load.
        controller = Robolectric.buildActivity(Audioplayer_1585261672_69c6957bfc.class).setup();
        screen = controller.get();
        host.drain();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.drain();
    }

    /** Long-presses the row and picks the context menu's item with that title. */
    private void contextMenu(int position, int titleId) {
        row(position).performLongClick();
        // The long press opens the context menu as the latest dialog.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItemAtPosition(i).toString().equals(app.getString(titleId))) {
                shadowOf(items).performItemClick(i);
                host.drain();
                return;
            }
        }
        // Fails the test when no item has that title.
        throw new AssertionError("No " + app.getString(titleId) + " in the context menu");
    }

    @Test
    public void startsWithTheTracksOfItsArrays() {
        start();

        assertEquals("Audio Player", screen.getSupportActionBar().getTitle());
        // Five rows, Episode 1 from the feed among them. The refresh test drops it to four.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Welcome", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Live radio", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((TextView) row(3).findViewById(R.id.row_title)).getText().toString());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shown(R.id.play));
        assertFalse(shown(R.id.pause));
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() {
        start();

        row(0).performClick();
        host.drain();
        assertEquals("Welcome", text(R.id.track_title));
        // Ten seconds from the media info provider shows as 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertTrue(row(0).isActivated());

        click(R.id.pause);
        assertTrue(shown(R.id.play));
        assertTrue(host.service(AudioService.class).isPaused());

        click(R.id.next);
        assertEquals("Evening", text(R.id.track_title));
        assertTrue(host.service(AudioService.class).isPlaying());
        click(R.id.prev);
        assertEquals("Welcome", text(R.id.track_title));
    }

    @Test
    public void nextOrPreviousBeforeThePlaylistIsThereSaySo() {
        // No drain here, so the playlist has not loaded when Next is pressed.
        controller = Robolectric.buildActivity(Audioplayer_1585261672_69c6957bfc.class).setup();
        screen = controller.get();

        screen.findViewById(R.id.next).performClick();

        assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffleAndRepeatModesStayAcrossARestart() {
        start();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // From repeat-all, the first press turns repeat off and the second sets one track, as
        // checked later.
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // A full teardown, so the modes must come back from what was stored.
        controller.pause().stop().destroy();
        host.drain();

        start();

        int on = app.getResources().getColor(R.color.controls_on);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        // Shuffle on shows as the controls_on tint.
        assertEquals(on, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The modes are checked on the service once a track plays.
        row(0).performClick();
        host.drain();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.service(AudioService.class).getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.service(AudioService.class).getRepeatMode());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        start();
        // The lazy .*? removes only the Episode 1 item, up to its own closing tag.
        feed.set(Audioplayer_1585261672_69c6957bfc_PlaylistManagerTest.FEED.replaceAll("<item><title>Episode 1.*?</item>", ""));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.drain();

        // Four rows, not five: the list was rebuilt from the new feed.
        assertEquals(4, list().getAdapter().getItemCount());
    }

    @Test
    public void theListLetsGoOfItsAdapterWhenTheScreenCloses() {
        start();
        RecyclerView list = list();

        controller.pause().stop().destroy();

        // Destroying the screen detaches the adapter from the list.
        assertNull(list.getAdapter());
    }

    @Test
    public void trackInfoOnAnAssetShowsItsTags() {
        // Every asset descriptor reads as the one asset
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Host");
        start();

        contextMenu(0, R.string.audio_context_menu_track_info);

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Welcome", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Ann Host", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // The asset has no album tag, so the album row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void turningTheScreenWhileAnAssetsTagsAreReadKeepsTheScreen() {
        start();
        // The read does not end before the turn
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        contextMenu(0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();

        // Recreates the screen from the saved state, as after a turn.
        controller = Robolectric.buildActivity(Audioplayer_1585261672_69c6957bfc.class).setup(state);
        screen = controller.get();
        // Android prepares the restored dialog again, before the playlist has loaded; Robolectric
        // keeps no managed dialogs, so the test does it.
        screen.onPrepareDialog(Audioplayer_1585261672_69c6957bfc.DIALOG_GETTING_TRACK_INFO, new Dialog(screen));
        host.drain();

        // The screen must still come up with all five rows.
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void aPausedTrackStopsBlinkingWhenTheScreenStops() {
        start();
        row(0).performClick();
        host.drain();
        click(R.id.pause);
        View time = screen.findViewById(R.id.time_current);

        controller.pause().stop();
        // Half a second passes on the main looper. The time must stay visible and not blink off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackInfoOnALiveStreamShowsItsListeners() {
        // The figures are comma-separated. The first and fifth go into the listeners text, the
        // sixth is the bitrate, and the last is the song title.
        server.serve("/7.html", "text/html", "<html><body>12,1,30,100,9,128,Morning news</body></html>");
        start();

        contextMenu(2, R.string.audio_context_menu_track_info);

        Dialog info = ShadowDialog.getLatestDialog();
        String stream = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        // The stream text is passed as the message, so a failure shows it.
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(stream, stream.contains(app.getString(R.string.metadata_bitrate, 128)));
        assertTrue(((TextView) info.findViewById(R.id.title_text)).getText().toString().endsWith("Morning news"));
    }

    @Test
    public void shareSendsTheTrackAndAStreamIsNoRingtone() {
        // Granted before the screen starts, so it is in place from the beginning.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();

        contextMenu(3, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The title, then artist, album and year in brackets, then the url.
        assertEquals(app.getString(R.string.listening_to,
                        "Episode 2 (Ann Host, Morning Show, 2026) " + LocalServer.BASE + "/ep2.mp3"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 2 is the live stream, which must be refused as a ringtone.
        contextMenu(2, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}
