/*
 * Tests crash reporting end to end against a local HTTP log server that queues each multipart
 * upload it receives. The server is started once and stays up for all tests; its queue is emptied
 * and a new activity becomes Unity's current one before each test. The cases are an uncaught
 * exception on another thread, a direct handleException call without external storage, a native
 * crash handled through CrashHandlerProxy, and Java reporting when the native library fails to
 * load in a second class loader.
 */
package com.lk.sdk.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lk.sdk.BasePluginInterface;
import com.lk.sdk.PluginInterface;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import logserver.LogServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    private static LogServer server;
    private Activity activity;

    @Before
    public void setUp() throws IOException {
        // The proxy system properties apply to the whole process, so setting them once with the
        // first server's port covers the rest of the run.
        if (server == null) {
            // Port 0 lets the OS pick a free port, and port() reports the port that was bound.
            server = new LogServer("127.0.0.1", 0);
            // CrashHandler's fixed log server URL reaches the stand-in through the JVM's HTTP proxy
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
        }
        server.uploads.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /** The uploaded report: the part named after the file, beside the "key" field. */
    private static String uploadedReport() throws InterruptedException {
        Map<String, String> upload = server.uploads.poll(10, TimeUnit.SECONDS);
        assertNotNull("no upload reached the log server", upload);
        // Each upload must hold exactly two parts: a "key" field equal to "file", and the report
        // under the file's name.
        assertEquals("file", upload.remove("key"));
        assertEquals(1, upload.size());
        return upload.values().iterator().next();
    }

    private static void assertEmptied(File directory) throws InterruptedException {
        // Polls up to 100 times at 50 ms intervals, about five seconds, for the report files to be
        // deleted after upload.
        for (int i = 0; i < 100 && directory.list().length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, directory.list().length);
    }

    @Test
    public void uncaughtExceptionIsUploadedDeletedAndPassedOn() throws Exception {
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // -1 shows that the passed-on handler never ran.
        AtomicInteger uploadsWhenPassedOn = new AtomicInteger(-1);
        // This is installed before init, and the crash is expected to reach it afterwards. It
        // records the upload count at that moment to show the report was uploaded before the
        // exception was passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            uploadsWhenPassedOn.set(server.uploads.size()); // the default handler ends the process
            passedOn.set(throwable);
        });
        // With storage mounted, reports are expected under gamesdk/buginfor on external storage,
        // and no buginfor folder is expected in the cache directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PluginInterface.getInstance().init("");

        RuntimeException crash = new IllegalStateException("boom", new IOException("disk gone"));
        Thread thread = new Thread(() -> {
            throw crash;
        });
        thread.start();
        // join returns only after the uncaught-exception handlers have run on that thread, so the
        // assertions below see their effects.
        thread.join();

        assertEquals(1, uploadsWhenPassedOn.get());
        String report = uploadedReport();
        // Report fields are key=value lines ending in CRLF, followed by the stack trace including
        // its cause.
        assertTrue(report.contains("CrashReason=boom\r\n"));
        assertTrue(report.contains("java.lang.IllegalStateException: boom"));
        assertTrue(report.contains("Caused by: java.io.IOException: disk gone"));
        assertTrue(report.contains("SDKVersion=" + BasePluginInterface.SDK_VERSION + "\r\n"));
        assertTrue(report.contains("ApplicationName=lk_sdk_uc\r\n"));
        assertSame(crash, passedOn.get());
        assertEmptied(new File(Environment.getExternalStorageDirectory(), "gamesdk/buginfor"));
        assertFalse(new File(activity.getCacheDir(), "buginfor").exists());
    }

    @Test
    public void handleExceptionWritesToCacheWithoutStorageAndRefusesNull() throws Exception {
        // With storage removed, the report goes to the cache directory's buginfor folder and
        // nothing is created under external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CrashHandler.getInstance().init(activity, BasePluginInterface.SDK_VERSION);

        // null gives false and no upload; if it produced one, the next poll would return that
        // upload instead of "direct".
        assertFalse(CrashHandler.getInstance().handleException(null));
        assertTrue(CrashHandler.getInstance().handleException(new RuntimeException("direct")));
        assertTrue(uploadedReport().contains("CrashReason=direct\r\n"));
        assertEmptied(new File(activity.getCacheDir(), "buginfor"));
        assertFalse(new File(Environment.getExternalStorageDirectory(), "gamesdk").exists());
    }

    @Test
    public void nativeCrashStartsProxyThatUploadsReport() throws Exception {
        PluginInterface.getInstance().init("");

        // A native crash is expected to start CrashHandlerProxy from the current activity, and
        // creating that activity here performs the upload.
        CrashHandler.onNativeCrashed();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CrashHandlerProxy.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(CrashHandlerProxy.class, started).create();

        String report = uploadedReport();
        assertTrue(report.contains("CrashReason=Native Crash\r\n"));
        assertTrue(report.contains("ErrorLog="));
    }

    @Test
    public void javaReportsWorkWhenNativeLibraryFailsToLoad() throws Exception {
        // the library is loaded here, so a copy of CrashHandler in another class loader fails to load it
        String name = CrashHandler.getInstance().getClass().getName();
        // This loader defines CrashHandler and its nested classes itself from the parent's class
        // bytes, so their static initialisation runs again here. Every other class comes from the
        // parent.
        ClassLoader loader = new ClassLoader(CrashHandler.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
                if (!className.equals(name) && !className.startsWith(name + "$")) {
                    return super.loadClass(className, resolve);
                }
                // Returns a class already defined here, because defineClass throws if one loader
                // defines the same name twice.
                Class<?> loaded = findLoadedClass(className);
                if (loaded != null) {
                    return loaded;
                }
                try (InputStream in = getParent().getResourceAsStream(className.replace('.', '/') + ".class")) {
                    byte[] bytes = in.readAllBytes();
                    return defineClass(className, bytes, 0, bytes.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(className, e);
                }
            }
        };
        Class<?> copy = Class.forName(name, true, loader);
        Object handler = copy.getMethod("getInstance").invoke(null);
        // Reflection is needed because the copy is a different type from the CrashHandler this
        // test was compiled against.
        copy.getMethod("init", Context.class).invoke(handler, activity);

        assertEquals(true, copy.getMethod("handleException", Throwable.class).invoke(handler, new RuntimeException("no library")));
        assertTrue(uploadedReport().contains("CrashReason=no library\r\n"));
    }
}
