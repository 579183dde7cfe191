/*
 * Stand-in for the GeTui push SDK (not served by any registry), holding only the members this app calls,
 * written from the app's callers.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.util.UUID;

/**
 * Once initialized with a registered intent service (in either order) and not stopped, hands that
 * service the process id, this install's client id and the online state on the main thread.
 */
public class PushManager {
    private static final String TAG = "PushManager";
    private static PushManager instance;

    private Context context;
    private Class<? extends GTIntentService> intentService;
    private boolean initialized;
    private boolean stopped;
    // Only the latest posted hand-off runs, so initialize + register in a row deliver once
    private int handOffCount;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * userServiceClass is ignored and no service is started, whereas GeTui's initialize starts the
     * push service it names.
     */
    public void initialize(Context context, Class<?> userServiceClass) {
        this.context = context.getApplicationContext();
        initialized = true;
        handOff();
    }

    public void registerPushIntentService(Context context, Class<? extends GTIntentService> intentServiceClass) {
        this.context = context.getApplicationContext();
        intentService = intentServiceClass;
        stopped = false;
        handOff();
    }

    public void stopService(Context context) {
        stopped = true;
    }

    private void handOff() {
        if (!initialized || intentService == null || stopped) {
            return;
        }
        final int number = ++handOffCount;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (number != handOffCount || stopped) {
                    return;
                }
                try {
                    GTIntentService service = intentService.newInstance();
                    service.onReceiveServicePid(context, Process.myPid());
                    // The client id is a random id kept in local preferences rather than one
                    // issued by GeTui's servers, and the online state sent is always true.
                    service.onReceiveClientId(context, clientId());
                    service.onReceiveOnlineState(context, true);
                } catch (Exception e) {
                    Log.e(TAG, "push intent service failed", e);
                }
            }
        });
    }

    // Made once per install and kept, so later starts report the same id
    private String clientId() {
        SharedPreferences sp = context.getSharedPreferences("getui_stub", Context.MODE_PRIVATE);
        String cid = sp.getString("cid", null);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("cid", cid).apply();
        }
        return cid;
    }
}
