/*
 * Checks the permission helper against Robolectric's shadow of Android. Answers, requests and the
 * settings page work only after Harness.start has created the activity. Request results reach the
 * native side and show up as logged calls. Harness.reset clears the helper's static state, so each
 * test sets up its own starting point.
 */
package com.calsato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.dranoro.Application;
import com.dranoro.Harness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest
{
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT};

    @Test
    public void checksPermissionsAsAndroidSaysAndDeniesBeforeInitialize()
    {
        // The grant is made before the reset, and reset clears only the classes' statics, so the
        // DENIED answer after it comes from the helper being uninitialized, not from Android.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Harness.reset();
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionsManager.checkAndroidPermission(Manifest.permission.ACCESS_FINE_LOCATION));

        Harness.start();
        // After start the same grant shows through, while BLUETOOTH_CONNECT, never granted, stays
        // denied.
        assertEquals(PackageManager.PERMISSION_GRANTED, PermissionsManager.checkAndroidPermission(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(PackageManager.PERMISSION_DENIED, PermissionsManager.checkAndroidPermission(Manifest.permission.BLUETOOTH_CONNECT));
    }

    @Test
    public void requestReachesAndroidAndTheResultReachesTheNativeSide()
    {
        Application app = Harness.start().get();
        // The request code is passed through unchanged to the activity's permission request.
        PermissionsManager.requestAndroidPermissions(PERMISSIONS, 7);
        ShadowActivity.PermissionsRequest request = shadowOf(app).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);

        app.onRequestPermissionsResult(7, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Each permission is paired with its raw result in order: GRANTED is 0 and DENIED is -1,
        // which gives =0 and =-1 in the logged call.
        assertEquals(Collections.singletonList("nativeNotifyPermissionsResult(7, android.permission.ACCESS_FINE_LOCATION=0, android.permission.BLUETOOTH_CONNECT=-1)"),
                Harness.nativeCalls());
    }

    @Test
    public void dropsRequestsAndResultsBeforeInitialize()
    {
        Harness.reset();
        // With the helper uninitialized, none of these three calls may log a native call or start
        // an activity.
        PermissionsManager.requestAndroidPermissions(PERMISSIONS, 7);
        PermissionsManager.onRequestPermissionsResult(7, PERMISSIONS, new int[] {0, 0});
        PermissionsManager.openApplicationSettingsPage();
        assertTrue(Harness.nativeCalls().isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void opensTheAppSettingsPageInANewTask()
    {
        Harness.start();
        PermissionsManager.openApplicationSettingsPage();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" followed by the app's package name.
        assertEquals("package:com.melneria.dranoro", intent.getDataString());
        // NEW_TASK is checked as one bit among the intent's flags, since other flags may be set
        // too.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
