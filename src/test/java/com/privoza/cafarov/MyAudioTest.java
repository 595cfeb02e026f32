/*
 * Robolectric tests of list 1. They cover toggling and switching playback from row buttons and the
 * notification progress after a switch. They also cover adding a track to the account on the test
 * server and downloading from the row menu into the Accessor database and the chosen folder,
 * including name clashes and failing sources.
 */
package com.privoza.cafarov;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VkAudioArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import services.PlayMusicService;

import static com.privoza.cafarov.TestApp.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My audio: play from a row, add to my audio, download. */
@RunWith(RobolectricTestRunner.class)
public class MyAudioTest {

    /**
     * Clicks the button and then idles, so queued main-thread work finishes before any check.
     */
    private void tapPlay(ListView rows, int position) {
        row(rows, position).findViewById(R.id.buttonPlay).performClick();
        idle();
    }

    @Test
    public void rowPlaysSwitchesPausesAndResumes() throws Exception {
        signInAndOpenList();
        ListView rows = AudioList.getListView(1);

        // The first tap only requests the service, and startRequestedService runs it.
        tapPlay(rows, 0);
        startRequestedService(PlayMusicService.class);
        assertTrue(PlayMusicService.isPlaying());
        assertEquals("Мои аудиозаписи", PlayMusicService.directorySong());
        assertEquals(R.drawable.pause_1, icon(row(rows, 0), R.id.buttonPlay));

        // Tapping another row switches tracks: position 1 plays, and row 0's icon returns to play.
        tapPlay(rows, 1);
        assertEquals(1, PlayMusicService.getPosition());
        assertTrue(PlayMusicService.isPlaying());
        assertEquals(R.drawable.play_1, icon(row(rows, 0), R.id.buttonPlay));
        assertEquals(R.drawable.pause_1, icon(row(rows, 1), R.id.buttonPlay));

        // Tapping the playing row pauses it, and tapping it again resumes.
        tapPlay(rows, 1);
        assertFalse(PlayMusicService.isPlaying());
        assertEquals(R.drawable.play_1, icon(row(rows, 1), R.id.buttonPlay));

        tapPlay(rows, 1);
        assertTrue(PlayMusicService.isPlaying());
        assertEquals(R.drawable.pause_1, icon(row(rows, 1), R.id.buttonPlay));

        ((BaseAdapter) rows.getAdapter()).notifyDataSetChanged();
        // After notifyDataSetChanged and a relayout, the rebuilt row must still pause the same
        // track. This shows the play state lives outside the row view.
        layout(rows);
        tapPlay(rows, 1);
        assertFalse(PlayMusicService.isPlaying());
    }

    @Test
    public void switchingAfterAPauseShowsTheNewLengthAndRestartsProgress() throws Exception {
        AudioList list = signInAndOpenList();
        ListView rows = AudioList.getListView(1);
        // Plays row 0, pauses it and lets 1.5 s pass. It then switches to row 2 with another 1.5
        // s.
        tapPlay(rows, 0);
        PlayMusicService service = startRequestedService(PlayMusicService.class);
        tapPlay(rows, 0);
        idleFor(1500);

        tapPlay(rows, 2);
        idleFor(1500);
        View shown = shadowOf(service).getLastForegroundNotification().contentView.apply(list, new FrameLayout(list));
        ProgressBar progress = (ProgressBar) shown.findViewById(R.id.progressBar_in_service);
        // The notification bar's max must be the new track's length, 4000, and its progress must
        // be moving again, not left at the paused one.
        assertEquals(4000, progress.getMax());
        assertTrue(progress.getProgress() > 0);
    }

