/*
 * Gives the tests a fresh app each time. reset nulls the static, non-final fields of the five
 * classes that hold process-wide state and clears the log. start then builds and resumes the
 * activity, broadcast delivers an intent through the main looper, and nativeCalls reads back what
 * was logged under the native tag. Tests call start or reset first so that no state or log lines
 * from an earlier test leak in.
 */
package com.dranoro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calsato.PermissionsManager;
import com.melneria.network.NetworkManager;
import com.melneria.utils.ApplicationInfo;
import com.melneria.utils.ServiceProvider;
import com.renrafen.PowerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does, with the classes' process-wide singletons cleared first. */
public final class Harness
{
    private Harness()
    {
    }

    public static ActivityController<Application> start()
    {
        // Reset must come before the activity is built, or the statics set while it is created
        // would be wiped.
        reset();
        // setup drives the activity through create, start and resume, so it is in the foreground
        // on return.
        return Robolectric.buildActivity(Application.class).setup();
    }

    public static void reset()
    {
        for (Class<?> type : new Class<?>[] {PowerManager.class, PermissionsManager.class, ServiceProvider.class,
                ApplicationInfo.class, NetworkManager.class})
        {
            for (Field field : type.getDeclaredFields())
            {
                // Final fields are left alone; only static, non-final fields are set to null.
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()))
                {
                    // Needed because these fields are private to their classes.
                    field.setAccessible(true);
                    try
                    {
                        field.set(null, null);
                    }
                    catch (IllegalAccessException e)
                    {
                        // A failed write ends the test at once rather than leaving stale state
                        // behind.
                        throw new AssertionError(e);
                    }
                }
            }
        }
        // Clearing the log empties nativeCalls, so each test sees only its own native calls.
        ShadowLog.clear();
    }

    /** Sends a broadcast as the system would and lets the main thread deliver it. */
    public static void broadcast(Intent intent)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Broadcasts are queued on the main looper; idling it runs the receivers before this
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What reached the native side, one call a line, as the stand-in library logs it. */
    public static List<String> nativeCalls()
    {
        List<String> calls = new ArrayList<>();
        // Messages come back in the order they were logged, which the tests compare against
        // ordered lists.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PT.Native"))
        {
            calls.add(item.msg);
        }
        return calls;
    }
}
