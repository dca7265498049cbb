package com.evvolin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;

import com.evvolin.stub.Store;
import com.evvolin.stub.StubServer;
import com.evvolin.util.AppUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Robolectric tests against the stand-in server, which runs in-process (one per JVM). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @BeforeClass
    public static void startStandIn() {
        server = StubServer.shared();
    }

    /** Each Robolectric sandbox has its own stand-in: its settings (URL, RSA key) must be the ones in force. */
    @Before
    public void useThisSandboxesStandIn() {
        server = StubServer.shared();
        server.applySettings();
    }

    /** Each test has its own external files folder, whose place FileProvider would keep from the first test. */
    @Before
    public void forgetSharedFolders() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The reader gets a content: URI that it may read and that the app's FileProvider resolves to the file. */
    protected static void assertSharesFile(File file, Intent reader) {
        assertEquals("content", reader.getData().getScheme());
        assertTrue((reader.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (Cursor shared = RuntimeEnvironment.getApplication().getContentResolver().query(reader.getData(), null, null, null, null)) {
            assertTrue(shared.moveToFirst());
            assertEquals(file.getName(), shared.getString(shared.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), shared.getLong(shared.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    /**
     * Runs the main looper until every reply in flight has been handled and the condition holds
     * (network replies arrive from worker threads; a screen often asks twice, and a closed screen's
     * late reply may reach the next one), so what a test reads next is final.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy() && shadowOf(Looper.getMainLooper()).isIdle() && condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        assertTrue("timed out waiting for " + what, false);
    }

    /** Lets every reply in flight arrive (also for checks that something did not happen). */
    protected static void settle() throws Exception {
        waitFor("replies in flight", () -> true);
    }

    /** A test's last request ends before the next test starts, so no late reply reaches the next test's screens. */
    @After
    public void letRepliesInFlightEnd() throws Exception {
        repliesQueued();
    }

    /** Steps that a test takes while the stand-in is out of reach. */
    protected interface Steps {
        void run() throws Exception;
    }

    /** Takes the steps with the stand-in stopped, as with no network, and then starts it again on its port. */
    protected static void whileServerIsDown(Steps steps) throws Exception {
        int port = URI.create(server.baseUrl()).getPort();
        server.stop();
        try {
            steps.run();
        } finally {
            server.start(port);
        }
    }

    /** Waits until the requests in flight have posted their replies, which the main looper has not yet handled. */
    protected static void repliesQueued() throws Exception {
        for (long end = System.currentTimeMillis() + 15000; busy() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }

    /**
     * Opens a screen whose signed-in requests get no reply until it is shown (the stand-in waits
     * for its store), and returns once those replies are queued but not yet handled.
     */
    protected static <T extends Activity> ActivityController<T> openBeforeItsReplies(Class<T> c, Intent intent) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(c, intent);
        synchronized (server.store) {
            controller.setup();
        }
        repliesQueued();
        return controller;
    }

    /**
     * True while a thread other than the main one runs the app's code or a request or image load it
     * started (an app thread that has not begun to run has no frames yet, only its default name).
     */
    protected static boolean busy() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (t.getKey() == Thread.currentThread()) {
                continue;
            }
            if (t.getValue().length == 0 && t.getKey().getName().startsWith("Thread-")) {
                return true;
            }
            for (StackTraceElement frame : t.getValue()) {
                String c = frame.getClassName();
                if (c.startsWith("com.evvolin.") && !c.startsWith("com.evvolin.stub.")
                        || c.startsWith("com.loopj.android.http.AsyncHttpRequest")
                        || c.startsWith("com.squareup.picasso.BitmapHunter")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Lets the next tap through StringUtils.isFastClick (which drops taps within 5 s), as time between taps would. */
    protected static void unthrottle() {
        try {
            for (java.lang.reflect.Field f : com.evvolin.util.StringUtils.class.getDeclaredFields()) {
                if (f.getName().startsWith("lastTime")) {
                    f.setAccessible(true);
                    f.setLong(null, 0);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user of the stand-in, signed in as the app keeps a session (token saved, loggedIn set). */
    protected static Store.User signIn(String phone) {
        Store.User user = server.store.byPhone(phone);
        if (user == null) {
            user = server.store.addUser(phone, "abc12345");
        }
        AppUtils.saveToken(RuntimeEnvironment.getApplication(), server.store.newToken(user));
        AppUtils.token = user.token;
        AppUtils.loggedIn = true;
        return user;
    }
}
