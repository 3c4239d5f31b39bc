// Stand-in for Qt for Android's QtActivity, which is not served: a plain Activity that, like Qt's
// loader, loads the app's native library (here the stand-in built from stubs/native) on create.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.os.Bundle;

public class QtActivity extends Activity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        System.loadLibrary("dranoro");
    }
}
