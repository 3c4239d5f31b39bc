/*
 * Checks two device details: the native library path, which is empty until the app has started,
 * and the Android ID read from secure settings.
 */
package com.melneria.utils;

import static org.junit.Assert.assertEquals;

import android.provider.Settings;

import com.dranoro.Application;
import com.dranoro.Harness;

import org.allalor.Android_ID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest
{
    @Test
    public void givesTheNativeLibrariesPathOnceAContextIsSet()
    {
        Harness.reset();
        assertEquals("", ApplicationInfo.getNativeLibsPath());
        Application app = Harness.start().get();
        // The path is set after start and still seen, so it is read from the application info on
        // each call.
        app.getApplicationInfo().nativeLibraryDir = "/data/app/com.melneria.dranoro/lib/arm64";
        assertEquals("/data/app/com.melneria.dranoro/lib/arm64", ApplicationInfo.getNativeLibsPath());
    }

    @Test
    public void readsTheAndroidId()
    {
        Application app = Harness.start().get();
        // The ID is written to Robolectric's secure settings and must come back unchanged.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c01d2e4b687");
        assertEquals("5f3a9c01d2e4b687", Android_ID.androidID(app));
    }
}
