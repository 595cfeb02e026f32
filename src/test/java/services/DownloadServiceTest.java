package services;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.privoza.cafarov.AudioList;
import com.privoza.cafarov.TestApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private static boolean checking() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getMethodName().equals("checkThreads")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void staysInForegroundWhileDownloadingThenStopsItself() throws Exception {
        AudioList list = TestApp.signInAndOpenList();
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("path", Files.createTempDirectory("downloads").toString()).commit();
        final CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[]{1, 2});
                body.flush();
                release.await();
                body.write(new byte[]{3, 4});
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        try {
            DownloadService.startDownload("http://127.0.0.1:" + server.getAddress().getPort() + "/track",
                    "Медленно", "Кто-то", "4", list, "Медленно.mp3");
            TestApp.waitFor(() -> DownloadService.threadsWork.containsValue(true));

            DownloadService service = Robolectric.buildService(DownloadService.class,
                    new Intent("android.intent.action.SYNC")).create().startCommand(0, 1).get();
            ShadowService shadow = shadowOf(service);
            assertEquals("[Процесс загрузки аудио]",
                    shadow.getLastForegroundNotification().extras.getString("android.title"));
            Thread.sleep(300);
            assertFalse(shadow.isStoppedBySelf());

            release.countDown();
            TestApp.waitFor(shadow::isStoppedBySelf);
            TestApp.waitFor(() -> !checking());
        } finally {
            release.countDown();
            server.stop(0);
        }
    }
}
