/*
 * Keeps one shared instance that connects Android Wi-Fi, connectivity, Bluetooth pairing and
 * location events to native code, reporting every outcome through the native notify methods.
 * initialize must run first: it creates the instance that every static method uses, and below
 * Android Q it registers a long-lived default network callback. connectToWifiNetwork picks one of
 * two paths: below Q it uses saved WifiConfiguration entries, enableNetwork and a 20 s timer,
 * sharing the pending fields with that callback; from Q it issues a WifiNetworkSpecifier request.
 * activate registers a broadcast receiver and takes a high-performance Wi-Fi lock, and deactivate
 * undoes both and drops the network requests.
 */
package com.melneria.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.melneria.utils.ServiceProvider;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkManager {
    public static final String LOG_TAG = "PT.NetManager";
    /**
     * Number of buckets handed to calculateSignalLevel, so signal levels reported here run from 0
     * to 99.
     */
    public static final int WIFI_SIGNAL_LEVELS = 100;

    private String m_instanceName;
    private BaseNetworkEventReceiver m_networkEventReceiver;
    private WifiManager.WifiLock m_wifiLock;
    /**
     * Stays null below Lollipop, so the bind and unbind helpers do nothing on those versions.
     */
    private NetworkBinder m_networkBinder = null;

    /**
     * Set once by initialize. The static methods dereference it without a null check, so
     * initialize must be called before any of them.
     */
    private static NetworkManager m_instance;

    /**
     * Network id of the connection attempt below Q, or -1 when none is pending. While it is not
     * -1, a second call to connectToWifiNetworkAndroidV9 returns at once.
     */
    private int m_pendingId = -1;
    /**
     * Id of a configuration this class added itself, or -1. Only this id is ever passed to
     * removeNetwork, so the user's saved networks are not deleted.
     */
    private int m_configId = -1;
    /**
     * One-shot timer that fails an attempt below Q if it has not finished in time.
     */
    private Timer m_connectionTimer = null;

    /**
     * Tells onLost below Q what a lost network means. CONNECTED: a connect asked to leave the
     * current network, so a loss starts enableNetwork. CONNECTING: the attempt is waiting for the
     * join. DISCONNECTED: the caller asked to disconnect. IDLE: nothing is pending.
     */
    private NetworkInfo.DetailedState m_pendingState = NetworkInfo.DetailedState.IDLE;
    /**
     * Unquoted SSID of the pending attempt, compared against getConnectedWifiNetworkName to tell
     * whether the attempt succeeded.
     */
    private String m_pendingSSID;

    private List<ScanResult> m_scanResults = null;
    /**
     * True when the last startScan was accepted, meaning results will arrive through the scan
     * broadcast instead of being read at once.
     */
    private boolean m_scanResultsPending = false;

    private NetworkManager(String aName) {
        m_instanceName = aName;
        m_networkEventReceiver = new AndroidNetworkEventReceiver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            m_networkBinder = new NetworkBinder();
    }


    /**
     * A second call keeps the first instance and its name. The callback registration below returns
     * early if a callback already exists, so repeated calls do not register twice.
     */
    static public void initialize(String aAppName) {
        if (m_instance == null) {
            m_instance = new NetworkManager(aAppName);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            registerNetworkCallbackAndroidV9();
        }
    }

    static public void activate() {
        if (m_instance != null) {
            m_instance.activateMonitor();
        }
    }

    static public void deactivate() {
        if (m_instance != null) {
            m_instance.deactivateMonitor();
        }
    }

    /**
     * A new WifiLock is created and acquired on every call, so activation is meant to pair one to
     * one with deactivateMonitor.
     */
    public void activateMonitor() {
        m_networkEventReceiver.register();

        WifiManager lWifi = ServiceProvider.getWifiManager();
        m_wifiLock = lWifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, m_instanceName);
        m_wifiLock.acquire();
    }

    public void deactivateMonitor() {
        m_networkEventReceiver.unregister();

        // Below Q this leaves the default network callback from initialize in place; only the
        // Q-and-later request and the internet request are dropped.
        unregisterNetworkCallbacks();

        if (m_wifiLock != null)
            m_wifiLock.release();
    }

    static public NetworkManager instance() {
        return m_instance;
    }

    /**
     * Reads the results the system already holds instead of starting a scan, caches them in
     * m_scanResults, and returns their SSIDs in the same order. An SSID seen on several access
     * points appears once per result. A null list gives an empty array.
     */
    static public String[] getWifiList() {
        WifiManager lWifi = ServiceProvider.getWifiManager();

        m_instance.m_scanResults = lWifi.getScanResults();

        List<String> list = new ArrayList<>();

        if (m_instance.m_scanResults != null) {
            for (ScanResult wifi : m_instance.m_scanResults) {
                list.add(wifi.SSID);
            }
        }

        return list.toArray(new String[0]);
    }

    /**
     * Clears the cache and still tells native code a scan finished, so it can refresh to an empty
     * state.
     */
    public void resetWifiList() {
        m_scanResults = null;
        nativeNotifyWifiScanDone();
    }

    static public boolean isWifiEnabled() {
        WifiManager lWifi = ServiceProvider.getWifiManager();
        return lWifi.isWifiEnabled();
    }

    /**
     * The boolean returned by WifiManager is ignored, so the caller gets no feedback here on
     * whether the change was accepted.
     */
    static public void setWifiEnabled(boolean aEnable) {
        WifiManager lWifi = ServiceProvider.getWifiManager();
        lWifi.setWifiEnabled(aEnable);
    }

    /**
     * If startScan is accepted, completion comes later through SCAN_RESULTS_AVAILABLE_ACTION and
     * notifyWifiScanFinished. If it is refused, the second block reads the cached results at once
     * and notifies, so native code always gets a scan-done event. If startScan throws, the pending
     * flag keeps its previous value and decides the second block.
     */
    static public void startWifiScan() {
        WifiManager lWifi = ServiceProvider.getWifiManager();
        try {
            m_instance.m_scanResultsPending = lWifi.startScan();
            if (!m_instance.m_scanResultsPending)
                Log.e(LOG_TAG, "Can not call WifiManager.startScan()");
        } catch (Exception ex) {
            System.err.println("Caught Exception: " + ex.getMessage());
            ex.printStackTrace();
        }

        try {
            if (!m_instance.m_scanResultsPending) {
                m_instance.m_scanResults = lWifi.getScanResults();
                m_instance.nativeNotifyWifiScanDone();
            }
        } catch (Exception ex) {
            System.err.println("Caught Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns a level in 0..99 from the current RSSI, or 0 when the system gives no connection
     * info.
     */
    static public int getWifiSignalStrength() {
        WifiManager lWifi = ServiceProvider.getWifiManager();
        int wifiLevel = 0;
        android.net.wifi.WifiInfo lConnection = lWifi.getConnectionInfo();

        if (lConnection != null)
            wifiLevel = WifiManager.calculateSignalLevel(lConnection.getRssi(), WIFI_SIGNAL_LEVELS);

        return wifiLevel;
    }


    /**
     * From Lollipop, every network is checked, and true is returned for the first connected Wi-Fi
     * network even when it is not the default. Older versions look only at the active network.
     */
    private static boolean hasWifiConnectivity() {
        boolean ret = false;
        ConnectivityManager lConnManager = ServiceProvider.getConnectivityManager();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = lConnManager.getAllNetworks();
            for (Network net : networks) {
                android.net.NetworkInfo networkInfo = lConnManager.getNetworkInfo(net);
                if (networkInfo != null)
                    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
                        if (networkInfo.isConnected())
                            return true;
            }
        } else {
            android.net.NetworkInfo lInfo = lConnManager.getActiveNetworkInfo();
            if (lInfo != null)
                ret = (lInfo.getType() == ConnectivityManager.TYPE_WIFI) && lInfo.isConnected();
        }

        return ret;
    }

    /**
     * Strips one pair of surrounding double quotes, which WifiInfo and WifiConfiguration put
     * around UTF-8 SSIDs. Example: the 6-character value "Home" with quotes becomes Home. A lone
     * quote character (length 1) and unquoted names come back unchanged.
     */
    public static String escapeSSID(String ssid) {
        String ret = ssid;

        if (ssid.length() > 1) {
            if (ssid.startsWith("\"") && ssid.endsWith("\""))
                ret = ssid.substring(1, ssid.length() - 1);
        }

        return ret;
    }

    /**
     * Returns an empty string when no Wi-Fi network is connected or no connection info is
     * available. The code below Q treats the empty string as meaning not connected.
     */
    public static String getConnectedWifiNetworkName() {
        if (hasWifiConnectivity()) {
            android.net.wifi.WifiManager lWifi = ServiceProvider.getWifiManager();
            android.net.wifi.WifiInfo lConnection = lWifi.getConnectionInfo();
            if (lConnection != null) {
                return escapeSSID(lConnection.getSSID());
            }
        }
        return "";
    }

    /**
     * From Q, disconnected is reported only if the process was bound, which happens after a
     * successful request. Dropping the request callback then releases the specifier network. Below
     * Q, nothing happens unless Wi-Fi is connected.
     */
    public static void disconnectFromWifiNetwork() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (m_instance.isBindedToNetwork()) {
                m_instance.nativeNotifyWifiDisconnected();
            }
            m_instance.unregisterNetworkCallback(m_instance.networkCallback);
            m_instance.networkCallback = null;

            m_instance.unbindFromWifiNetwork();
        } else if (hasWifiConnectivity()) {
            // Leaving CONNECTED keeps onLost from reconnecting to the pending network after this
            // disconnect, and DISCONNECTED from reporting it again.
            m_instance.m_pendingState = NetworkInfo.DetailedState.DISCONNECTED;

            WifiManager lWifi = ServiceProvider.getWifiManager();
            // Disconnected is reported only when WifiManager accepts the disconnect; a refused
            // call reports nothing.
            if (lWifi.disconnect())
                m_instance.nativeNotifyWifiDisconnected();
        }
    }

    /**
     * A null callback is ignored. Any exception from the system, such as one raised for a callback
     * that was never registered, is logged and swallowed, so callers can unregister
     * unconditionally.
     */
    private void unregisterNetworkCallback(ConnectivityManager.NetworkCallback networkCallback) {
        if (networkCallback == null)
            return;
        try {
            ConnectivityManager conMan = ServiceProvider.getConnectivityManager();
            conMan.unregisterNetworkCallback(networkCallback);
        } catch (Exception ex) {
            System.err.println("Caught Exception: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Below Q one callback lives for the whole instance lifetime and settles attempts started by
     * connectToWifiNetworkAndroidV9. From N it hears only the default network.
     */
    private static void registerNetworkCallbackAndroidV9() {
        if (m_instance.networkCallback != null)
            return;

        m_instance.networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                // Fires for any new network. Only a join of the pending SSID ends the attempt;
                // other networks leave the pending fields untouched.
                if (getConnectedWifiNetworkName().equals(m_instance.m_pendingSSID)) {
                    showConnectingModalAndroidV9(false);

                    if (m_instance.m_connectionTimer != null)
                        m_instance.m_connectionTimer.cancel();

                    m_instance.m_pendingState = NetworkInfo.DetailedState.IDLE;
                    m_instance.m_pendingId = -1;
                    // The joined network keeps its configuration.
                    m_instance.m_configId = -1;

                    m_instance.nativeNotifyWifiConnected();
                }
            }

            @Override
            public void onLost(Network network) {
                // Trace for switching from network A to B: the connect sets CONNECTED and
                // disconnects A, then the loss of A lands here and calls
                // requestWifiConnectionAndroidV9, which moves to CONNECTING. Finally onAvailable
                // sees B and resets everything to IDLE.
                if (m_instance.m_pendingState == NetworkInfo.DetailedState.CONNECTED) {
                    requestWifiConnectionAndroidV9(m_instance.m_pendingId);
                } else {
                    // Still on the pending SSID means some other network was lost, so the attempt
                    // is left alone.
                    if (getConnectedWifiNetworkName().equals(m_instance.m_pendingSSID))
                        return;

                    showConnectingModalAndroidV9(false);

                    // Must run before m_pendingId is reset below, because it disables the network
                    // by that id.
                    removeWifiConfigurationAndroidV9();

                    if (m_instance.m_connectionTimer != null)
                        m_instance.m_connectionTimer.cancel();

                    m_instance.m_pendingSSID = "";
                    m_instance.m_pendingId = -1;

                    // A disconnect that the caller asked for is reported already.
                    if (m_instance.m_pendingState != NetworkInfo.DetailedState.DISCONNECTED)
                        m_instance.nativeNotifyWifiDisconnected();
                    m_instance.m_pendingState = NetworkInfo.DetailedState.IDLE;
                }
            }
        };

        // The empty request built here is used only on versions before N.
        ConnectivityManager lConnManager = ServiceProvider.getConnectivityManager();
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // registerDefaultNetworkCallback exists from API 24; before it the callback hears every
        // network, which onLost allows for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            lConnManager.registerDefaultNetworkCallback(m_instance.networkCallback);
        else
            lConnManager.registerNetworkCallback(builder.build(), m_instance.networkCallback);
    }

    /**
     * Clears the field after unregistering, so that registerNetworkCallbackAndroidV9 can register
     * again later.
     */
    private static void unregisterNetworkCallbackAndroidV9() {
        if (m_instance.networkCallback == null)
            return;

        ConnectivityManager lConnManager = ServiceProvider.getConnectivityManager();
        lConnManager.unregisterNetworkCallback(m_instance.networkCallback);
        m_instance.networkCallback = null;
    }

    /**
     * Returns without acting while any Wi-Fi network is still connected; the loss of that network
     * brings control back here through onLost. It also returns for id -1. enableNetwork with true
     * asks the system to attempt this network and disable the others.
     */
    private static void requestWifiConnectionAndroidV9(int id) {
        if (!getConnectedWifiNetworkName().equals(""))
            return;

        if (id == -1)
            return;

        m_instance.m_pendingState = NetworkInfo.DetailedState.CONNECTING;

        WifiManager lWifi = ServiceProvider.getWifiManager();

        if (!lWifi.enableNetwork(id, true)) {
            removeWifiConfigurationAndroidV9();
            m_instance.m_pendingSSID = "";
            m_instance.m_pendingId = -1;
            m_instance.m_pendingState = NetworkInfo.DetailedState.IDLE;

            m_instance.nativeNotifyWifiConnectionFailed("Unable to connect to Wifi network. [V9]");
            return;
        }

        // Success is not checked here; onAvailable confirms it when the pending SSID appears.
        showConnectingModalAndroidV9(true);

        // Fails the attempt if the pending SSID is not connected after 1000 * 20 ms = 20 s.
        // onAvailable and onLost cancel this timer when they settle the attempt first, and it
        // cancels itself when it runs.
        m_instance.m_connectionTimer = new Timer();
        m_instance.m_connectionTimer.schedule(new TimerTask() {
                                                  @Override
                                                  public void run() {
                                                      m_instance.m_connectionTimer.cancel();
                                                      // The timer runs on its own thread. Even after the
                                                      // 20 s, a join of the pending SSID counts as success
                                                      // and is left for onAvailable to report.
                                                      if (!getConnectedWifiNetworkName().equals(m_instance.m_pendingSSID)) {
                                                          showConnectingModalAndroidV9(false);
                                                          removeWifiConfigurationAndroidV9();
                                                          m_instance.m_pendingSSID = "";
                                                          m_instance.m_pendingId = -1;
                                                          m_instance.m_pendingState = NetworkInfo.DetailedState.IDLE;

                                                          m_instance.nativeNotifyWifiConnectionFailed("Timeout while connecting to Wifi network.");
                                                      }
                                                  }
                                              }
                , 1000 * 20);
    }

    /**
     * Returns silently while another attempt below Q is pending. The SSID is wrapped in quotes
     * because saved configurations store it that way, so Home is matched as "Home" including the
     * quotes.
     */
    public static void connectToWifiNetworkAndroidV9(String aSsid, String aPassword) {
        if (m_instance.m_pendingId != -1)
            return;

        String adaptedSsid = "\"" + aSsid + "\"";

        android.net.wifi.WifiManager wifi = ServiceProvider.getWifiManager();
        List<WifiConfiguration> list = wifi.getConfiguredNetworks();

        // True if network is already in android networks list
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                WifiConfiguration config = list.get(i);
                // Exact comparison including the quotes, so a saved hex or unquoted SSID will not
                // match and a new configuration is added instead.
                if (config.SSID.equals(adaptedSsid)) {
                    // A configuration found here is the user's and is only disabled by
                    // removeWifiConfigurationAndroidV9; one added below is recorded in m_configId
                    // and removed.
                    m_instance.m_pendingId = config.networkId;
                    break;
                }
            }
        }

        if (m_instance.m_pendingId == -1) {
            // Else we have to create the network
            WifiConfiguration conf = new WifiConfiguration();

            conf.SSID = adaptedSsid;
            conf.preSharedKey = "\"" + aPassword + "\""; // Wrapping with "" because we are using strings

            // addNetwork gives -1 on failure. m_configId then stays -1 and the check below reports
            // the failure.
            m_instance.m_pendingId = wifi.addNetwork(conf);
            m_instance.m_configId = m_instance.m_pendingId;
        }

        if (m_instance.m_pendingId == -1) {
            m_instance.nativeNotifyWifiConnectionFailed("Unable to add network.");
            return;
        }

        // Pending fields are set before the disconnect, so that onLost sees CONNECTED and
        // continues the attempt.
        m_instance.m_pendingSSID = aSsid;
        m_instance.m_pendingState = NetworkInfo.DetailedState.CONNECTED;

        if (!getConnectedWifiNetworkName().equals(""))
            wifi.disconnect();
        else
            requestWifiConnectionAndroidV9(m_instance.m_pendingId);
    }

    /**
     * Disables the pending network so the system does not keep joining it, and deletes only a
     * configuration this class added. Callers run it before resetting m_pendingId.
     */
    public static void removeWifiConfigurationAndroidV9() {
        WifiManager lWifi = ServiceProvider.getWifiManager();

        if (m_instance.m_pendingId != -1)
            lWifi.disableNetwork(m_instance.m_pendingId);

        if (m_instance.m_configId != -1) {
            lWifi.removeNetwork(m_instance.m_configId);
            m_instance.m_configId = -1;
        }

    }

    public static void showConnectingModalAndroidV9(boolean aShow) {

        Log.e(LOG_TAG, "showConnectingModalAndroidV9 is not yet implemented");
    }

    /**
     * Resolves the name, then opens and closes a TCP connection. aTimeout, in milliseconds, bounds
     * only the connect; 0 waits without limit. An unknown host raises an IOException and gives
     * false, as does a refused or timed-out connect.
     */
    static public boolean isHostAvailable(String aAddress, int aServicePort, int aTimeout) {
        try {
            try (Socket lSocket = new Socket()) {
                InetAddress inetAddress = InetAddress.getByName(aAddress);
                SocketAddress socketAddress = new InetSocketAddress(inetAddress, aServicePort);

                lSocket.connect(socketAddress, aTimeout);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Only called from Q onward, as the specifier API requires. The request drops the INTERNET and
     * VALIDATED capabilities so a local access point without internet still matches. If nothing
     * matches within aTimeout ms, onUnavailable reports the failure.
     */
    static public void connectToWifiNetworkAndroidV10(String aSsid, String aPassword, int aTimeout) {
        WifiNetworkSpecifier.Builder wifiNetworkSpecifierBuilder = new WifiNetworkSpecifier.Builder();
        wifiNetworkSpecifierBuilder.setSsid(aSsid);
        wifiNetworkSpecifierBuilder.setWpa2Passphrase(aPassword);

        WifiNetworkSpecifier wifiNetworkSpecifier = wifiNetworkSpecifierBuilder.build();

        NetworkRequest.Builder networkRequestBuilder = new NetworkRequest.Builder();
        networkRequestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        networkRequestBuilder.removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        networkRequestBuilder.setNetworkSpecifier(wifiNetworkSpecifier);
        NetworkRequest networkRequest = networkRequestBuilder.build();

        // A new request replaces the previous one.
        m_instance.unregisterNetworkCallback(m_instance.networkCallback);
        m_instance.networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The process is bound before success is reported, so native code can use sockets
                // on this network as soon as it hears of it.
                m_instance.bindToNetwork(network);
                m_instance.nativeNotifyWifiConnected();
            }

            @Override
            public void onUnavailable() {
                m_instance.nativeNotifyWifiConnectionFailed("Unable to connect to Wifi network. [V10]");
            }

            @Override
            public void onLost(Network network) {
                m_instance.nativeNotifyWifiDisconnected();
            }
        };

        ConnectivityManager connManager = ServiceProvider.getConnectivityManager();
        connManager.requestNetwork(networkRequest, m_instance.networkCallback, aTimeout);
    }

    /**
     * Asks for any network with internet access and hands it to the binder when available. If
     * nothing matches within aTimeout ms, the failure is reported.
     */
    static public void connectToInternet(int aTimeout) {
        NetworkRequest.Builder internetRequestBuilder = new NetworkRequest.Builder();
        internetRequestBuilder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        NetworkRequest internetRequest = internetRequestBuilder.build();

        // onCapabilitiesChanged can fire many times for one network, so
        // nativeNotifyInternetConnected may be called repeatedly. A new request replaces the
        // previous one.
        m_instance.unregisterNetworkCallback(m_instance.internetCallback);
        m_instance.internetCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                m_instance.bindToNetwork(network);
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    m_instance.nativeNotifyInternetConnected();
                }
            }

            @Override
            public void onUnavailable() {
                m_instance.nativeNotifyInternetConnectionFailed("Unable to enable internet access.");
            }

            @Override
            public void onLost(Network network) {
                m_instance.nativeNotifyInternetDisconnected();
            }
        };

        ConnectivityManager connManager = ServiceProvider.getConnectivityManager();
        connManager.requestNetwork(internetRequest, m_instance.internetCallback, aTimeout);
    }

    /**
     * Binding helpers delegate to NetworkBinder and do nothing below Lollipop, where it is null.
     */
    private void bindToNetwork(Network network) {
        if (m_networkBinder != null) {
            m_networkBinder.bindProcessToNetwork(network);
        }
    }

    private void bindToWifiNetwork() {
        if (m_networkBinder != null) {
            m_networkBinder.bindToWifiNetwork();
        }
    }

    private void unbindFromWifiNetwork() {
        if (m_networkBinder != null) {
            m_networkBinder.unbindFromWifiNetwork();
        }
    }

    /**
     * Below Q this holds the long-lived default callback; from Q it holds the current Wi-Fi
     * specifier request. disconnectFromWifiNetwork and unregisterNetworkCallbacks rely on that
     * split.
     */
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private ConnectivityManager.NetworkCallback internetCallback = null;

    /**
     * If the requested SSID is already connected, success is reported without any request; from Q
     * this still binds the process to Wi-Fi. The Wi-Fi state must be exactly ENABLED, so a call
     * made while Wi-Fi is still turning on fails.
     */
    static public void connectToWifiNetwork(final String aSsid, String aPass, int aTimeout) {
        if (aSsid.equals(getConnectedWifiNetworkName())) {
            m_instance.bindToWifiNetwork();
            m_instance.nativeNotifyWifiConnected();
            return;
        }

        if (ServiceProvider.getWifiManager().getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
            m_instance.nativeNotifyWifiConnectionFailed("Wifi not enabled.");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectToWifiNetworkAndroidV10(aSsid, aPass, aTimeout);
        } else {
            connectToWifiNetworkAndroidV9(aSsid, aPass);
        }
    }

    /**
     * The internet request and the Q and later callback are released here; below Q the default
     * network callback stays registered.
     */
    private void unregisterNetworkCallbacks() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterNetworkCallback(networkCallback);
            networkCallback = null;
        }
        unregisterNetworkCallback(internetCallback);
        internetCallback = null;
    }

    /**
     * Always false below Q. From Q, any process-bound network counts, including one bound by
     * connectToInternet.
     */
    private boolean isBindedToNetwork() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ret = ServiceProvider.getConnectivityManager().getBoundNetworkForProcess() != null;
        }
        return ret;
    }

    /**
     * When the broadcast reports no update, the previous list is kept; native code is notified
     * either way.
     */
    public void notifyWifiScanFinished(boolean resultsUpdated) {
        if (resultsUpdated) {
            WifiManager lWifi = ServiceProvider.getWifiManager();
            m_scanResults = lWifi.getScanResults();
        }
        nativeNotifyWifiScanDone();
    }

    public native void nativeNotifyWifiLost();

    public native void nativeNotifyInternetLost();

    public native void nativeNotifyInternetConnected();

    public native void nativeNotifyInternetDisconnected();
    public native void nativeNotifyInternetConnectionFailed(String anErr);

    public native void nativeNotifyWifiConnected();

    public native void nativeNotifyWifiDisconnected();

    public native void nativeNotifyWifiConnectionFailed(String anErr);

    public native void nativeNotifyWifiScanDone();

    public native void nativeNotifyWifiEnabled(int aNewState);

    public native void nativeNotifyBluetoothEnabled(int aNewState);

    /**
     * Returns the PIN for the given device address; an empty string means no PIN is set on the
     * device.
     */
    public native String nativeBluetoothPairing(String aDeviceMac);

    public native void nativeNotifyLocationChanged(int aNewState);

    /**
     * An inner class, so the native calls below go to the NetworkManager that created this
     * receiver.
     */
    private class BaseNetworkEventReceiver extends BroadcastReceiver {

        protected void buildFilter(IntentFilter aFilter) {
            aFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            aFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
            aFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            aFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            aFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
            aFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }

        protected void processIntent(Context context, Intent intent) {
            final String lAction = intent.getAction();

            if (lAction.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                boolean lResultsUpdated = true;

                // EXTRA_RESULTS_UPDATED exists only from M; older versions always treat the
                // results as new.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    lResultsUpdated = intent.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, true);

                NetworkManager.instance().notifyWifiScanFinished(lResultsUpdated);

            } else if (lAction.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                WifiManager.calculateSignalLevel(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0), WIFI_SIGNAL_LEVELS);
            } else if (lAction.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int lWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                // The raw WifiManager state is passed on, for example WIFI_STATE_ENABLED, or
                // WIFI_STATE_UNKNOWN when the extra is absent.
                nativeNotifyWifiEnabled(lWifiState);
            } else if (lAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                int lNewState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                nativeNotifyBluetoothEnabled(lNewState);
            } else if (lAction.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // The location mode is read from secure settings, since the broadcast itself
                // carries no mode; it defaults to LOCATION_MODE_OFF.
                int lMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
                nativeNotifyLocationChanged(lMode);
            } else if (lAction.equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {
                BluetoothDevice lDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Native code chooses the PIN by MAC address. A non-empty PIN is sent as bytes in
                // the platform default charset.
                String lPin = nativeBluetoothPairing(lDevice.getAddress());
                if (!lPin.isEmpty()) {
                    lDevice.setPin(lPin.getBytes());
                }
            }
        }

        /**
         * The filter comes from the overridable buildFilter, so subclasses can add actions before
         * registration.
         */
        public void register() {
            IntentFilter lFilter = new IntentFilter();
            buildFilter(lFilter);
            ServiceProvider.registerBroadCastReceiver(this, lFilter);
        }

        public void unregister() {
            ServiceProvider.unregisterBroadCastReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            processIntent(context, intent);
        }
    }

    /**
     * The type the constructor instantiates. Both overrides only delegate, so it behaves exactly
     * like the base receiver.
     */
    private class AndroidNetworkEventReceiver extends BaseNetworkEventReceiver {
        protected void buildFilter(IntentFilter aFilter) {
            super.buildFilter(aFilter);
        }

        protected void processIntent(Context context, Intent intent) {
            super.processIntent(context, intent);
        }
    }

}
