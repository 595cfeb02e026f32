/*
 * Robolectric tests of list 2. Each test seeds the Accessor database with rows, and optionally
 * with files in a temp folder, then switches AudioList to "Загрузки" through the menu. The tests
 * then assert row widgets, the private fields of the progress ring, playback through the row
 * button, and removal from the list or from disk. Many checks poll with waitFor, because row
 * states follow the files and network while the test runs, as when a file grows to its recorded
 * size.
 */
package com.privoza.cafarov;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import services.PlayMusicService;

import static com.privoza.cafarov.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The downloads list: rows, progress, close icon, play; removing. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    /**
     * Shared between openDownloads and each test so the test can rewrite or check the files it
     * seeded.
     */
    private File folder;

    /** Signs in, puts these rows (state, title, bytes on disk, size) in the DB, and shows "Загрузки". */
    private ListView openDownloads(Object... rows) throws Exception {
        AudioList list = signInAndOpenList();
        folder = Files.createTempDirectory("downloads").toFile();
        // Rows come in groups of four, and an argument count that is not a multiple of four
        // throws. ("downloading","Идёт",40,100) writes 40 zero bytes to Идёт.mp3 and records a
        // size of 100.
        for (int i = 0; i < rows.length; i += 4) {
            File file = new File(folder, rows[i + 1] + ".mp3");
            // A negative byte count leaves no file at all. The "error" and "Начало" rows use it.
            if ((Integer) rows[i + 2] >= 0) {
                Files.write(file.toPath(), new byte[(Integer) rows[i + 2]]);
            }
            // Artist and duration are fixed, so every row's info reads "02:05 | Артист". The
            // fourth value of each group becomes the recorded size.
            Accessor.getInstance().setSong(new Songs((String) rows[i], (String) rows[i + 1], "Артист", "125",
                    file.getPath(), 0, (Integer) rows[i + 3]));
        }
        // Goes through the same menu path as a user tap, so showDownloads runs and UserData is
        // updated.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.downloads));
        ListView downloads = AudioList.getListView(2);
        layout(downloads);
        idle();
        return downloads;
    }

    /**
     * Reads max or progress from the ring by reflection. Renaming those fields in
     * RateTextCircularProgressBar breaks these tests.
     */
    private static int ring(View row, String name) throws Exception {
        Field field = RateTextCircularProgressBar.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Integer) field.get(row.findViewById(R.id.seek_downloads));
    }

    @Test
    public void listsTheRowsAndFollowsADownload() throws Exception {
        // Row 0 is 40 of 100 bytes, still downloading. Row 1 is complete at 10 of 10.
        final ListView rows = openDownloads("downloading", "Идёт", 40, 100, "finished", "Готово", 10, 10);

        assertEquals(View.VISIBLE, AudioList.getListView(2).getVisibility());
        assertEquals("Загрузки", ((TextView) AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar)).getText());
        assertEquals("Готово", ((TextView) row(rows, 1).findViewById(R.id.song_name)).getText().toString());
        assertEquals("02:05 | Артист", ((TextView) row(rows, 1).findViewById(R.id.info)).getText().toString());
        // Once the ring shows, max equals the recorded size, 100, and progress equals the bytes on
        // disk, 40. Play stays hidden while downloading.
        waitFor(() -> row(rows, 0).findViewById(R.id.seek_downloads).getVisibility() == View.VISIBLE);
        assertEquals(100, ring(row(rows, 0), "max"));
        assertEquals(40, ring(row(rows, 0), "progress"));
        assertEquals(View.INVISIBLE, row(rows, 0).findViewById(R.id.buttonPlay).getVisibility());

        // Growing the file to its full 100 bytes must end the download: the ring goes and play
        // appears.
        Files.write(new File(folder, "Идёт.mp3").toPath(), new byte[100]);
        waitFor(() -> row(rows, 0).findViewById(R.id.seek_downloads).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, row(rows, 0).findViewById(R.id.buttonPlay).getVisibility());
    }

    @Test
    public void aRecycledRowIsLeftToItsNewSong() throws Exception {
        final ListView rows = openDownloads("downloading", "Идёт", 40, 100, "error", "Ошибка", -1, 10);
        waitFor(() -> row(rows, 0).findViewById(R.id.seek_downloads).getVisibility() == View.VISIBLE);

        // Asks the adapter for row 1 while reusing row 0's view, as ListView recycling does.
        View recycled = rows.getAdapter().getView(1, row(rows, 0), rows);
        // Four rounds of 500 ms scheduler time plus 100 ms of real sleep give any background
        // updates time to land. The recycled view must then show the error row, not the old
        // download's ring.
        for (int i = 0; i < 4; i++) {
            idleFor(500);
            Thread.sleep(100);
        }
        assertEquals(View.GONE, recycled.findViewById(R.id.seek_downloads).getVisibility());
        assertEquals(View.INVISIBLE, recycled.findViewById(R.id.buttonPlay).getVisibility());
    }

    @Test
    public void aNewStartFollowsADownloadAfterBackClosedTheApp() throws Exception {
        // Reproduces a previous run that signed in and was closed with back and destroyed. The new
        // list must still track the download.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().findViewById(R.id.vk).performClick();
        idle();
        first.get().onBackPressed();
        first.pause().stop().destroy();

        final ListView rows = openDownloads("downloading", "Идёт", 40, 100);
        waitFor(() -> row(rows, 0).findViewById(R.id.seek_downloads).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, row(rows, 0).findViewById(R.id.buttonPlay).getVisibility());
    }

    @Test
    public void brokenRowsShowTheCloseIcon() throws Exception {
        // Both an interrupted "already" row and an "error" row must show the close icon and hide
        // play.
        ListView rows = openDownloads("already", "Прервано", 5, 10, "error", "Ошибка", -1, 10);
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, row(rows, i).findViewById(R.id.close_connection).getVisibility());
            assertEquals(View.INVISIBLE, row(rows, i).findViewById(R.id.buttonPlay).getVisibility());
        }
    }

    @Test
    public void withoutAConnectionADownloadIsMarkedAlready() throws Exception {
        final ListView rows = openDownloads("downloading", "Идёт", 40, 100);
        // Removing every network record makes the download offline. Its database state must then
        // turn to "already" and the close icon must appear.
        ConnectivityManager cm = (ConnectivityManager) AudioList.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setActiveNetworkInfo(null);
        waitFor(() -> row(rows, 0).findViewById(R.id.close_connection).getVisibility() == View.VISIBLE);
        assertEquals("already", Accessor.getInstance().getSongs().get(0).getState());
    }

    @Test
    public void playsAndPausesTheFile() throws Exception {
        ListView rows = openDownloads("finished", "Готово", 10, 10);
        String path = new File(folder, "Готово.mp3").getPath();
        // Registers a 125000 ms media entry for this path so the shadow player can prepare the
        // file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(125000, 0));

        row(rows, 0).findViewById(R.id.buttonPlay).performClick();
        // The click only requests the service, and this starts it so its static state can be read.
        startRequestedService(PlayMusicService.class);
        assertTrue(PlayMusicService.isPlaying());
        // directorySong reports the list the track came from, using the same text as the bar.
        assertEquals("Загрузки", PlayMusicService.directorySong());
        assertEquals(path, PlayMusicService.getCurrentSongURL());
        assertEquals(R.drawable.pause_1, icon(row(rows, 0), R.id.buttonPlay));

        row(rows, 0).findViewById(R.id.buttonPlay).performClick();
        assertFalse(PlayMusicService.isPlaying());
        assertEquals(R.drawable.play_1, icon(row(rows, 0), R.id.buttonPlay));
    }

    @Test
    public void removesFromTheListWithOrWithoutTheFile() throws Exception {
        ListView rows = openDownloads("finished", "Первая", 10, 10, "finished", "Вторая", 10, 10);

        // "Удалить из списка" drops the database row but keeps the file on disk.
        pickFromMenu(row(rows, 0), "Удалить из списка");
        // Re-lays the list so that row 0 is now Вторая.
        layout(rows);
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals(1, Accessor.getInstance().getSongs().size());
        assertTrue(new File(folder, "Первая.mp3").exists());

        // "Удалить вместе с файлом" removes both the row and its file.
        pickFromMenu(row(rows, 0), "Удалить вместе с файлом");
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(0, Accessor.getInstance().getSongs().size());
        assertFalse(new File(folder, "Вторая.mp3").exists());
    }

    @Test
    public void aDownloadingFileIsNotRemoved() throws Exception {
        // Neither downloading row may be deleted, whether it has a partial file or none. Each
        // attempt must show the toast and keep both database rows.
        ListView rows = openDownloads("downloading", "Идёт", 40, 100, "downloading", "Начало", -1, 100);
        for (int i = 0; i < 2; i++) {
            pickFromMenu(row(rows, i), "Удалить вместе с файлом");
            assertEquals("Файл скачивается", ShadowToast.getTextOfLatestToast());
            assertEquals(2, Accessor.getInstance().getSongs().size());
        }
        assertTrue(new File(folder, "Идёт.mp3").exists());
    }

    @Test
    public void aQuoteInTheNameStillFindsChangesAndRemovesTheRow() throws Exception {
        // An apostrophe in the title must not break lookups by title, artist and duration. The
        // expected id is 2, and the state update and the delete-by-title-and-size must both work.
        openDownloads("downloading", "It's", 1, 10);
        Accessor songs = Accessor.getInstance();
        assertEquals(2, songs.getId("It's", "Артист", "125"));
        assertEquals("downloading", songs.getState("It's", "Артист", "125"));
        songs.updateStateAlreadyDownloading("It's", 10);
        assertEquals("already", songs.getState("It's", "Артист", "125"));
        songs.deleteFile("It's", 10);
        assertEquals(0, songs.getSongs().size());
    }
}