    @Test
    public void addToMyAudioReachesTheServer() throws Exception {
        signInAndOpenList();
        // Row 2's menu entry must show the overlay at once.
        pickFromMenu(row(AudioList.getListView(1), 2), "Добавить в мои аудиозаписи");
        assertTrue(AudioList.overlayInfo.isShowing());
        idle();

        final VkAudioArray[] mine = new VkAudioArray[1];
        // Reads the account's audio again. A fourth item titled "Вечер" shows the add reached the
        // test server.
        VKApi.audio().get(VKParameters.from()).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                mine[0] = (VkAudioArray) response.parsedModel;
            }
        });
        idle();
        assertEquals(4, mine[0].size());
        assertEquals("Вечер", mine[0].get(3).title);
        // After 2 s of scheduler time the overlay must be hidden again.
        idleFor(2000);
        assertFalse(AudioList.overlayInfo.isShowing());
    }

    @Test
    public void downloadWritesTheFileAndFinishesTheRow() throws Exception {
        AudioList list = signInAndOpenList();
        final File folder = Files.createTempDirectory("downloads").toFile();
        // The "path" preference selects the download folder. commit writes it synchronously,
        // before the download starts.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("path", folder.getPath()).commit();

        pickFromMenu(row(AudioList.getListView(1), 0), "Скачать");
        waitFor(() -> {
            List<Songs> songs = Accessor.getInstance().getSongs();
            return songs.size() == 1 && songs.get(0).getState().equals("finished");
        });

        Songs song = Accessor.getInstance().getSongs().get(0);
        // The source is read through the file URI in UserData and compared byte for byte with the
        // copy. The recorded size must equal its length.
        byte[] track = Files.readAllBytes(new File(URI.create(UserData.getInstance().getSongs().get(0).url)).toPath());
        assertEquals(new File(folder, "Утро.mp3").getPath(), song.getURL());
        assertEquals(track.length, song.getSize());
        assertArrayEquals(track, Files.readAllBytes(new File(folder, "Утро.mp3").toPath()));
    }

    @Test
    public void anotherSongsFileIsKeptAndADownloadAgainMovesItsRow() throws Exception {
        AudioList list = signInAndOpenList();
        File folder = Files.createTempDirectory("downloads").toFile();
        File other = new File(folder, "Утро.mp3");
        Files.write(other.toPath(), new byte[]{7});
        // Another song, with the same title but a different artist and duration, already owns
        // Утро.mp3.
        Accessor.getInstance().setSong(new Songs("finished", "Утро", "Другой", "9", other.getPath(), 0, 1));
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("path", folder.getPath()).commit();

        pickFromMenu(row(AudioList.getListView(1), 0), "Скачать");
        // That file must stay untouched, holding byte 7. The new download is named Утро(1).mp3
        // instead.
        waitFor(() -> Accessor.getInstance().getState("Утро", "Тестовый ансамбль", "2").equals("finished"));
        assertArrayEquals(new byte[]{7}, Files.readAllBytes(other.toPath()));
        assertEquals(new File(folder, "Утро(1).mp3").getPath(), Accessor.getInstance().getSongs().get(1).getURL());

        // Downloading again into a second folder must move the same row, index 1, to the new path
        // rather than add a third row.
        File second = Files.createTempDirectory("downloads").toFile();
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("path", second.getPath()).commit();
        pickFromMenu(row(AudioList.getListView(1), 0), "Скачать");
        waitFor(() -> Accessor.getInstance().getSongs().get(1).getURL().equals(new File(second, "Утро.mp3").getPath())
                && Accessor.getInstance().getSongs().get(1).getState().equals("finished"));
        assertEquals(2, Accessor.getInstance().getSongs().size());
        assertEquals(other.getPath(), Accessor.getInstance().getSongs().get(0).getURL());
    }

    @Test
    public void unreadableTrackEndsInErrorWithNoFile() throws Exception {
        AudioList list = signInAndOpenList();
        final File folder = Files.createTempDirectory("downloads").toFile();
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("path", folder.getPath()).commit();
        Accessor.getInstance().setSong(new Songs("downloading", "Нет", "Никто", "5", folder + "/Нет.mp3", 0, 100));

        // Tries two failing sources: a missing file URI and a string that is no address. Each
        // resets the state to downloading first.
        for (String address : new String[]{new File(folder, "missing.wav").toURI().toString(), "no address"}) {
            Accessor.getInstance().updateState("downloading", 2);
            services.DownloadService.startDownload(address, "Нет", "Никто", "5", list, "Нет.mp3");
            waitFor(() -> Accessor.getInstance().getState("Нет", "Никто", "5").equals("error"));
            // The sleep gives any late write time to land before the file is checked for absence.
            Thread.sleep(200);
            assertFalse(new File(folder, "Нет.mp3").exists());
        }
    }
}
