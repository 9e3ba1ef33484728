/*
 * Tests MainActivity end to end under Robolectric. A JDK HttpServer on localhost serves the update
 * list and apks from the in-memory files map. A test fills files through version and serveList,
 * calls startServer, builds the activity with start, and waits with Device.idleUntil before
 * asserting on screen text and started intents. listRequests counts hits on the list path, so a
 * test can tell whether the activity asked for it again. stopServer frees the port after each
 * test.
 */
package ru.pelbevik.moovistarter;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.pelbevik.moovistarter.Device.MAIN_APP;
import static ru.pelbevik.moovistarter.Device.idleUntil;
import static ru.pelbevik.moovistarter.Device.shown;

/**
 * Задания MainActivity, как их запускает устройство; сервер обновлений - локальный HTTP-сервер
 * на порту из pelbevik_update_xml
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a new instance for each test, so files and listRequests start empty every
     * time.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final URI updateXml = URI.create(app.getString(R.string.pelbevik_update_xml));
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * The handler runs on a server thread while the test thread reads this counter, hence the
     * atomic.
     */
    private final AtomicInteger listRequests = new AtomicInteger();
    private HttpServer server;

    private void startServer() throws IOException {
        // The port comes from the configured list URI. A URI without a port gives -1, and
        // InetSocketAddress rejects it. Backlog 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", updateXml.getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the list path is counted; apk downloads are not.
            if (path.equals(updateXml.getPath())) {
                listRequests.incrementAndGet();
            }
            byte[] body = files.get(path);
            // Length -1 means no body. Any path absent from files gets 404, including the list
            // when serveList was never called.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        if (server != null) {
            // Tests that never call startServer leave server null, and stop(0) closes it without
            // delay.
            server.stop(0);
        }
    }

    /** Кладёт apk на сервер и возвращает его элемент списка обновлений (md5 null - настоящий) */
    private String version(String name, byte[] apk, String md5) throws Exception {
        String path = "/moovitv-" + name + ".apk";
        files.put(path, apk);
        if (md5 == null) {
            // BigInteger(1, digest) reads the digest as positive, and %032x pads it to 32 hex
            // digits, so a digest whose first byte is 0x0a still begins with "0a".
            md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
        }
        return "<version><name>" + name + "</name><beta>no</beta><critical>yes</critical><url>" + url(path)
                + "</url><md5>" + md5 + "</md5><size>" + apk.length + "</size></version>";
    }

    private String url(String path) {
        return updateXml.resolve(path).toString();
    }

    private void serveList(String... versions) {
        // With no versions the body is "<updates>\n\n</updates>", an empty list, which
        // listErrorsShowErrorScreenAndOkAsksAgain expects to end on the error screen.
        files.put(updateXml.getPath(), ("<updates>\n" + String.join("\n", versions) + "\n</updates>").getBytes());
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.text)).getText().toString();
    }

    private void assertErrorScreen(MainActivity activity) {
        assertEquals(app.getString(R.string.updating_error), text(activity));
        assertTrue(shown(activity, R.id.button_ok));
        assertFalse(shown(activity, R.id.progress));
    }

    private static void assertLaunchesMainApp(Intent intent) {
        // Only the package is checked, not the activity class. A null component throws
        // NullPointerException.
        assertEquals(MAIN_APP, intent.getComponent().getPackageName());
    }

    private static void assertInstaller(Intent intent, File apk) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Uri.fromFile(apk), intent.getData());
    }

    @Test
    public void startsMainAppUnlessItIsInFront() {
        Device.installMainApp();
        Device.setTopTask(app.getPackageName());
        // With this app's own task in front, creation must launch the main app.
        assertLaunchesMainApp(shadowOf(start()).getNextStartedActivity());

        Device.setTopTask(MAIN_APP);
        // With the main app already in front, a freshly built activity must start nothing.
        assertNull(shadowOf(start()).getNextStartedActivity());
    }

    @Test
    public void installsLastVersionWhenMainAppIsMissing() throws Exception {
        byte[] apk = "moovitv 1.1".getBytes();
        // The two apks have different bytes, so the byte comparison below proves that the last
        // listed version (1.1) was downloaded.
        serveList(version("1.0", "moovitv 1.0".getBytes(), null), version("1.1", apk, null));
        startServer();
        MainActivity activity = start();
        ShadowActivity shadow = shadowOf(activity);
        idleUntil(() -> shadow.peekNextStartedActivity() != null);

        File file = new File(activity.getCacheDir(), "moovitv.apk");
        assertEquals(app.getString(R.string.update_description).replace("{VERSION}", "1.1"), text(activity));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertInstaller(shadow.getNextStartedActivity(), file);
        // The call above consumed the installer intent, so a second null proves it was started
        // only once.
        assertNull("the installer is started once", shadow.getNextStartedActivity());
    }

    @Test
    public void md5MismatchDeletesApkAndShowsError_downloadWithoutMd5Installs() throws Exception {
        // A wrong md5 for real bytes is expected to leave the error screen, no apk file and no
        // started intent.
        serveList(version("1.1", "moovitv 1.1".getBytes(), "0123456789abcdef0123456789abcdef"));
        startServer();
        MainActivity activity = start();
        idleUntil(() -> shown(activity, R.id.button_ok));

        File file = new File(activity.getCacheDir(), "moovitv.apk");
        assertErrorScreen(activity);
        assertFalse(file.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Called directly with only a URL and no md5, the download is expected to reach the
        // installer.
        activity.downloadNewApk(url("/moovitv-1.1.apk"));
        idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertInstaller(shadowOf(activity).getNextStartedActivity(), file);
    }

    @Test
    public void listErrorsShowErrorScreenAndOkAsksAgain() throws Exception {
        serveList();
        startServer();
        MainActivity activity = start();
        idleUntil(() -> shown(activity, R.id.button_ok));
        assertErrorScreen(activity);
        assertEquals(1, listRequests.get());

        // Аварийный режим: список не запрашивается
        activity.emergencyMode = true;
        // In emergency mode, OK is expected to show the error again without fetching the list, so
        // the count stays 1.
        activity.findViewById(R.id.button_ok).performClick();
        idleUntil(() -> shown(activity, R.id.button_ok));
        assertErrorScreen(activity);
        assertEquals(1, listRequests.get());

        activity.emergencyMode = false;
        activity.findViewById(R.id.button_ok).performClick();
        idleUntil(() -> shown(activity, R.id.button_ok));
        // Outside emergency mode, OK fetches the list again.
        assertEquals(2, listRequests.get());

        // Сервер недоступен
        server.stop(0);
        // With the server stopped the connection fails, and that must also end on the error
        // screen.
        activity.findViewById(R.id.button_ok).performClick();
        idleUntil(() -> shown(activity, R.id.button_ok));
        assertErrorScreen(activity);
    }

    @Test
    public void screenOnStartsMainAppAgain() {
        Device.installMainApp();
        Device.setTopTask(app.getPackageName());
        ShadowActivity shadow = shadowOf(start());
        // This discards the launch made during creation, so the next intent can only come from the
        // broadcast.
        shadow.getNextStartedActivity();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Idling delivers the SCREEN_ON broadcast to the receiver the activity registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertLaunchesMainApp(shadow.getNextStartedActivity());
    }
}
