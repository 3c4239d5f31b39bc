/*
 * Main Qt-hosted activity that ties the Android lifecycle to the helper singletons. onCreate gives
 * the context to the utility classes, initializes power and permission handling, then initializes
 * and activates networking, which onDestroy deactivates. The battery receiver is registered in
 * onResume and removed in onPause, so battery state is only tracked while the activity is in the
 * foreground. The constructor stores the instance so that static setKeepScreenOn can reach the
 * window.
 */
package com.dranoro;

import android.os.Bundle;
import android.view.WindowManager;

import com.calsato.PermissionsManager;
import com.renrafen.PowerManager;
import com.melneria.network.NetworkManager;
import com.melneria.utils.ApplicationInfo;
import com.melneria.utils.ServiceProvider;

import org.qtproject.qt5.android.bindings.QtActivity;

public class Application extends QtActivity
{
    private static final String TAG = "PT.MainActivity";
    /**
     * Holds the most recently constructed activity; it is set in the constructor, so it exists
     * before onCreate runs.
     */
    public static Application m_instance;

    public Application()
    {
        m_instance = this;
    }

    //
    // OVERRIDES
    //

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ApplicationInfo.setContext(this);
        // Must run here because onResume, which always follows onCreate, calls
        // PowerManager.instance().
        PowerManager.initialize(this);
        PermissionsManager.initialize(this);
        ServiceProvider.setContext(this);
        NetworkManager.initialize("PT30");
        NetworkManager.activate();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registering also delivers the current battery state at once.
        PowerManager.instance().registerEventReceiver();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Balances the registration in onResume; removing a receiver that was never registered
        // would throw.
        PowerManager.instance().unregisterEventReceiver();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        NetworkManager.deactivate();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Passes the user's answer on to native code.
        PermissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void finish()
    {
        // Unlike a plain finish, this also removes the task from the recent tasks list.
        super.finishAndRemoveTask();
    }

    public static void setKeepScreenOn(final boolean enable)
    {
        // Window flags must be changed on the UI thread, so this can be called from any thread;
        // enable is final so the Runnable can capture it.
        m_instance.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (enable)
                {
                    m_instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                else
                {
                    m_instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

}
