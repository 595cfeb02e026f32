/*
 * Covers the settings screen reached from AudioList's menu, the SelectPath folder picker it
 * starts, the change-user dialog and the language switch. openSettings signs in, picks the
 * settings menu item and builds SettingsActivity from the started intent. It keeps list and
 * controller so tests can later check finishing and drive pause and resume. Preferences are driven
 * by calling their click listeners directly, and the picker by clicking its rows, home item and
 * buttons. Results are read back from default and named shared preferences.
 */
package com.privoza.cafarov;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.PlayMusicService;

import static com.privoza.cafarov.TestApp.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the download folder, change user, languages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AudioList list;
    private ActivityController<SettingsActivity> controller;

    private SettingsActivity openSettings() throws Exception {
        list = signInAndOpenList();
        list.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return controller.get();
    }

    private static Toolbar toolbar(SettingsActivity settings) {
        // The Toolbar is taken as the first child of the LinearLayout three parents above the
        // preference list, so this lookup depends on that exact nesting.
        LinearLayout root = (LinearLayout) settings.findViewById(android.R.id.list).getParent().getParent().getParent();
        return (Toolbar) root.getChildAt(0);
    }

    private static void click(SettingsActivity settings, String key) {
        Preference preference = settings.findPreference(key);
        // Calls the listener directly rather than through the list. It throws if the key has no
        // preference or no click listener.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    @Test
    public void showsToolbarAdAndFolderAndCloses() throws Exception {
        // The path is saved before settings opens because the storage summary is filled from it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("path", "/sdcard/Music").commit();
        SettingsActivity settings = openSettings();
        assertEquals("Настройки", toolbar(settings).getTitle());
        assertTrue(((AdView) settings.findViewById(R.id.adView)).isLoading());
        assertEquals("/sdcard/Music", settings.findPreference("storage").getSummary());

        toolbar(settings).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("no", settings.getSharedPreferences("vk_application", Context.MODE_PRIVATE).getString("audio_destroyed", null));
    }

    private static List<String> rows(SelectPath select) {
        ListView paths = (ListView) select.findViewById(R.id.list_with_paths);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < paths.getAdapter().getCount(); i++) {
            // Each adapter item is a map whose text entry is the folder name shown in the row.
            names.add(String.valueOf(((Map<?, ?>) paths.getAdapter().getItem(i)).get("text")));
        }
        return names;
    }

    private static void tap(SelectPath select, String name) {
        ListView paths = (ListView) select.findViewById(R.id.list_with_paths);
        // The name must be listed; indexOf gives -1 otherwise.
        int position = rows(select).indexOf(name);
        paths.performItemClick(paths.getAdapter().getView(position, null, paths), position, position);
    }

    private static String selected(SelectPath select) {
        return ((TextView) select.getSupportActionBar().getCustomView().findViewById(R.id.selected_path)).getText().toString();
    }

    @Test
    public void choosesTheDownloadFolder() throws Exception {
        SettingsActivity settings = openSettings();
        click(settings, "storage");
        SelectPath select = Robolectric.buildActivity(SelectPath.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        // The expected rows are the real root's directories in listFiles order, so the picker must
        // show directories only, in that same order.
        List<String> folders = new ArrayList<>();
        for (File file : new File("/").listFiles()) {
            if (file.isDirectory()) {
                folders.add(file.getName());
            }
        }
        assertEquals(folders, rows(select));
        tap(select, "tmp");
        assertEquals("/tmp", selected(select));
        // Home goes up one level, from /tmp back to /, and the listing is rebuilt.
        select.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals("/", selected(select));
        assertEquals(folders, rows(select));

        tap(select, "tmp");
        select.findViewById(R.id.confirm).performClick();
        assertTrue(select.isFinishing());
        assertEquals("/tmp", PreferenceManager.getDefaultSharedPreferences(select).getString("path", null));
        // The summary is checked after a pause and resume of settings, once it has read the saved
        // path again.
        controller.pause().resume();
        assertEquals("/tmp", settings.findPreference("storage").getSummary());
    }

    @Test
    public void cancelLeavesWithoutSaving() throws Exception {
        // Built with no intent. Cancel must leave path unset even after a folder was tapped.
        SelectPath select = Robolectric.buildActivity(SelectPath.class).setup().get();
        tap(select, "tmp");
        select.findViewById(R.id.cancel).performClick();
        assertTrue(select.isFinishing());
        assertEquals(null, PreferenceManager.getDefaultSharedPreferences(select).getString("path", null));
    }

    @Test
    public void opensTheTappedFolderBesideVideos() throws Exception {
        // A temp folder with two subfolders and two video files whose extensions differ in case.
        // Only a and b are tapped, each followed by home to get back to this folder.
        File folder = Files.createTempDirectory("folders").toFile();
        new File(folder, "a").mkdir();
        new File(folder, "b").mkdir();
        new File(folder, "one.mp4").createNewFile();
        new File(folder, "two.MP4").createNewFile();
        SelectPath select = Robolectric.buildActivity(SelectPath.class).setup().get();
        // curr_path is set along with refreshList so that home returns to this folder and b is
        // still listed for the next tap.
        select.refreshList(select.curr_path = folder.getPath());
        for (String name : new String[]{"a", "b"}) {
            tap(select, name);
            assertEquals(new File(folder, name).getPath(), selected(select));
            select.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        }
    }

    @Test
    public void changeUserAsksThenSignsOut() throws Exception {
        SettingsActivity settings = openSettings();
        // Starts a track so the test can see whether signing out stops playback.
        row(AudioList.getListView(1), 0).findViewById(R.id.buttonPlay).performClick();
        startRequestedService(PlayMusicService.class);

        click(settings, "change_user");
        // The positive button keeps the user: settings stays open and music keeps playing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(settings.isFinishing());
        assertTrue(PlayMusicService.isPlaying());

        click(settings, "change_user");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Вы действительно хотите    деавторизировать этого     пользователя?",
                ((TextView) shadowOf(dialog).getCustomTitleView()).getText().toString());
        // The negative button is the one that signs out. It saves exit as yes and auth as no,
        // stops playback and finishes both activities.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(settings).getString("exit", null));
        assertEquals("no", settings.getSharedPreferences("vk_application", Context.MODE_PRIVATE).getString("auth", null));
        assertFalse(PlayMusicService.isPlaying());
        assertTrue(list.isFinishing());
        assertTrue(settings.isFinishing());
        Intent started = shadowOf(settings).getNextStartedActivity();
        // Started intents with no component are skipped until the one naming an activity class.
        while (started.getComponent() == null) {
            started = shadowOf(settings).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void switchesTheLanguageAndKeepsIt() throws Exception {
        SettingsActivity settings = openSettings();
        // Choosing eng relabels every preference and the toolbar at once and saves language as
        // eng. A new SettingsActivity built afterwards therefore opens in English until rus is
        // chosen.
        click(settings, "eng");
        assertEquals("Storage", settings.findPreference("categ1").getTitle());
        assertEquals("Folder for download", settings.findPreference("storage").getTitle());
        assertEquals("Change user", settings.findPreference("change_user").getTitle());
        assertEquals("Languages", settings.findPreference("categ3").getTitle());
        assertEquals("Settings", toolbar(settings).getTitle());
        click(settings, "change_user");
        assertEquals("Are you sure you want to deauthorize this person?",
                ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()).getText().toString());
        assertEquals("eng", settings.getSharedPreferences("vk_application", Context.MODE_PRIVATE).getString("language", null));

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("Settings", toolbar(again).getTitle());
        assertEquals("User", again.findPreference("categ2").getTitle());
        click(again, "rus");
        assertEquals("Пользователь", again.findPreference("categ2").getTitle());
        assertEquals("Настройки", toolbar(again).getTitle());
    }
}
