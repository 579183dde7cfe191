/*
 * Chooses the root folder for cache files: external storage when it is mounted, otherwise the
 * parent of the app's files folder. Callers can append a folder name directly.
 */
package com.beltania.rednews.cache.util;

import android.content.Context;
import android.os.Environment;

import com.beltania.rednews.application.MyApplication;

public class CommonUtil {

    public static boolean hasSDCard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // The root folder for cached files, ending with a slash: the SD card, else the app's own data
    // folder (/data/data/<package>/ on a device).
    public static String getRootFilePath() {
        if (hasSDCard()) {
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        }
        Context app = MyApplication.getSharedApplication();
        // Before the Application exists, only the bare /data/data/ prefix is returned, without the
        // package folder.
        return app == null ? "/data/data/" : app.getFilesDir().getParent() + "/";
    }
}
