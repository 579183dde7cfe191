/*
 * e always goes to logcat, and after enableLogToFile it also appends one timestamped line per call
 * to crash.log. loadContentFromSDFile reads that file whole and deleteCrashFile removes it, so a
 * reader that deletes after sending lets the next file start empty. All three reach the file
 * through crashFile, so they do nothing until MyApplication exists.
 */
package com.beltania.rednews.LogUtils;

import android.content.Context;
import android.util.Log;

import com.beltania.rednews.application.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log helper. Once enableLogToFile() ran, errors are also appended to the crash file, which the
 * next start sends to the server (SplashActivity.reportCrashLog). Nothing here throws.
 */
public class LogUtil {
    /**
     * Static and never reset, so once enabled, file logging stays on for the life of the process.
     */
    private static boolean logToFile = false;

    public static void enableLogToFile() {
        logToFile = true;
    }

    public static void e(String tag, String msg) {
        // String.valueOf turns a null msg into the text null, so logcat always receives a message.
        Log.e(tag, String.valueOf(msg));
        if (!logToFile) {
            return;
        }
        try {
            File file = crashFile();
            if (file == null) {
                return;
            }
            // Locale.CHINA fixes the date format whatever the device locale; each line is the
            // time, the tag and the message, separated by single spaces.
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
            // The second argument opens the file in append mode, so earlier lines stay; the file
            // is created if it is missing.
            FileWriter writer = new FileWriter(file, true);
            writer.write(time + " " + tag + " " + msg + "\n");
            writer.close();
        } catch (Throwable t) {
            Log.w("LogUtil", "write crash file failed: " + t);
        }
    }

    // The crash file's content, or "" when there is none.
    public static String loadContentFromSDFile() {
        try {
            File file = crashFile();
            if (file == null || !file.exists()) {
                return "";
            }
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Copies the whole file into memory, 4096 bytes at a time, until read signals the end.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            // Decoded as UTF-8, which is Android's default charset and so the one FileWriter used
            // when the lines were written.
            return out.toString("UTF-8");
        } catch (Throwable t) {
            Log.w("LogUtil", "read crash file failed: " + t);
            return "";
        }
    }

    public static void deleteCrashFile() {
        try {
            File file = crashFile();
            if (file != null) {
                // The result of delete is not checked, and a missing file is no error.
                file.delete();
            }
        } catch (Throwable t) {
            Log.w("LogUtil", "delete crash file failed: " + t);
        }
    }

    // <files dir>/crash.log of the app; null before the Application exists.
    private static File crashFile() {
        Context app = MyApplication.getSharedApplication();
        return app == null ? null : new File(app.getFilesDir(), "crash.log");
    }
}
