/*
 * Drives the activity through its lifecycle with Robolectric's controller and checks what each
 * stage sets up and releases: the power and network singletons, the battery receiver, the Wi-Fi
 * lock and the Wi-Fi state receiver. It also checks finishing and the keep-screen-on window flag.
 */
package com.dranoro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.WindowManager;

import com.melneria.network.NetworkManager;
import com.renrafen.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest
{
    @Test
    public void startsResumesPausesAndDestroys()
    {
        ActivityController<Application> controller = Harness.start();
        Application app = controller.get();
        // Receivers are looked up on the application's shadow, where registrations are recorded.
        ShadowApplication android = shadowOf(RuntimeEnvironment.getApplication());
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);

        assertEquals("com.melneria.dranoro", app.getPackageName());
        assertNotNull(PowerManager.instance());
        assertNotNull(NetworkManager.instance());
        // Harness.start runs through resume, so the battery receiver is already registered here.
        assertTrue(android.hasReceiverForIntent(battery));

        // Pausing drops the battery receiver but, as the next check shows, keeps the Wi-Fi lock
        // held.
        controller.pause();
        assertFalse(android.hasReceiverForIntent(battery));

        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // Only stop and destroy release the lock and the Wi-Fi state receiver.
        controller.stop().destroy();
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertFalse(android.hasReceiverForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)));
    }

    @Test
    public void finishRemovesTheTask()
    {
        Application app = Harness.start().get();
        app.finish();
        assertTrue(app.isFinishing());
    }

    @Test
    public void keepsTheScreenOnAndLetsItGo()
    {
        Application app = Harness.start().get();
        // setKeepScreenOn is static and reaches the window itself; the flag is tested as a single
        // bit, and turning it off must clear that bit.
        Application.setKeepScreenOn(true);
        assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        Application.setKeepScreenOn(false);
        assertEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
