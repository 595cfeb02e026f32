/*
 * Tests the sign-in screen, whose test data file is named by the vk.data system property. A vk
 * button click must store auth, id and token in the default preferences and in "vk_application",
 * then start AudioList. A data file lacking user_id must instead show an alert naming that file
 * and start nothing. The site button must fire a VIEW intent, and back must finish both screens.
 */
package com.privoza.cafarov;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Captured when the test object is built and restored after each test, because
     * refusedSignInShowsTheMessage points the property at a temp file.
     */
    private final String dataFile = System.getProperty("vk.data");

    @After
    public void restoreData() {
        System.setProperty("vk.data", dataFile);
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void signInSavesTheTokenAndOpensAudioList() {
        MainActivity activity = start();
        activity.findViewById(R.id.vk).performClick();
        // Runs queued main-looper work so the sign-in result is delivered before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences vk = activity.getSharedPreferences("vk_application", Context.MODE_PRIVATE);
        assertEquals("yes", defaults.getString("auth", null));
        assertEquals("1001", defaults.getString("id", null));
        assertEquals("1001", vk.getString("id", null));
        // Both stores must hold the same token, and the SDK's VK_ACCESS_TOKEN entry must contain
        // it.
        assertEquals(defaults.getString("token", null), vk.getString("token", null));
        assertTrue(defaults.getString("VK_ACCESS_TOKEN", "").contains(vk.getString("token", "none")));
        assertEquals(AudioList.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedSignInShowsTheMessage() throws Exception {
        File data = File.createTempFile("vkdata", ".json");
        Files.write(data.toPath(), "{\"audio\": []}".getBytes("UTF-8"));
        System.setProperty("vk.data", data.getPath());

        MainActivity activity = start();
        activity.findViewById(R.id.vk).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        // The message must name the data file that lacked a user.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(data.getName()));
        // A refused sign-in must not start AudioList.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void siteButtonOpensTheSite() {
        MainActivity activity = start();
        activity.findViewById(R.id.site).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://www.songsite.example"), intent.getData());
    }

    @Test
    public void backFinishesMainActivityAndAudioList() {
        MainActivity activity = start();
        // AudioList is built directly, without signing in. Back on MainActivity must still finish
        // it.
        ActivityController<AudioList> list = Robolectric.buildActivity(AudioList.class).setup();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertTrue(list.get().isFinishing());
    }
}
