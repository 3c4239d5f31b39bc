/*
 * Covers joining and leaving a Wi-Fi network on both paths the helper takes: a network request
 * from Android 10 on, and saved configurations with enableNetwork below it. start pins SDK_INT,
 * starts the app and swaps in a Wi-Fi manager whose answers the test controls. The tests then
 * drive the single registered network callback by hand and compare the logged native calls.
 * restoreSdk puts SDK_INT back after each test so later tests run on the real version.
 */
package com.melneria.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.util.Pair;

import com.dranoro.Application;
import com.dranoro.Harness;
import com.melneria.utils.ServiceProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest
{
    /**
     * Read once when the class loads, before any test changes SDK_INT.
     */
    private static final int SDK = Build.VERSION.SDK_INT;

    private Application app;
    private ConnectivityManager connectivity;
    private WifiManager wifi;
    /**
     * Read by the overridden enableNetwork on each call; tests set it to false to make enabling
     * fail.
     */
    private boolean enableAnswer = true;

    @After
    public void restoreSdk()
    {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", SDK);
    }

    /**
     * Starts the app on the given Android version. Robolectric's Wi-Fi manager always enables a network and never
     * disconnects, so the app is handed one whose enableNetwork answers as the test says and whose disconnect succeeds.
     */
    private void start(int sdk) throws Exception
    {
        // SDK_INT must be set before the app starts so that every version check from then on sees
        // it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        app = Harness.start().get();
        connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The wrapper shares the framework manager's service object, so saved networks and
        // connection info land in the same shadow state that the other calls read.
        wifi = new WifiManager(app, ReflectionHelpers.getField(app.getSystemService(Context.WIFI_SERVICE), "mService"),
                Looper.getMainLooper())
        {
            @Override
            public boolean enableNetwork(int netId, boolean attemptConnect)
            {
                // With enableAnswer false the super call is skipped, so no network is recorded as
                // enabled.
                return enableAnswer && super.enableNetwork(netId, attemptConnect);
            }

            @Override
            public boolean disconnect()
            {
                return true;
            }
        };
        // Written after Harness.start, because reset would null this field again; from here on
        // ServiceProvider hands out the wrapper.
        Field cached = ServiceProvider.class.getDeclaredField("m_wifiManager");
        cached.setAccessible(true);
        cached.set(null, wifi);
    }

    /** The one network callback that the app holds: its Wi-Fi request, or below Android 10 its default-network one. */
    private ConnectivityManager.NetworkCallback callback()
    {
        // Fails the test if a connect left a second callback behind or none at all.
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }

    /** Saves a network as the user would have, and gives its id. */
    private int saveNetwork(String ssid)
    {
        WifiConfiguration saved = new WifiConfiguration();
        // Android stores the SSIDs of text-named networks in double quotes.
        saved.SSID = "\"" + ssid + "\"";
        return wifi.addNetwork(saved);
    }

    private void leaveWifi()
    {
        // Drops every network from connectivity and clears the connection info, as leaving Wi-Fi
        // would.
        shadowOf(connectivity).clearAllNetworks();
        shadowOf(wifi).setConnectionInfo(null);
    }

    @Test
    public void connectsThroughAWifiRequestFromAndroid10() throws Exception
    {
        start(SDK);
        NetworkManager.connectToWifiNetwork("Lab", "secret-pass", 5000);
        // This second request replaces the first; callback() confirms that only one is left.
        NetworkManager.connectToWifiNetwork("Site", "secret-pass", 5000);
        Network network = ShadowNetwork.newInstance(9);
        callback().onAvailable(network);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        // The V10 tag in the failure message marks the request-based path.
        callback().onUnavailable();
        callback().onLost(network);
        assertEquals(Arrays.asList("nativeNotifyWifiConnected()",
                "nativeNotifyWifiConnectionFailed(Unable to connect to Wifi network. [V10])",
                "nativeNotifyWifiDisconnected()"), Harness.nativeCalls());

        // Disconnecting unregisters the request, unbinds the process and logs one more disconnect,
        // the fourth call.
        NetworkManager.disconnectFromWifiNetwork();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        assertNull(connectivity.getBoundNetworkForProcess());
        assertEquals("nativeNotifyWifiDisconnected()", Harness.nativeCalls().get(3));
    }

    @Test
    public void bindsAtOnceWhenAlreadyOnTheNetworkAndFailsWithWifiOff() throws Exception
    {
        start(SDK);
        Network network = NetworkManagerTest.joinWifi(app, "Site");
        // A network that went away while the networks were listed has no info left.
        shadowOf(connectivity).addNetwork(ShadowNetwork.newInstance(7), null);
        // Already on Site, the helper binds to that network at once and logs connected without
        // registering a request, skipping the entry that has no info.
        NetworkManager.connectToWifiNetwork("Site", "secret-pass", 5000);
        assertEquals(network, connectivity.getBoundNetworkForProcess());

        wifi.setWifiEnabled(false);
        // With Wi-Fi off the connect fails straight away and leaves no callback registered.
        NetworkManager.connectToWifiNetwork("Lab", "secret-pass", 5000);
        assertEquals(Arrays.asList("nativeNotifyWifiConnected()", "nativeNotifyWifiConnectionFailed(Wifi not enabled.)"),
                Harness.nativeCalls());
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void belowAndroid10AddsTheNetworkSwitchesToItAndDisconnects() throws Exception
    {
        // Android 9, the last version before the request path.
        start(Build.VERSION_CODES.P);
        NetworkManagerTest.joinWifi(app, "Old");
        NetworkManager.connectToWifiNetwork("Site", "secret-pass", 5000);
        List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
        // The new configuration holds both the SSID and the key in quotes.
        assertEquals("\"Site\"", configured.get(0).SSID);
        assertEquals("\"secret-pass\"", configured.get(0).preSharedKey);
        // While the device is still on Old, no network has been enabled yet.
        assertNull(shadowOf(wifi).getLastEnabledNetwork());

        leaveWifi();
        callback().onLost(ShadowNetwork.newInstance(42));
        // Once Old is lost, the saved Site configuration is enabled with attemptConnect set to
        // true.
        assertEquals(new Pair<>(configured.get(0).networkId, true), shadowOf(wifi).getLastEnabledNetwork());
        callback().onAvailable(ShadowNetwork.newInstance(1));
        // A network that comes up while no SSID is reported is not taken as Site, so nothing is
        // logged.
        assertTrue(Harness.nativeCalls().isEmpty());
        Network network = NetworkManagerTest.joinWifi(app, "Site");
        callback().onAvailable(network);
        // Only when the connection info names Site does onAvailable log connected.
        assertEquals(Collections.singletonList("nativeNotifyWifiConnected()"), Harness.nativeCalls());

        NetworkManager.disconnectFromWifiNetwork();
        leaveWifi();
        callback().onLost(network);
        assertEquals(Arrays.asList("nativeNotifyWifiConnected()", "nativeNotifyWifiDisconnected()"), Harness.nativeCalls());
        // The added configuration is still saved after the disconnect.
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void belowAndroid10ReusesAKnownNetworkAndKeepsItWhenItIsLost() throws Exception
    {
        start(Build.VERSION_CODES.P);
        int id = saveNetwork("Home");
        // Called directly rather than through the version check; the saved Home id is reused, so
        // no second configuration is added and it is enabled at once.
        NetworkManager.connectToWifiNetworkAndroidV9("Home", "secret-pass");
        assertEquals(1, wifi.getConfiguredNetworks().size());
        assertEquals(new Pair<>(id, true), shadowOf(wifi).getLastEnabledNetwork());

        callback().onLost(ShadowNetwork.newInstance(1));
        // Losing the network logs a disconnect, but the saved configuration stays.
        assertEquals(Collections.singletonList("nativeNotifyWifiDisconnected()"), Harness.nativeCalls());
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void belowAndroid10ReportsARefusedNetwork() throws Exception
    {
        start(Build.VERSION_CODES.P);
        int id = saveNetwork("Home");
        // Makes addNetwork fail, so connecting to the unsaved Site gives "Unable to add network.".
        shadowOf(wifi).setAddNetworkFailure();
        NetworkManager.connectToWifiNetwork("Site", "secret-pass", 5000);
        enableAnswer = false;
        // Home is already saved, so no add is tried; the refused enable gives the V9 failure.
        NetworkManager.connectToWifiNetwork("Home", "secret-pass", 5000);
        assertEquals(Arrays.asList("nativeNotifyWifiConnectionFailed(Unable to add network.)",
                "nativeNotifyWifiConnectionFailed(Unable to connect to Wifi network. [V9])"), Harness.nativeCalls());

        enableAnswer = true;
        NetworkManager.connectToWifiNetwork("Home", "secret-pass", 5000);
        // With enabling allowed again, the same call enables Home's saved id.
        assertEquals(new Pair<>(id, true), shadowOf(wifi).getLastEnabledNetwork());
    }

    @Test
    public void belowAndroid10GivesUpAfter20Seconds() throws Exception
    {
        start(Build.VERSION_CODES.P);
        NetworkManager.connectToWifiNetwork("Site", "secret-pass", 5000);
        String timeout = "nativeNotifyWifiConnectionFailed(Timeout while connecting to Wifi network.)";
        // Polls in real time every 250 ms for up to 25 s, leaving room past 20 s; nothing here
        // idles the main looper, so the timeout must fire on another thread.
        for (int waited = 0; waited < 25000 && !Harness.nativeCalls().contains(timeout); waited += 250)
        {
            Thread.sleep(250);
        }
        assertEquals(Collections.singletonList(timeout), Harness.nativeCalls());
        // The configuration added for Site is removed again after the timeout.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());
    }
}
