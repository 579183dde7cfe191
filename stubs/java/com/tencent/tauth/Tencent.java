/*
 * Stand-in for the QQ open SDK (not served by any registry), holding only the members this app calls,
 * written from the app's callers.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/** Hands a share to the QQ app, or tells the listener that QQ is not installed. */
public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final int REQUEST_QQ_SHARE = 10103;
    private static final int REQUEST_QZONE_SHARE = 10104;

    // The listener of the share that QQ has not answered yet
    private static IUiListener pendingListener;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * Returns a new object on each call and ignores context; the SDK keeps one shared instance.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener, REQUEST_QZONE_SHARE);
    }

    private void share(Activity activity, Bundle params, final IUiListener listener, int requestCode) {
        try {
            activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onError(new UiError(-6, "QQ未安装", "package " + QQ_PACKAGE + " not found"));
                    }
                }
            });
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("appid", appId);
        pendingListener = listener;
        activity.startActivityForResult(intent, requestCode);
    }

    /** Passes QQ's answer to a share on to the listener; false when the result is not QQ's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        IUiListener target = listener != null ? listener : pendingListener;
        pendingListener = null;
        if (target != null) {
            // Any other result counts as a cancel, so onError is never reached on this path; the
            // SDK reads QQ's returned data to tell errors apart.
            if (resultCode == Activity.RESULT_OK) {
                target.onComplete(data != null ? data.getExtras() : null);
            } else {
                target.onCancel();
            }
        }
        return true;
    }
}
