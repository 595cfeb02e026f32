/*
 * Runs the app once and prints what each screen shows: MainActivity's buttons, then the AudioList
 * started by pressing the vk button, with its bar title and each row's name and info. It stops
 * early with a message when sign-in starts no activity. Nothing is asserted, so it passes unless a
 * step throws.
 */
package com.privoza.cafarov;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part (Android's) and prints what the screens show. Not a test; run it
 * with mvn -q test -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== MainActivity ==");
        // Buttons are found as siblings of the vk button and printed in their parent's order.
        ViewGroup root = (ViewGroup) main.findViewById(R.id.vk).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof Button) {
                System.out.println("[" + ((Button) root.getChildAt(i)).getText() + "]");
            }
        }

        System.out.println("-- press vk");
        main.findViewById(R.id.vk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        if (next == null) {
            System.out.println("sign-in opened no screen");
            return;
        }

        AudioList list = Robolectric.buildActivity(AudioList.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== AudioList: "
                + ((TextView) AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar)).getText() + " ==");
        ListView rows = AudioList.getListView(1);
        // The adapter null check ends the loop at once for a list with no adapter. Rows are built
        // through the adapter, so rows off screen print too.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println(((TextView) row.findViewById(R.id.song_name)).getText() + "  "
                    + ((TextView) row.findViewById(R.id.info)).getText());
        }
        list.finish();
    }
}
