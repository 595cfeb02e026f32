/*
 * Runs DownloadService against a loopback HTTP server. The server sends headers for a 4-byte body
 * and two of those bytes, then waits on a latch before sending the last two or resetting the
 * connection. Both tests check that the service started for the download stays in the foreground
 * while the transfer hangs. After release it must stop itself and its checking thread must be
 * gone. The dropped case also expects no notification to remain.
 */
package services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.privoza.cafarov.AudioList;
import com.privoza.cafarov.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /**
     * Reports whether any live thread is inside a method named checkThreads, so the test can wait
     * until that loop has ended.
     */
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
        download(false);
    }

    @Test
    public void aDroppedConnectionAlsoStopsItAndEndsTheNotification() throws Exception {
        AudioList list = download(true);
        assertEquals(0, shadowOf((NotificationManager) list.getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    /** Downloads a track whose server sends half, waits until told, then sends the rest or resets the line. */
    private AudioList download(final boolean dropped) throws Exception {
        AudioList list = TestApp.signInAndOpenList();
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("path", Files.createTempDirectory("downloads").toString()).commit();
        // The latch holds the server mid-body until the test has seen the service in the
        // foreground.
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, bound to loopback only.
        final ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket line = server.accept();
                    line.getInputStream().read(new byte[4096]);
                    line.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 4\r\n\r\n\1\2".getBytes("ISO-8859-1"));
                    release.await();
                    Thread.sleep(100);
                    // With linger on and timeout 0, close resets the connection instead of sending
                    // the rest; otherwise the last two bytes complete the body.
                    line.setSoLinger(dropped, 0);
                    line.getOutputStream().write(dropped ? new byte[0] : new byte[]{3, 4});
                    line.close();
                }
            } catch (Exception e) {
                // the server is closed
            }
        }).start();
        try {
            DownloadService.startDownload("http://127.0.0.1:" + server.getLocalPort() + "/track",
                    "Медленно", "Кто-то", "4", list, "Медленно.mp3");
            // Waits until a download thread is marked as working in threadsWork.
            TestApp.waitFor(() -> DownloadService.threadsWork.containsValue(true));

            // The service is built by hand with a SYNC action intent and started once.
            DownloadService service = Robolectric.buildService(DownloadService.class,
                    new Intent("android.intent.action.SYNC")).create().startCommand(0, 1).get();
            ShadowService shadow = shadowOf(service);
            assertEquals("[Процесс загрузки аудио]",
                    shadow.getLastForegroundNotification().extras.getString("android.title"));
            // 300 ms with the server held must not stop the service.
            Thread.sleep(300);
            assertFalse(shadow.isStoppedBySelf());

            release.countDown();
            TestApp.waitFor(shadow::isStoppedBySelf);
            TestApp.waitFor(() -> !checking());
            return list;
        } finally {
            // Counting down again and closing the server in finally ends the server thread, which
            // leaves its loop through the exception from accept.
            release.countDown();
            server.close();
        }
    }
}
