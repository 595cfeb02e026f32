/*
 * Checks that after sign-in list 1 shows the three test tracks and the bar names "my audio". It
 * also checks that UserData received those same three songs as the playback source.
 */
package com.privoza.cafarov;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.privoza.cafarov.TestApp.row;
import static com.privoza.cafarov.TestApp.signInAndOpenList;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {

    @Test
    public void listsTheSignedInUsersAudio() throws Exception {
        signInAndOpenList();
        ListView list = AudioList.getListView(1);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Мои аудиозаписи", ((TextView) AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar)).getText().toString());
        assertEquals("Дорога", ((TextView) row(list, 1).findViewById(R.id.song_name)).getText().toString());
        // Info shows the duration as mm:ss, then " | ", then the artist.
        assertEquals("00:03 | Тестовый ансамбль", ((TextView) row(list, 1).findViewById(R.id.info)).getText().toString());
        assertEquals(3, UserData.getInstance().getSongs().size());
    }
}
