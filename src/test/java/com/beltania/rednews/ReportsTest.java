/*
 * Checks the two reports the app sends to the stub server. Crash traces written through LogUtil.e
 * stay in the crash file while sys/logsave answers a nonzero status. Once it answers 0, the file
 * is posted and emptied at the next SplashActivity start, and each start requests sys/logsave
 * before sys/config. The location tests grant or deny the location permissions, give the shadow
 * LocationManager a GPS fix and expect one member/deviceInfo report with its lat and lon.
 */
package com.beltania.rednews;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.beltania.rednews.LogUtils.LogUtil;
import com.beltania.stub.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The crash file and its report at the next start; the location report. */
public class ReportsTest extends AppHarness {

    @Test
    public void crashFileIsKeptWhileRefusedThenPostedAndDeletedOnStatus0() {
        // Two traces are appended to the same crash file, so the posted content must hold both.
        String trace = crash("boom 1") + crash("boom 2");
        // A status of 3 is a refusal, so the file must survive the start.
        server.setLogSaveStatus(3);
        start();
        assertTrue(server.crashLogs().isEmpty());
        // Comparing the first 60 characters shows that the trace's beginning is still in the file.
        assertTrue(LogUtil.loadContentFromSDFile().contains(trace.substring(0, 60)));
        assertEquals(Arrays.asList("sys/logsave", "sys/config"), paths().subList(0, 2));

        server.setLogSaveStatus(0);
        start();
        String posted = server.crashLogs().get(0).get("errorContent");
        // The posted errorContent carries both traces: the start of the first and the message of
        // the second.
        assertTrue(posted.contains(trace.substring(0, 60)) && posted.contains("boom 2"));
        assertEquals("", LogUtil.loadContentFromSDFile());
        // The second start repeats the order: requests 3 and 4 are sys/logsave, then sys/config.
        assertEquals(Arrays.asList("sys/logsave", "sys/config"), paths().subList(2, 4));
    }

    @Test
    public void fixIsReportedFiveSecondsAfterStart() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(31.25, 121.5));
        Robolectric.buildActivity(NavActivity.class).setup();
        // At 4.9 seconds no report has been sent; it goes out once the fifth second has passed.
        ShadowLooper.idleMainLooper(4900, TimeUnit.MILLISECONDS);
        assertFalse(paths().contains("member/deviceInfo"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        waitFor("the device report", () -> server.deviceReports().size() == 1);
        // The coordinates arrive as the strings "31.25" and "121.5".
        assertEquals("31.25", server.deviceReports().get(0).get("lat"));
        assertEquals("121.5", server.deviceReports().get(0).get("lon"));
    }

    @Test
    public void withoutPermissionAsksThenReportsTheFixAfterTheGrant() {
        String[] both = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(both);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        NavActivity nav = Robolectric.buildActivity(NavActivity.class).setup().get();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ShadowActivity.PermissionsRequest asked = shadowOf(nav).getLastRequestedPermission();
        // Without the permissions, NavActivity asks for both location permissions with request
        // code 10.
        assertEquals(10, asked.requestCode);
        assertEquals(Arrays.asList(both), Arrays.asList(asked.requestedPermissions));

        assertFalse(paths().contains("member/deviceInfo"));

        int g = PackageManager.PERMISSION_GRANTED;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(both);
        // The result callback is invoked by hand after the grant; only then does a simulated fix
        // produce a report.
        nav.onRequestPermissionsResult(10, both, new int[]{g, g});
        shadowOf(locations()).simulateLocation(at(22.5, 114.0));
        waitFor("the device report", () -> server.deviceReports().size() > 0);
        assertEquals("22.5", server.deviceReports().get(0).get("lat"));
        // Exactly one report is sent for the fix given after the grant.
        assertEquals(1, server.deviceReports().size());
    }

    /** What MyApplication's handler writes for an uncaught exception. */
    private static String crash(String message) {
        StringWriter sw = new StringWriter();
        new IllegalStateException(message).printStackTrace(new PrintWriter(sw));
        LogUtil.e("MyApplication", sw.toString());
        return sw.toString();
    }

    private void start() {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The start is complete once the splash screen is finishing; both logsave checks wait for
        // this.
        waitFor("the start", () -> splash.isFinishing());
    }

    private List<String> paths() {
        List<String> out = new ArrayList<>();
        for (NewsServer.Request r : server.requests()) {
            out.add(r.path);
        }
        return out;
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // The fix is stamped with the current time, so it is a recent location.
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
