package com.privoza.cafarov;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioListTest {

    @Test
    public void listsTheSignedInUsersAudio() {
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.vk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Robolectric.buildActivity(AudioList.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = AudioList.getListView(1);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Мои аудиозаписи", ((TextView) AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar)).getText().toString());
        TextView title = (TextView) list.getChildAt(1).findViewById(R.id.song_name);
        TextView info = (TextView) list.getChildAt(1).findViewById(R.id.info);
        assertEquals("Дорога", title.getText().toString());
        assertEquals("00:03 | Тестовый ансамбль", info.getText().toString());
        assertEquals(3, UserData.getInstance().getSongs().size());
    }
}
