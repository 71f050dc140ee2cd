/*
 * Writes formatted log lines to a size-limited file in the app's files directory, optionally
 * echoes them to the system log, and builds a single share file for export. The v, d, i and w
 * methods all go through log(), which formats the message, may echo it with the caller's location,
 * and queues it when its level reaches the user's threshold. A background thread created in the
 * constructor takes queued lines and writes them with a UTC timestamp. It opens or rotates the
 * file on first use and again each time the file grows past the size limit. getExportUri assembles
 * the share file from a fresh preamble, the backup log and the current log.
 */
package com.altero.pugpigbolt.io;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Log {
    /**
     * Preferences key under which the chosen level's Android priority number is stored.
     */
    private static final String USER_DEFAULT_LOG_LEVEL = "com.altero.pugpigbolt.io.Log.LogLevel";
    /**
     * Size in bytes (512 KiB) beyond which the log file is rotated to a .1 backup.
     */
    private static final int maxLogLength = 512 * 1024;
    private static final byte[] spaceBytes = " ".getBytes();
    private static final byte[] newLineBytes = "\n".getBytes();
    /**
     * Static and shared by every Log instance; writeToFile sets its zone to UTC each time it sets
     * up the file.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    /**
     * Thresholds a user may pick for the file log. Each level carries a display name and the
     * matching android.util.Log priority, and levels are compared by that number.
     */
    public enum LogLevel {
        VERBOSE("Verbose", android.util.Log.VERBOSE),
        DEBUG("Debug", android.util.Log.DEBUG),
        INFO("Info", android.util.Log.INFO),
        WARN("Warning", android.util.Log.WARN);

        private final String name;
        private final int value;

        LogLevel(String name, int value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * One-letter tag put in front of each queued line, e.g. "(w) " for WARN.
         */
        public String toShortString() {
            switch (value) {
                case android.util.Log.VERBOSE:
                    return "v";
                case android.util.Log.DEBUG:
                    return "d";
                case android.util.Log.INFO:
                    return "i";
                case android.util.Log.WARN:
                    return "w";
                default:
                    return "?";
            }
        }

        /**
         * Turns a stored priority back into a level; any number not listed falls back to DEBUG.
         */
        public static LogLevel fromValue(int value) {
            switch (value) {
                case android.util.Log.VERBOSE:
                    return VERBOSE;
                case android.util.Log.DEBUG:
                    return DEBUG;
                case android.util.Log.INFO:
                    return INFO;
                case android.util.Log.WARN:
                    return WARN;
                default:
                    return DEBUG;
            }
        }
    }

    private final String logName;
    private final Context context;
    /**
     * Hands lines from logging callers to the Logger thread, so callers never wait on file I/O.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    /**
     * Used only by the Logger thread; it stays null if opening fails, and lines are then dropped.
     */
    private FileOutputStream logFileStream = null;
    /**
     * Cleared after a write that takes the file past maxLogLength, so the next write sets up and
     * rotates the file again.
     */
    private boolean initialised = false;
    /**
     * Path of the export file. The Logger thread sets it during file setup and getExportUri reads
     * it from other threads, which is why it is volatile.
     */
    private volatile String shareFile = null;

    private boolean echoToSysLogs;
    private LogLevel userLogLevel;

    public Log(Context context, String logName, boolean echoToSysLogs) {
        if (logName.isEmpty()) {
            throw new IllegalArgumentException("Log file name cannot be empty");
        }
        this.logName = logName;
        this.context = context;
        this.echoToSysLogs = echoToSysLogs;

        // The threshold is read before anything is logged and defaults to DEBUG, so VERBOSE lines
        // reach the file only when VERBOSE was chosen.
        int userLevel = UserDefaults.settings.getInt(USER_DEFAULT_LOG_LEVEL, android.util.Log.DEBUG);
        userLogLevel = LogLevel.fromValue(userLevel);
        // WARN has the highest priority of the levels, so this line always passes the threshold.
        // It is queued before the thread starts and is written once the thread runs.
        w("User log level: %s", userLogLevel.toString());

        // Takes lines in queue order, blocking while the queue is empty. The loop ends only on
        // interruption, and the final note is then written directly rather than queued.
        new Thread("Logger") {
            @Override
            public void run() {
                try {
                    while (true) {
                        writeToFile(messages.take());
                    }
                } catch (InterruptedException ignored) {
                    writeToFile("Logger thread interrupted!");
                }
            }
        }.start();

        // Queued after the level line, so the preamble follows it in the file.
        i(buildLogPreamble());
    }

    private String logFileName() {
        return logName + ".log";
    }

    /**
     * Each non-number argument is replaced in place by its toString(), with null becoming
     * "(null)". Numbers keep their type so numeric specifiers such as %d still accept them.
     */
    private void log(boolean echo, LogLevel level, String format, Object... args) {
        for(int i=0; i<args.length; ++i) {
            if (!(args[i] instanceof Number)) {
                args[i] = args[i] == null ? "(null)" : args[i].toString();
            }
        }
        final String message = String.format(format, args);
        if (echo) {
            // Index 4 assumes log() is reached through exactly one of the v/d/i/w wrappers;
            // calling it at any other depth would report the wrong location.
            final StackTraceElement caller = Thread.currentThread().getStackTrace()[4]; // frame of the code that called v/d/i/w
            // Builds a prefix such as "Reader.open:42 - " from the caller's file name without
            // ".java", its method and its line.
            final String where = String.format("%s.%s:%s - ",
                    caller.getFileName().replace(".java", ""),
                    caller.getMethodName(),
                    caller.getLineNumber());

            switch (level.value) {
                case android.util.Log.VERBOSE:
                    android.util.Log.v("PugpigBolt", where + message);
                    break;
                case android.util.Log.DEBUG:
                    android.util.Log.d("PugpigBolt", where + message);
                    break;
                case android.util.Log.INFO:
                    android.util.Log.i("PugpigBolt", where + message);
                    break;
                case android.util.Log.WARN:
                    android.util.Log.w("PugpigBolt", where + message);
                    break;
                default:
                    break;
            }
        }

        // Echoing and file logging are decided separately. For example, a VERBOSE line (2) can
        // reach logcat but is not queued under a DEBUG threshold (3).
        if (level.value >= userLogLevel.value) {
            // If the queue refuses the line, the line goes to logcat at error level instead.
            if (!messages.offer("(" + level.toShortString() + ") " + message)) {
                android.util.Log.e("PugpigBolt", "LOG MESSAGE LOST: " + message);
            }
        }
    }

    public void v(String format, Object... args) {
        log(echoToSysLogs, LogLevel.VERBOSE, format, args);
    }

    public void d(String format, Object... args) {
        log(echoToSysLogs, LogLevel.DEBUG, format, args);
    }

    public void i(String format, Object... args) {
        log(echoToSysLogs, LogLevel.INFO, format, args);
    }

    /**
     * Warnings are echoed to the system log whatever echoToSysLogs is set to.
     */
    public void w(String format, Object... args) {
        log(true, LogLevel.WARN, format, args);
    }

    /**
     * Runs only on the Logger thread. On the first call, and after a forced roll, it closes any
     * open stream and deletes the old export file. It then rotates the log if it is too big, opens
     * the stream, and writes a start marker through a recursive call that skips this block.
     */
    private void writeToFile(String message) {
        if (!initialised) {
            // Set before the recursive marker write below, so that call goes straight to writing.
            initialised = true;
            if (logFileStream != null) {
                try { logFileStream.close(); } catch (IOException ignored) {}
                logFileStream = null;
            }
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String buildNumber = context.getString(R.string.bitrise_build_number);
            // A build number such as 123 gives the name logs-com.altero.pugpigbolt-123.txt; an
            // empty one gives no suffix.
            if (!buildNumber.isEmpty()) {
                buildNumber = "-" + buildNumber;
            }
            shareFile = FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), "logs-com.altero.pugpigbolt" + buildNumber + ".txt");

            FileUtils.removeItemAtPath(new File(shareFile));

            final File logFile = new File(context.getFilesDir(), logFileName());
            String rotateStatus = "(created)";
            if (logFile.exists()) {
                rotateStatus = "(" + logFile.length() + " bytes)";
                // Over the limit, the current file replaces any earlier .1 backup, so at most two
                // log files exist; the fresh file is then created by the append open.
                if (logFile.length() > maxLogLength) {
                    final File bk = new File(context.getFilesDir(), logFileName() + ".1");
                    if (bk.exists()) {
                        //noinspection ResultOfMethodCallIgnored
                        bk.delete();
                    }
                    //noinspection ResultOfMethodCallIgnored
                    logFile.renameTo(bk);
                    rotateStatus += " (rotated)";
                    try {
                        // If opening fails, logFileStream stays null and later lines are dropped
                        // silently.
                        logFileStream = context.openFileOutput(logFileName(), Context.MODE_APPEND);
                    } catch (FileNotFoundException ignored) {
                    }
                } else {
                    try {
                        // Under the limit, new lines are added to the end of the existing file.
                        logFileStream = context.openFileOutput(logFileName(), Context.MODE_APPEND);
                    } catch (FileNotFoundException ignored) {
                    }
                }
            } else {
                try {
                    // No file yet, so MODE_PRIVATE creates it.
                    logFileStream = context.openFileOutput(logFileName(), Context.MODE_PRIVATE);
                } catch (FileNotFoundException ignored) {
                }
            }
            // The marker records what happened to the file, e.g. "=== Log started (600000 bytes)
            // (rotated)".
            writeToFile("=== Log started " + rotateStatus);
        }

        if (logFileStream != null) {
            try {
                // Each line is written as "<UTC timestamp> <message>\n", with the message in the
                // platform default charset.
                logFileStream.write(dateFormat.format(new Date()).getBytes());
                logFileStream.write(spaceBytes);
                logFileStream.write(message.getBytes());
                logFileStream.write(newLineBytes);
                // The line just written stays in this file; the rotation happens on the next
                // write.
                if (logFileStream.getChannel().size() > maxLogLength) {
                    //Force roll
                    initialised = false;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Appends the whole of one log file to the end of the export file using a channel transfer. A
     * missing file or any I/O error is ignored, so the export goes on with whatever can be copied.
     */
    private void appendLogFileToShareFile(String filename) {
        try {
            final FileChannel inputChannel = new FileInputStream(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), filename)).getChannel();
            final FileChannel outputChannel;
            try {
                outputChannel = new FileOutputStream(shareFile, true).getChannel();
            } catch (FileNotFoundException e) {
                // Closes the already opened input before passing the failure on to the outer
                // handler.
                inputChannel.close();
                throw e;
            }
            try {
                // Writing starts at the current end, so content already in the file, such as the
                // preamble, is kept.
                outputChannel.position(outputChannel.size());
                inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            }
            finally {
                try { inputChannel.close(); } catch (IOException ignored) {}
                try { outputChannel.close(); } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Rebuilds the export file as the preamble, then the .1 backup, then the current log, so lines
     * run from oldest to newest. It returns a shareable URI for that file.
     */
    public Uri getExportUri() {
        try {
            final String logPreamble = buildLogPreamble();
            @SuppressWarnings("resource")
            final FileChannel outputChannel =new FileOutputStream(shareFile, false).getChannel();
            try {
                outputChannel.write(ByteBuffer.wrap(logPreamble.getBytes(StandardCharsets.UTF_8)));
            } finally {
                outputChannel.close();
            }
        } catch (IOException e) {
            // remove the incomplete share file
            FileUtils.removeItemAtPath(new File(shareFile));
        }

        appendLogFileToShareFile(logFileName() + ".1");
        appendLogFileToShareFile(logFileName());

        return App.getShare().externalUriForURL(FileUtils.fileURLWithPath(shareFile));
    }

    /**
     * Returns the current log file's text only, without the .1 backup.
     */
    public String getAsString() {
        final File logFile = new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), logFileName()));
        return new TextStore(logFile).read();
    }

    public void setEchoToSysLogs(boolean echoToSysLogs) {
        this.echoToSysLogs = echoToSysLogs;
    }

    private String buildLogPreamble() {
        String buildNumber = context.getString(R.string.bitrise_build_number);
        if (!buildNumber.isEmpty()) {
            buildNumber = "Build " + buildNumber;
        }
        // Header lines describing the Bolt version, app, build, web timeline version, device,
        // WebView user agent and OS, ending with a blank line.
        return String.format("Bolt: %s (%s)\nApp: %s Version: %s (%s) (%s)\n%s\nTimeline version: %s\nDeviceUtils: %s %s %s (%s) [%s]\n%s\n\n",
                "3.11.11",
                "ec44390b",
                context.getString(R.string.app_id),
                context.getString(R.string.app_version_name),
                context.getResources().getInteger(R.integer.app_version_code),
                context.getString(R.string.app_build_type),
                buildNumber,
                App.getBoltWebVersion(),
                Build.MANUFACTURER,
                Build.BRAND,
                Build.MODEL,
                Build.BOOTLOADER,
                WebViewHelper.getUserAgent(),
                osDetails());
    }

    private String osDetails() {
        return String.format("OS: Android %s API %s (%s) %s %s",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.VERSION.INCREMENTAL,
                Build.VERSION.SECURITY_PATCH,
                Build.VERSION.BASE_OS);
    }

    /**
     * Only a real change is saved and logged. The new threshold applies only to later calls,
     * because lines are filtered at the moment they are queued.
     */
    public void setUserLogLevel(LogLevel userLogLevel) {
        if (this.userLogLevel != userLogLevel) {
            this.userLogLevel = userLogLevel;
            UserDefaults.settings.edit().putInt(USER_DEFAULT_LOG_LEVEL, this.userLogLevel.value).apply();
            w("User log level set: %s", this.userLogLevel.toString());
        }
    }
    public LogLevel getUserLogLevel() {
        return userLogLevel;
    }
}
