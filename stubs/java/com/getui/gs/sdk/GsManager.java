/*
 * Stand-in for the GeTui push SDK (not served by any registry), holding only the members this app calls,
 * written from the app's callers.
 */
package com.getui.gs.sdk;

import android.content.Context;

/** GeTui's statistics entry point: it only records the context it was started with. */
public class GsManager {
    private static GsManager instance;
    private Context context;

    public static synchronized GsManager getInstance() {
        if (instance == null) {
            instance = new GsManager();
        }
        return instance;
    }

    /**
     * Only keeps the context; GeTui's statistics SDK starts its data collection here.
     */
    public void init(Context context) {
        this.context = context;
    }
}
