/*
 * Checks the app's Log: level filtering, the stored user level, size-based rotation into one ".1"
 * backup, export through a content Uri, and reading back. Writes land through a background thread,
 * so every check polls the file with await() instead of reading once. fill() creates oversized
 * files before a Log opens them, so rotation can be seen from the start.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.Log.LogLevel;
import com.altero.pugpigbolt.io.TextStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * 524288 bytes, the size these tests treat as the rotation limit.
     */
    private static final int LIMIT = 512 * 1024;
    private final Context context = App.getContext();
    private final Log log = App.getLog();

    private File file(String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * The "Logger" thread writes a little later: waits until the text is in the file.
     */
    private String await(String name, String text) throws InterruptedException {
        // 200 tries of 25 ms, about five seconds. A missing file (null) just keeps waiting.
        for (int i = 0; i < 200; i++) {
            String content = new TextStore(file(name)).read();
            if (content != null && content.contains(text)) {
                return content;
            }
            Thread.sleep(25);
        }
        throw new AssertionError(name + " never held: " + text);
    }

    /**
     * Overwrites any existing file with exactly size bytes of 'x'.
     */
    private void fill(String name, int size) throws Exception {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) 'x');
        try (FileOutputStream out = new FileOutputStream(file(name))) {
            out.write(data);
        }
    }

    @Test
    public void linesAtTheUserLevelAndAboveReachTheFileWithTimeAndLevel() throws Exception {
        // At INFO, the v and d lines must be dropped, while i and w are written.
        log.setUserLogLevel(LogLevel.INFO);
        log.v("verbose line");
        log.d("debug line");
        log.i("info %d", 1);
        // The cast passes one null argument rather than a null varargs array.
        log.w("warn %s", (Object) null);
        String text = await("bolt.log", "(w) warn (null)");
        // (?s) lets .* span lines, and the leading \n means the info line is not the file's first.
        // Each line is a millisecond timestamp, a space, and the level letter in parentheses.
        assertTrue(text.matches("(?s).*\n\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\(i\\) info 1\n.*"));
        assertFalse(text.contains("debug line") || text.contains("verbose line"));

        log.setUserLogLevel(LogLevel.VERBOSE);
        log.v("verbose again");
        // Seeing this line shows the lowered level applies at once.
        await("bolt.log", "(v) verbose again");
    }

    @Test
    public void theUserLevelIsKeptForTheNextLog() {
        // Expects DEBUG as the starting level. A fresh Log named "next" then reports WARN, so the
        // level outlives the instance.
        assertEquals(LogLevel.DEBUG, log.getUserLogLevel());
        log.setUserLogLevel(LogLevel.WARN);
        assertEquals(LogLevel.WARN, new Log(context, "next", false).getUserLogLevel());
    }

    @Test
    public void aLogPastItsLimitRotatesIntoOneBackup() throws Exception {
        // The logs share one date format, which is not thread-safe: each starts once the last is idle.
        await("bolt.log", "OS: Android");
        // Exactly 524288 bytes: the backup's header reports that size, since rotation happened on
        // the following line.
        fill("full.log", LIMIT);
        new Log(context, "full", false);
        // At the limit it opens unrotated; its first line passes the limit, so the next one rotates.
        await("full.log", "(rotated)");
        assertTrue(new TextStore(file("full.log.1")).read().contains(" === Log started (" + LIMIT + " bytes)\n"));
        await("full.log", "OS: Android");

        // One byte over, 524289, rotates on opening. The backup is exactly that long, so the
        // filled bytes moved untouched.
        fill("over.log", LIMIT + 1);
        Log over = new Log(context, "over", false);
        await("over.log", "=== Log started (" + (LIMIT + 1) + " bytes) (rotated)");
        assertEquals(LIMIT + 1, file("over.log.1").length());

        char[] line = new char[1000];
        Arrays.fill(line, 'y');
        // 524 lines of 1000 'y' plus their prefixes pass the limit again. The 'y' file then
        // replaces the 'x' backup, so only one backup remains.
        for (int i = 0; i < LIMIT / 1000; i++) {
            over.i(new String(line));
        }
        over.i("next file");
        String current = await("over.log", "next file");
        // The first 24 characters are the 23-character timestamp and a space, which must be
        // followed at once by the start header.
        assertTrue(current.startsWith(current.substring(0, 24) + "=== Log started") && current.contains("(rotated)"));
        assertTrue(file("over.log.1").length() > LIMIT);
        assertTrue(new TextStore(file("over.log.1")).read().contains("yyyy"));
    }

    @Test
    public void theExportHoldsThePreambleTheBackupAndTheLogInAContentUri() throws Exception {
        log.i("current line");
        await("bolt.log", "current line");
        // Written directly so the export has a backup to include.
        try (FileOutputStream out = new FileOutputStream(file("bolt.log.1"))) {
            out.write("backup line\n".getBytes());
        }
        Uri uri = log.getExportUri();
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(text.startsWith("Bolt: 3.11.11"));
            // The expected order is preamble, then backup, then current log.
            assertTrue(text.indexOf("backup line") < text.indexOf("current line"));
            assertTrue(text.indexOf("App: com.altero.pugpigbolt") < text.indexOf("backup line"));
        }
    }

    @Test
    public void theCurrentLogReadsBack() throws Exception {
        log.i("read back");
        await("bolt.log", "read back");
        assertTrue(log.getAsString().contains("(i) read back"));
    }
}
