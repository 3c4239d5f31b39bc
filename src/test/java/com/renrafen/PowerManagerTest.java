/*
 * Checks battery tracking. The level is a percentage of the broadcast's level over its scale, and
 * charging or full counts as power connected. Readings come from the sticky broadcast at resume
 * and from later broadcasts delivered by Harness.broadcast.
 */
package com.renrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.dranoro.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerManagerTest
{
    private static Intent battery(int level, int scale, int status)
    {
        return new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, scale)
                .putExtra(BatteryManager.EXTRA_STATUS, status);
    }

    @Test
    public void readsTheStickyBatteryStateAtResumeAndLaterChanges()
    {
        // Sent before start so that it is sticky when the app registers its receiver: 37 of 50
        // gives 74 percent, and CHARGING counts as connected.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(37, 50, BatteryManager.BATTERY_STATUS_CHARGING));
        Harness.start();
        assertEquals(74, PowerManager.getLastBatteryLevel());
        assertTrue(PowerManager.isPowerSupplyConnected());

        // 1 of 3 is expected as 33, so the fraction is dropped; DISCHARGING counts as not
        // connected.
        Harness.broadcast(battery(1, 3, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(33, PowerManager.getLastBatteryLevel());
        assertFalse(PowerManager.isPowerSupplyConnected());

        // FULL also counts as connected, and 5 of 10 gives 50.
        Harness.broadcast(battery(5, 10, BatteryManager.BATTERY_STATUS_FULL));
        assertEquals(50, PowerManager.getLastBatteryLevel());
        assertTrue(PowerManager.isPowerSupplyConnected());
    }

    @Test
    public void keepsTheLevelWhenItIsMissingOrTheScaleIsZero()
    {
        Harness.start();
        Harness.broadcast(battery(40, 100, BatteryManager.BATTERY_STATUS_UNKNOWN));
        // A scale of zero would divide by zero, so the level stays at 40.
        Harness.broadcast(battery(10, 0, BatteryManager.BATTERY_STATUS_UNKNOWN));
        assertEquals(40, PowerManager.getLastBatteryLevel());
        // An intent with no level extra at all also leaves 40.
        Harness.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100));
        assertEquals(40, PowerManager.getLastBatteryLevel());
    }
}
