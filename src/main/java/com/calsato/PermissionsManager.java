/*
 * Bridges Android runtime permissions to native code through static methods that share the
 * activity and application context stored by initialize. Checks and settings-page launches use the
 * application context, while permission requests need the activity. The hosting activity passes
 * each request result to onRequestPermissionsResult, which hands it to the native callback on the
 * single instance. Until initialize runs, checks report denied and the other calls do nothing.
 */
package com.calsato;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsManager
{
    private static final String TAG = "PT."+PermissionsManager.class.getSimpleName();

    /**
     * Kept because requestPermissions needs an Activity, not just a Context.
     */
    private static Activity m_activity;
    private static Context m_context;
    /**
     * Exists only so the native instance method can be called; later initialize calls replace the
     * activity and context but keep this instance.
     */
    private static PermissionsManager m_instance;

    public static void initialize(Activity activity)
    {
        m_activity = activity;
        m_context = activity.getApplicationContext();
        if (m_instance == null)
        {
            m_instance = new PermissionsManager();
        }
    }

    /**
     * Results that arrive before initialize are dropped.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (m_instance != null)
        {
            m_instance.nativeNotifyPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Receives the same request code that was given to requestAndroidPermissions, so native code
     * can match the answer to its request.
     */
    public native void nativeNotifyPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    public static int checkAndroidPermission(String permission)
    {
        if (m_context == null) return PackageManager.PERMISSION_DENIED;
        return ContextCompat.checkSelfPermission(m_context, permission);
    }

    public static void requestAndroidPermissions(String[] permissions, int request_code)
    {
        if (m_activity == null) return;
        ActivityCompat.requestPermissions(m_activity, permissions, request_code);
    }

    public static void openApplicationSettingsPage()
    {
        if (m_context == null) return;
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:<name>" URI points the details page at this app.
        intent.setData(Uri.fromParts("package", m_context.getPackageName(), null));
        // Started from the application context, so a new task is required
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        m_context.startActivity(intent);
    }
}
