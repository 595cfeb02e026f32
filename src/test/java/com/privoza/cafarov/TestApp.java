/*
 * Helpers that do Android's part for the tests. reset puts back the app's static state: the
 * player, its flags, the singletons, the download state and VKServer's added list.
 * signInAndOpenList calls reset, signs in and opens the lists with a fixed layout. It also gives
 * the shadow media player each song's duration. startRequestedService builds services the app
 * asked for, and idle, idleFor and waitFor move the main looper.
 */
package com.privoza.cafarov;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.vk.sdk.api.VKServer;
import com.vk.sdk.api.model.VKApiAudio;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import services.DownloadService;
import services.PlayMusicService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Does Android's part for the tests: fresh process state, sign-in, started services, taps. */
public class TestApp {

    /** A new process: the app's static state back to how a fresh start finds it. */
    public static void reset() throws Exception {
        set(PlayMusicService.class, "mediaPlayer", null);
        set(PlayMusicService.class, "onPaused", false);
        // choice is assigned directly; the other fields are set through reflection.
        PlayMusicService.choice = false;
        set(Accessor.class, "instance", null);
        set(UserData.class, "userData", null);
        set(DownloadService.class, "context", null);
        set(DownloadService.class, "threadsWork", new ConcurrentHashMap<String, Boolean>());
        // The added list is cleared in place instead of being replaced.
        Field added = VKServer.class.getDeclaredField("added");
        added.setAccessible(true);
        ((List<?>) added.get(null)).clear();
    }

    /**
     * Sets a static field by reflection, including private ones. A wrong name throws
     * NoSuchFieldException.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Signs in through MainActivity and opens the AudioList that sign-in asks for, laid out. */
    public static AudioList signInAndOpenList() throws Exception {
        reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.vk).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        AudioList list = Robolectric.buildActivity(AudioList.class, next).setup().get();
        idle();
        // Both lists get an exact 480 by 800 layout so their rows exist as children for row(...)
        // to find.
        layout(AudioList.getListView(1));
        layout(AudioList.getListView(2));
        // Each song's URL gets a media info of its duration in seconds times 1000, so a 4 s song
        // becomes 4000 ms for the shadow player.
        for (VKApiAudio audio : UserData.getInstance().getSongs()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio.url),
                    new ShadowMediaPlayer.MediaInfo(audio.duration * 1000, 0));
        }
        return list;
    }

    public static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** How many messages for this handler wait in the main looper's queue. */
    public static int pending(Handler handler) {
        // Walks the queue's private linked list from mMessages through next, counting the messages
        // whose target is this handler.
        int count = 0;
        for (Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages"); m != null;
                m = ReflectionHelpers.getField(m, "next")) {
            count += m.getTarget() == handler ? 1 : 0;
        }
        return count;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Android's part of startService: builds the service the app asked for and starts it. */
    public static <T extends android.app.Service> T startRequestedService(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedService();
        // Skips started intents with no component or another class. If none matches, intent ends
        // null and the service is built with a null intent.
        while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()))) {
            intent = shadowOf(app).getNextStartedService();
        }
        // startCommand passes flags 0 and start id 1.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    public static View row(ListView list, int position) {
        // Turns an adapter position into a child index; a position outside the laid-out rows gives
        // null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static int icon(View row, int id) {
        Drawable drawable = ((ImageView) row.findViewById(id)).getDrawable();
        // Returns the resource id the current drawable was made from, so icons can be compared by
        // resource.
        return shadowOf(drawable).getCreatedFromResId();
    }

    /** Opens a row's menu and picks the item with this title. */
    public static void pickFromMenu(View row, String title) {
        row.findViewById(R.id.menu).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's list is found by a depth-first search of its content.
        ListView items = findList(popup.getContentView());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Items are matched by toString and the first match is clicked; when nothing matches,
            // an AssertionError follows.
            if (items.getAdapter().getItem(i).toString().equals(title)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls at most 200 times. Each step moves looper time 50 ms and sleeps 50 ms of real time
        // for background threads, about 10 s in all, before one last asserted check.
        for (int i = 0; i < 200 && !condition.call(); i++) {
            idleFor(50);
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }
}
