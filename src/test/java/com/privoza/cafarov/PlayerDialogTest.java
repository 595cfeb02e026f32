/*
 * Drives the player dialog. Each test signs in and starts a row's track with its play button and
 * the started PlayMusicService. It then taps the row to open the dialog and checks the dialog's
 * texts, buttons and cover against the service, the list rows and UserData. A shadow of
 * MediaMetadataRetriever returns whatever bytes its static picture field holds. Tests therefore
 * choose each track's embedded cover and must clear the field afterwards. Time is moved by idling
 * the main looper, and covers that load while the app's threads work are awaited with waitFor.
 */
package com.privoza.cafarov;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;

import services.PlayMusicService;

import static com.privoza.cafarov.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The player dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerDialogTest.Retriever.class)
public class PlayerDialogTest {

    /** The device's retriever: gives the picture embedded in every track, if one is set. */
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        /**
         * Static, so the shadow instance that Robolectric creates sees what the test set here;
         * null makes getEmbeddedPicture report no picture.
         */
        static byte[] picture;

        @Implementation
        protected byte[] getEmbeddedPicture() {
            return picture;
        }
    }

    private ListView rows;
    private View player;

    /**
     * Order matters: the play button only asks for PlayMusicService, which runs once
     * startRequestedService builds it. The row click then opens the dialog, and idle lets the
     * dialog create its view before player is read. rows is kept so later checks can read the row
     * icons.
     */
    private void open(int position) throws Exception {
        signInAndOpenList();
        rows = AudioList.getListView(1);
        row(rows, position).findViewById(R.id.buttonPlay).performClick();
        startRequestedService(PlayMusicService.class);
        rows.performItemClick(row(rows, position), position, position);
        idle();
        player = AudioList.dialogPlay.getView();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        player.findViewById(id).performClick();
        idle();
    }

    /**
     * Reads the message of the latest shown Dialog, taking its content's first child as a group
     * whose first child is the TextView; the add, shuffle and repeat taps show such a message.
     */
    private static String overlay() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString();
    }

    @Test
    public void showsTheTrackAndSeeks() throws Exception {
        open(2);
        // Track 2 is registered by signInAndOpenList with its duration times 1000 ms, so a 4 s
        // track shows 00:04 as its length.
        assertEquals("Второй голос | Вечер", text(R.id.playing_song));
        assertEquals("00:04", text(R.id.max_time));
        // After 1500 ms of looper time the seek bar has passed 1000 ms, and the current time shows
        // 00:01.
        idleFor(1500);
        SeekBar seek = (SeekBar) player.findViewById(R.id.seek_audio);
        assertTrue(seek.getProgress() >= 1000);
        assertEquals("00:01", text(R.id.current_time));

        // Calls the dialog's seek listener directly as a user drag (fromUser true) to 3000 ms; the
        // service's position must follow it.
        AudioList.dialogPlay.onProgressChanged(seek, 3000, true);
        idle();
        assertEquals(3000, PlayMusicService.getCurrentTime());
    }

    @Test
    public void playPauseNextAndPrev() throws Exception {
        open(0);
        // Pausing shows the dialog's play button and also flips the playing row's button back to
        // the play icon.
        click(R.id.pause_song);
        assertFalse(PlayMusicService.isPlaying());
        assertEquals(View.VISIBLE, player.findViewById(R.id.play_song).getVisibility());
        assertEquals(R.drawable.play_1, icon(row(rows, 0), R.id.buttonPlay));
        click(R.id.play_song);
        assertTrue(PlayMusicService.isPlaying());
        assertEquals(R.drawable.pause_1, icon(row(rows, 0), R.id.buttonPlay));

        // Next moves the service to position 1 and the dialog to that track's 3 s length. The old
        // row's button returns to play while the new row shows pause.
        click(R.id.next_song);
        assertEquals(1, PlayMusicService.getPosition());
        assertEquals("Тестовый ансамбль | Дорога", text(R.id.playing_song));
        assertEquals("00:03", text(R.id.max_time));
        assertEquals(R.drawable.play_1, icon(row(rows, 0), R.id.buttonPlay));
        assertEquals(R.drawable.pause_1, icon(row(rows, 1), R.id.buttonPlay));
        click(R.id.prev_song);
        assertEquals(0, PlayMusicService.getPosition());
        assertEquals("Тестовый ансамбль | Утро", text(R.id.playing_song));
        assertEquals(R.drawable.pause_1, icon(row(rows, 0), R.id.buttonPlay));
    }

    @Test
    public void addsToMyAudio() throws Exception {
        open(1);
        click(R.id.add);
        // The add button lights up with a message and returns to off after 2 s of looper time.
        assertEquals("Добавлено 'Тестовый ансамбль | Дорога'", overlay());
        assertEquals(R.drawable.add_on, icon(player, R.id.add));
        idleFor(2000);
        assertEquals(R.drawable.add_off, icon(player, R.id.add));

        // A second add tap followed at once by dismissing the dialog and running its pending
        // fragment transactions; the test passes only if none of this throws.
        player.findViewById(R.id.add).performClick();
        FragmentManager fragments = AudioList.dialogPlay.getFragmentManager();
        AudioList.dialogPlay.dismiss();
        fragments.executePendingTransactions();
        idle();
    }

    @Test
    public void shuffleAndRepeatToggle() throws Exception {
        open(0);
        // Each toggle flips a UserData flag, swaps the icon and shows a message. After reset the
        // first tap turns a mode on and the second turns it off.
        click(R.id.random);
        assertTrue(UserData.getInstance().getRandom());
        assertEquals(R.drawable.shuffle_on, icon(player, R.id.random));
        assertEquals("Режим случайного воспроизведения включен", overlay());
        click(R.id.random);
        assertFalse(UserData.getInstance().getRandom());
        assertEquals(R.drawable.shuffle_off, icon(player, R.id.random));
        assertEquals("Режим случайного воспроизведения выключен", overlay());

        click(R.id.restart);
        assertTrue(UserData.getInstance().getCycle());
        assertEquals(R.drawable.restart_on, icon(player, R.id.restart));
        assertEquals("Режим повтора включен", overlay());
        click(R.id.restart);
        assertFalse(UserData.getInstance().getCycle());
        assertEquals(R.drawable.restart_off, icon(player, R.id.restart));
        assertEquals("Режим повтора выключен", overlay());
    }

    /**
     * Returns 0 when the cover is not a BitmapDrawable, so a bitmap decoded from the retriever's
     * bytes can be told apart by its width.
     */
    private int coverWidth() {
        Drawable cover = ((ImageView) player.findViewById(R.id.vk_image)).getDrawable();
        return cover instanceof BitmapDrawable ? ((BitmapDrawable) cover).getBitmap().getWidth() : 0;
    }

    @Test
    public void anAutomaticAdvanceShowsTheNextTrackAndItsCover() throws Exception {
        // The test tells the two covers apart by width: vk_in_player.png must show 160 px wide and
        // vk_note.png 48 px.
        Retriever.picture = Files.readAllBytes(Paths.get("src/main/res/drawable/vk_in_player.png"));
        try {
            open(0);
            waitFor(() -> coverWidth() == 160);
            // Reaches the service's private static player and fires its buffering listener at 100
            // percent by hand.
            MediaPlayer media = ReflectionHelpers.getStaticField(PlayMusicService.class, "mediaPlayer");
            ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(media, "mOnBufferingUpdateListener")
                    .onBufferingUpdate(media, 100);
            // The next track's cover is swapped in before the 3 s track ends, so the automatic
            // advance loads the 48 px picture.
            Retriever.picture = Files.readAllBytes(Paths.get("src/main/res/drawable/vk_note.png"));
            idleFor(3000);
            assertEquals("Тестовый ансамбль | Дорога", text(R.id.playing_song));
            // After the advance, exactly one message for the dialog's handler may wait in the main
            // queue.
            assertEquals(1, pending(ReflectionHelpers.<Handler>getField(AudioList.dialogPlay, "handler")));
            waitFor(() -> coverWidth() == 48);
        } finally {
            // Cleared in finally because the static field would otherwise give later tests a
            // cover.
            Retriever.picture = null;
        }
    }

    @Test
    public void showsTheEmbeddedCoverOrKeepsThePlaceholder() throws Exception {
        Retriever.picture = null;
        open(0);
        // A real sleep gives the app's threads time to look for a cover before the looper drains;
        // with no picture the placeholder resource stays.
        Thread.sleep(300);
        idle();
        assertEquals(R.drawable.vk_in_player, icon(player, R.id.vk_image));

        Retriever.picture = Files.readAllBytes(Paths.get("src/main/res/drawable/vk_note.png"));
        try {
            click(R.id.next_song);
            waitFor(() -> coverWidth() == 48);
        } finally {
            Retriever.picture = null;
        }
    }
}
