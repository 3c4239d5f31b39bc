package org.allalor;

import android.content.Context;
import android.provider.Settings;

public class Android_ID {
    /**
     * Get a unique android ID
     *
     * @param context application context
     */
    public static String androidID(Context context) {
        // Only the context's content resolver is used to read this setting.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
