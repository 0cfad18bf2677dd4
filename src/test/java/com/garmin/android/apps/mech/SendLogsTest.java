/*
 * Runs "send logs" from MechMain's menu with HostLogcat recording and a getprop.txt that starts
 * with a property value running over two lines. After the dialog is confirmed, the test waits for
 * the main looper and BackgroundTasks. It then reads the chooser intent, the ACTION_SEND inside it
 * and the zip file its stream points to. unzip reads the zip entries in order into strings, so the
 * test can check their names, their order and some of their contents. tearDown stops HostLogcat
 * after each test.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.garmin.android.apps.mech.stubs.HostLogcat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Send logs from the main menu, with the host's stand-ins for logcat and getprop (stubs/bin on
 * the PATH).
 */
@RunWith(RobolectricTestRunner.class)
public class SendLogsTest {

    @After
    public void tearDown() {
        // Recording is stopped even when the test fails, so it does not carry over to later tests.
        HostLogcat.stop();
    }

    @Test
    public void sendLogsZipsLogPropertiesAndProcessesAndOpensTheSendChooser() throws Exception {
        BackgroundTasks.await();
        // Recording starts before MechMain is built, so the log can hold the "MechMain:
        // onCreate()" line checked at the end.
        HostLogcat.record();
        // A value that runs over two lines comes first; the properties after it are still read.
        Path props = new File(HostLogcat.file().getParentFile(), "getprop.txt").toPath();
        // The two-line value goes before the file's original contents, which follow it unchanged.
        Files.write(props, ("[persist.multi]: [first line\nsecond line]\n" + new String(Files.readAllBytes(props))).getBytes());
        Activity main = Robolectric.buildActivity(MechMain.class).setup().get();

        // The menu item's id is the string resource id, as in MainScreenTest's findItem calls.
        shadowOf(main).clickMenuItem(R.string.menu_send_logs);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the confirm handler. The wait on BackgroundTasks then lets
        // the work it queued finish before the chooser is looked for.
        shadowOf(Looper.getMainLooper()).idle();
        BackgroundTasks.await();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        // A null here means no chooser was started, so no zip was made.
        assertNotNull("no zip to send: are stubs/bin's logcat and getprop on the PATH?", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.app_logs_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream Uri is turned into a java.net.URI so File can open it; this only works for a
        // file: Uri.
        File zip = new File(URI.create(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).toString()));
        // The zip must be written directly into AppConstants.LOG_DUMP_DIR.
        assertEquals(AppConstants.LOG_DUMP_DIR.getAbsoluteFile(), zip.getParentFile().getAbsoluteFile());

        Map<String, String> entries = unzip(zip);
        // The map keeps the order of the zip entries, so this one string checks both the entry
        // names and their order.
        assertEquals("[log, app.version, kernel.version, system.properties, ps.output]", entries.keySet().toString());
        assertTrue(entries.get("log"), entries.get("log").contains("MechMain: onCreate()"));
        // The system properties entry must still hold a property listed after the two-line value.
        assertTrue(entries.get("system.properties"), entries.get("system.properties").contains("ro.build.version.sdk=35"));
    }

    /**
     * Reads every zip entry fully into a UTF-8 string keyed by its name, in the order the entries
     * appear. read returns -1 at the end of each entry, which stops the inner loop, and the stream
     * is closed in finally.
     */
    private static Map<String, String> unzip(File zip) throws Exception {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
        try {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n = in.read(buf); n > 0; n = in.read(buf)) {
                    out.write(buf, 0, n);
                }
                entries.put(e.getName(), out.toString("UTF-8"));
            }
        } finally {
            in.close();
        }
        return entries;
    }
}
