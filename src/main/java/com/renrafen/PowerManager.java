/*
 * Tracks the battery percentage and whether the device is charging, caching both in the receiver's
 * fields for the static getters. initialize creates one instance tied to the first activity.
 * registerEventReceiver and unregisterEventReceiver start and stop ACTION_BATTERY_CHANGED
 * delivery. Because that broadcast is sticky, registering also returns the latest intent, which is
 * processed at once so the values are current. The getters return 0 and false until a battery
 * intent has been processed.
 */
package com.renrafen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerManager
{
    private static PowerManager m_instance;
    private PowerEventReceiver m_powerEventReceiver;
    private Activity m_activity;

    private PowerManager(Activity activity)
    {
        m_activity = activity;
        m_powerEventReceiver = new PowerEventReceiver();
    }

    /**
     * Only the first activity is kept; later calls are ignored.
     */
    public static void initialize(Activity activity)
    {
        if (m_instance == null)
        {
            m_instance = new PowerManager(activity);
        }
    }

    public static PowerManager instance()
    {
        return m_instance;
    }

    public static int getLastBatteryLevel()
    {
        // Requires initialize to have run, because instance() is null before then.
        return instance().m_powerEventReceiver.m_lastBatteryLevel;
    }

    public static boolean isPowerSupplyConnected()
    {
        return instance().m_powerEventReceiver.m_isPowerSupplyConnected;
    }

    public void registerEventReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The sticky intent returned here is fed straight to onReceive instead of waiting for the
        // next battery change.
        Intent intent = m_activity.registerReceiver(m_powerEventReceiver, filter);
        if (intent != null)
        {
            m_powerEventReceiver.onReceive(m_activity, intent);
        }
    }


    public void unregisterEventReceiver()
    {
        m_activity.unregisterReceiver(m_powerEventReceiver);
    }

    //
    // PRIVATE CLASSES
    //

    private class PowerEventReceiver extends BroadcastReceiver
    {
        public int m_lastBatteryLevel;
        public boolean m_isPowerSupplyConnected;


        private void onBatteryActionChanged(Intent batteryStatus)
        {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            // The default scale of 0 makes the guard below skip the division when the extra is
            // missing.
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
            int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Both charging and full count as power connected; the reading comes from the status,
            // not the plug type.
            boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL;

            if (level != -1 && scale != 0)
            {
                // Float division avoids integer truncation: level 2 with scale 3 gives 66.67,
                // which rounds to 67, and level 37 with scale 50 gives 74.
                int batteryLevel = Math.round(100 * ((float) level) / scale);
                if (batteryLevel != m_lastBatteryLevel)
                {
                    m_lastBatteryLevel = batteryLevel;
                }
            }

            if (isCharging != m_isPowerSupplyConnected)
            {
                m_isPowerSupplyConnected = isCharging;
            }
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Checks the action because onReceive is also called directly from
            // registerEventReceiver.
            if (action.equals(Intent.ACTION_BATTERY_CHANGED))
            {
                onBatteryActionChanged(intent);
            }
        }
    }
}
