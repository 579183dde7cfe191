/*
 * downloadApk builds the popup in code and shows it centred over parent. Its update button
 * disables itself and calls download, which streams the file on a new thread, shows progress in
 * the button label and, on success, starts the installer on the UI thread. popWindowPresenting is
 * set when the popup shows and cleared only by the dismiss listener, so it both blocks a second
 * popup and tells other screens that one is up.
 */
package com.beltania.rednews.update;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.beltania.rednews.application.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The update popup: shows the new version's description over the given view, downloads the APK
 * to MyApplication.updatePath and hands it to the package installer. A forced update offers no
 * "later" and cannot be dismissed.
 */
public class CheckVersion {
    private static final String TAG = "CheckVersion";
    private final Activity activity;
    private final View parent;
    private PopupWindow popupWindow;
    // Read by the activities to drop their touches while the popup shows.
    public boolean popWindowPresenting;

    public CheckVersion(Activity activity, View parent) {
        this.activity = activity;
        this.parent = parent;
    }

    /**
     * Returns at once while a popup is already showing, so repeated checks never stack popups.
     */
    public void downloadApk(final String url, String description, final boolean force, boolean fromSettings) {
        if (popWindowPresenting) {
            return;
        }
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(40, 40, 40, 40);
        TextView title = new TextView(activity);
        title.setText("发现新版本");
        title.setTextSize(18);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(title);
        TextView desc = new TextView(activity);
        desc.setText(description);
        desc.setPadding(0, 20, 0, 20);
        box.addView(desc);
        final Button btnUpdate = new Button(activity);
        btnUpdate.setText("立即更新");
        box.addView(btnUpdate);
        // Only an optional update gets the second button that closes the popup.
        if (!force) {
            Button btnLater = new Button(activity);
            btnLater.setText("以后再说");
            btnLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // popupWindow is assigned further down in this method, before the popup is
                    // shown, so it is set by the time any click can arrive.
                    popupWindow.dismiss();
                }
            });
            box.addView(btnLater);
        }
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled so a second tap cannot start a parallel download into the same file.
                btnUpdate.setEnabled(false);
                download(url, btnUpdate, force);
            }
        });

        // Four fifths of the screen width, e.g. 1080 px gives 864 px.
        int width = activity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
        // The last argument makes the popup focusable only for an optional update; together with
        // the background and the outside-touch setting below, it decides whether the popup can
        // close without a button.
        popupWindow = new PopupWindow(box, width, ViewGroup.LayoutParams.WRAP_CONTENT, !force);
        if (!force) {
            // a touch outside (or back) closes it
            popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupWindow.setOutsideTouchable(true);
        }
        // The only place the flag is cleared; it runs on every dismiss, whether from the second
        // button, an outside touch or a finished optional download.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popWindowPresenting = false;
            }
        });
        popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        popWindowPresenting = true;
    }

    // Downloads on a background thread, reporting progress in the button; never throws there.
    private void download(final String url, final Button button, final boolean force) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(MyApplication.updatePath);
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the output stream throws and the failure path runs.
                    dir.mkdirs();
                    // Always the same name, so each download overwrites the previous file.
                    final File apk = new File(dir, "update.apk");
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(15000);
                    // getContentLength gives -1 when the server sends no length; progress then
                    // shows the plain downloading label with no percent.
                    int total = conn.getContentLength();
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(apk);
                    byte[] buf = new byte[8192];
                    long done = 0;
                    int n, shown = -1;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // Percent of bytes received so far, e.g. 300000 of 1200000 gives 25; long
                        // arithmetic keeps done * 100 from overflowing int for files above about
                        // 21 MB.
                        final int percent = total > 0 ? (int) (done * 100 / total) : -1;
                        // Posts to the UI thread only when the whole-number percent changes, at
                        // most about 101 times instead of once per 8 KB chunk.
                        if (percent != shown) {
                            shown = percent;
                            showOnButton(button, percent < 0 ? "下载中..." : "下载中 " + percent + "%");
                        }
                    }
                    // The streams are closed before the installer is started, so the whole file is
                    // on disk by then.
                    out.close();
                    in.close();
                    conn.disconnect();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            install(apk);
                            button.setText("立即更新");
                            button.setEnabled(true);
                            // A forced popup stays up with its button enabled again, so the
                            // installer can be started again.
                            if (!force) {
                                popupWindow.dismiss();
                            }
                        }
                    });
                } catch (Throwable t) {
                    Log.w(TAG, "download failed: " + t);
                    // On any failure the button gets its label back and is enabled for a retry; a
                    // partial file stays until the next download overwrites it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(activity, "下载失败", Toast.LENGTH_LONG).show();
                            button.setText("立即更新");
                            button.setEnabled(true);
                        }
                    });
                }
            }
        }).start();
    }

    private void showOnButton(final Button button, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setText(text);
            }
        });
    }

    private void install(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI for the downloaded package, with the package archive MIME type that the
        // installer handles.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK starts the installer in a task of its own.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
}
