/*
 * Stand-in for the GeTui push SDK (not served by any registry), holding only the members this app calls,
 * written from the app's callers.
 */
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The push service an app may name in PushManager.initialize; it does nothing itself. */
public class PushService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
