/*
 * Exercises the network helper through Robolectric's Wi-Fi and connectivity shadows: toggling
 * Wi-Fi, scanning, signal strength and network name, reaching the internet, and probing a host. It
 * also covers the broadcasts that the app's monitor forwards to the native side. Each test starts
 * the app with Harness.start, drives a shadow or sends a broadcast, then compares the logged
 * native calls in order. joinWifi is shared with WifiConnectTest to put the device on a named
 * network.
 */
package com.melneria.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;

import com.dranoro.Application;
import com.dranoro.Harness;
import com.melneria.utils.ServiceProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest
{
    private static WifiManager wifi(Context context)
    {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private static ScanResult scanResult(String ssid)
    {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        return result;
    }

    /** Puts the device on the Wi-Fi network ssid, as Android reports it (quoted). */
    static Network joinWifi(Context context, String ssid)
    {
        // Tests compare the returned Network object, not its id.
        Network network = ShadowNetwork.newInstance(42);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers the network with connectivity as connected Wi-Fi, so code that lists networks
        // finds it.
        shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The SSID is set on the Wi-Fi manager that ServiceProvider hands out, so the helper reads
        // it back even when a test has swapped that manager.
        shadowOf(ServiceProvider.getWifiManager()).setConnectionInfo(info);
        return network;
    }

    @Test
    public void turnsWifiOnAndOffAndReportsItsStateChanges()
    {
        Harness.start();
        // These two setter calls log no native call; only the broadcast below does.
        NetworkManager.setWifiEnabled(false);
        assertFalse(NetworkManager.isWifiEnabled());
        NetworkManager.setWifiEnabled(true);
        assertTrue(NetworkManager.isWifiEnabled());

        Harness.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals(Collections.singletonList("nativeNotifyWifiEnabled(1)"), Harness.nativeCalls());
    }

    @Test
    public void scansAndNotifiesWhenTheResultsArrive()
    {
        Application app = Harness.start().get();
        ShadowWifiManager wifi = shadowOf(wifi(app));
        // Two results with the same SSID both come back later, so the list keeps duplicates.
        wifi.setScanResults(Arrays.asList(scanResult("Site"), scanResult("Site")));

        NetworkManager.startWifiScan();
        // Nothing is logged until the main looper runs, so the scan-done notice is delivered
        // through it and not inside startWifiScan.
        assertTrue(Harness.nativeCalls().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("nativeNotifyWifiScanDone()"), Harness.nativeCalls());
        // A results broadcast with EXTRA_RESULTS_UPDATED set to false still adds a native call,
        // making two.
        Harness.broadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, false));
        assertEquals(2, Harness.nativeCalls().size());
        assertArrayEquals(new String[] {"Site", "Site"}, NetworkManager.getWifiList());

        // Resetting the list logs one more native call, the third.
        NetworkManager.instance().resetWifiList();
        assertEquals(3, Harness.nativeCalls().size());
    }

    @Test
    public void notifiesAtOnceWhenTheScanIsRefused()
    {
        Application app = Harness.start().get();
        // When the shadow refuses the scan, the notice is logged at once, with no looper idle
        // needed.
        shadowOf(wifi(app)).setStartScanSucceeds(false);
        NetworkManager.startWifiScan();
        assertEquals(Collections.singletonList("nativeNotifyWifiScanDone()"), Harness.nativeCalls());
    }

    @Test
    public void givesTheSignalLevel()
    {
        Application app = Harness.start().get();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-40);
        shadowOf(wifi(app)).setConnectionInfo(info);
        // With the shadow's signal percentage at 1, the strength is at its top; the test expects
        // 99.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        assertEquals(99, NetworkManager.getWifiSignalStrength());
    }

    @Test
    public void namesTheConnectedNetworkWithoutQuotes()
    {
        Application app = Harness.start().get();
        // With no connection info the name is the empty string.
        assertEquals("", NetworkManager.getConnectedWifiNetworkName());
        joinWifi(app, "Site");
        assertEquals("Site", NetworkManager.getConnectedWifiNetworkName());

        assertEquals("Site", NetworkManager.escapeSSID("\"Site\""));
        // A lone quote is both the first and the last character, so it is left as is rather than
        // stripped to nothing.
        assertEquals("\"", NetworkManager.escapeSSID("\""));
        // An unquoted name passes through unchanged.
        assertEquals("Site", NetworkManager.escapeSSID("Site"));
    }

    @Test
    public void connectsToTheInternetAndReportsIt()
    {
        Application app = Harness.start().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkManager.connectToInternet(5000);
        // connectToInternet registers one network callback, which the test then drives by hand.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();

        Network network = ShadowNetwork.newInstance(7);
        // onAvailable binds the process to the network but logs nothing by itself.
        callback.onAvailable(network);
        assertEquals(network, connectivity.getBoundNetworkForProcess());
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Capabilities without NET_CAPABILITY_INTERNET log nothing; once the capability is added,
        // the same call logs nativeNotifyInternetConnected.
        callback.onCapabilitiesChanged(network, capabilities);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        callback.onCapabilitiesChanged(network, capabilities);
        // onUnavailable and onLost log the failure and the disconnect notices, giving three calls
        // in all.
        callback.onUnavailable();
        callback.onLost(network);
        assertEquals(Arrays.asList("nativeNotifyInternetConnected()",
                "nativeNotifyInternetConnectionFailed(Unable to enable internet access.)",
                "nativeNotifyInternetDisconnected()"), Harness.nativeCalls());
    }

    @Test
    public void findsAListeningHostOnly() throws Exception
    {
        Harness.start();
        int closedPort;
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for one probe
        // connection.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
        {
            assertTrue(NetworkManager.isHostAvailable("127.0.0.1", server.getLocalPort(), 2000));
            closedPort = server.getLocalPort();
        }
        // The socket closed with the try block, so nothing listens on that port any more.
        assertFalse(NetworkManager.isHostAvailable("127.0.0.1", closedPort, 2000));
        // The .invalid top-level domain is reserved and never resolves, so the lookup itself
        // fails.
        assertFalse(NetworkManager.isHostAvailable("no-such-host.invalid", 80, 2000));
    }

    @Test
    public void monitorForwardsBluetoothLocationAndPairingEvents()
    {
        Application app = Harness.start().get();
        // STATE_ON is 12 in Android and is forwarded as is.
        Harness.broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // The mode is written to settings before the broadcast, and its value 3 (HIGH_ACCURACY) is
        // what the native side receives.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        Harness.broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        // An RSSI change logs nothing: the expected list below has no entry for it.
        Harness.broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        Harness.broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device));

        assertEquals(Arrays.asList("nativeNotifyBluetoothEnabled(12)", "nativeNotifyLocationChanged(3)",
                "nativeBluetoothPairing(00:11:22:AA:BB:CC)"), Harness.nativeCalls());
        // The pairing request is only forwarded; no PIN is set on the device.
        assertNull(shadowOf(device).getPin());
    }
}
