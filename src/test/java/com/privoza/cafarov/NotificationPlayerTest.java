/*
 * Drives PlayMusicService through its foreground notification. playRow signs in, taps a row's play
 * button and starts the requested service. notification inflates the last notification's
 * RemoteViews into a real view so its buttons can be clicked. The tests cover pause and play, next
 * and prev at the list ends, repeat, close, moving on when a track ends, and shuffle. The row
 * icons must follow the service state throughout.
 */
package com.privoza.cafarov;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import services.PlayMusicService;

import static com.privoza.cafarov.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notification player and shuffle. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPlayerTest {

    /**
     * Captured at construction and restored after each test, because the shuffle test swaps
     * vk.data.
     */
    private final String dataFile = System.getProperty("vk.data");
    private PlayMusicService service;
    private ListView rows;

    @After
    public void restoreData() {
        System.setProperty("vk.data", dataFile);
    }

    private void playRow(int position) throws Exception {
        signInAndOpenList();
        rows = AudioList.getListView(1);
        row(rows, position).findViewById(R.id.buttonPlay).performClick();
        service = startRequestedService(PlayMusicService.class);
    }

    private View notification() {
        // Inflates the notification again on each call, so every lookup sees the latest foreground
        // notification.
        return shadowOf(service).getLastForegroundNotification().contentView.apply(service, new FrameLayout(service));
    }

    private void press(int button) {
        notification().findViewById(button).performClick();
        idle();
    }

    @Test
    public void pauseAndPlay() throws Exception {
        playRow(0);
        press(R.id.notification_pause);
        assertFalse(PlayMusicService.isPlaying());
        assertEquals(View.VISIBLE, notification().findViewById(R.id.notification_play).getVisibility());
        assertEquals(View.GONE, notification().findViewById(R.id.notification_pause).getVisibility());
        assertEquals(R.drawable.play_1, icon(row(rows, 0), R.id.buttonPlay));

        press(R.id.notification_play);
        assertTrue(PlayMusicService.isPlaying());
        assertEquals(R.drawable.pause_1, icon(row(rows, 0), R.id.buttonPlay));
    }

    @Test
    public void nextAndPrevStayInsideTheListAndRepeatReplays() throws Exception {
        playRow(1);
        // Starting at row 1 of three, next goes to 2 and a second next stays at 2. Prev then goes
        // to 1 and to 0, and a third prev stays at 0. Playback continues after every press.
        int[] expected = {2, 2, 1, 0, 0};
        int[] buttons = {R.id.notification_next, R.id.notification_next, R.id.notification_prev,
                R.id.notification_prev, R.id.notification_prev};
        for (int i = 0; i < buttons.length; i++) {
            press(buttons[i]);
            assertEquals(expected[i], PlayMusicService.getPosition());
            assertTrue(PlayMusicService.isPlaying());
        }
        assertEquals(R.drawable.pause_1, icon(row(rows, 0), R.id.buttonPlay));
        assertEquals(R.drawable.play_1, icon(row(rows, 1), R.id.buttonPlay));

        // With cycle on, next from position 0 replays position 0. A row tap must still switch to
        // row 1.
        UserData.getInstance().setCycle(true);
        press(R.id.notification_next);
        assertEquals(0, PlayMusicService.getPosition());
        assertTrue(PlayMusicService.isPlaying());
        row(rows, 1).findViewById(R.id.buttonPlay).performClick();
        assertEquals(1, PlayMusicService.getPosition());
    }

    @Test
    public void closeStopsTheServiceAndResetsTheRows() throws Exception {
        playRow(0);
        // Close must stop the service through the application and stop playback. It must also mark
        // the service destroyed and reset row 0's icon.
        press(R.id.close);
        assertEquals(PlayMusicService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertFalse(PlayMusicService.isPlaying());
        assertTrue(PlayMusicService.destroyed());
        assertEquals(R.drawable.play_1, icon(row(rows, 0), R.id.buttonPlay));

        // The test calls onDestroy itself. A fresh start from a row must then play, including
        // after a close made while paused.
        service.onDestroy();
        row(rows, 1).findViewById(R.id.buttonPlay).performClick();
        service = startRequestedService(PlayMusicService.class);
        press(R.id.notification_pause);
        press(R.id.close);
        service.onDestroy();
        row(rows, 1).findViewById(R.id.buttonPlay).performClick();
        startRequestedService(PlayMusicService.class);
        assertTrue(PlayMusicService.isPlaying());
    }

    @Test
    public void theNextTrackStartsWhenOneEnds() throws Exception {
        signInAndOpenList();
        // The first track lasts 2000 ms and reports full buffering at 500 ms. After 3500 ms it has
        // ended and row 1 plays, with exactly one message pending on the service handler.
        ShadowMediaPlayer.MediaInfo first = new ShadowMediaPlayer.MediaInfo(2000, 0);
        first.scheduleEventAtOffset(500, (player, shadow) -> ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(
                player, "mOnBufferingUpdateListener").onBufferingUpdate(player, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(UserData.getInstance().getSongs().get(0).url), first);
        rows = AudioList.getListView(1);
        row(rows, 0).findViewById(R.id.buttonPlay).performClick();
        service = startRequestedService(PlayMusicService.class);

        idleFor(3500);
        assertEquals(1, PlayMusicService.getPosition());
        assertTrue(PlayMusicService.isPlaying());
        assertEquals(1, pending(PlayMusicService.handler));
        assertEquals(R.drawable.play_1, icon(row(rows, 0), R.id.buttonPlay));
        assertEquals(R.drawable.pause_1, icon(row(rows, 1), R.id.buttonPlay));
    }

    @Test
    public void shuffleWithTwoTracksPlaysOneOfThem() throws Exception {
        File data = File.createTempFile("vkdata", ".json");
        // Builds the track addresses from the folder of the default data file, so the temp data
        // points at the same test audio.
        String tracks = new File(dataFile).getParentFile().toURI().toString();
        Files.write(data.toPath(), ("{\"user_id\": \"1001\", \"audio\": ["
                + "{\"id\": 1, \"owner_id\": 1001, \"artist\": \"А\", \"title\": \"Один\", \"duration\": 2, \"url\": \"" + tracks + "tracks/morning.wav\"},"
                + "{\"id\": 2, \"owner_id\": 1001, \"artist\": \"Б\", \"title\": \"Два\", \"duration\": 3, \"url\": \"" + tracks + "tracks/road.wav\"}]}").getBytes("UTF-8"));
        System.setProperty("vk.data", data.getPath());
        playRow(0);
        UserData.getInstance().setRandom(true);
        // Alternates next and prev with shuffle on. With only two tracks, every press must still
        // leave a track playing.
        for (int i = 0; i < 4; i++) {
            press(i % 2 == 0 ? R.id.notification_next : R.id.notification_prev);
            assertTrue(PlayMusicService.isPlaying());
        }
    }
}
