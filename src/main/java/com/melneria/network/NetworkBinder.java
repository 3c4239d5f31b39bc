/*
 * Binds the whole process's network traffic to a chosen network. bindToWifiNetwork picks the first
 * connected Wi-Fi network, and unbindFromWifiNetwork passes null to return to default routing.
 * bindProcessToNetwork chooses the API by SDK level.
 */
package com.melneria.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import com.melneria.utils.ServiceProvider;

public class NetworkBinder
{
    public NetworkBinder()
    {
    }

    public void bindProcessToNetwork(Network network)
    {
        ConnectivityManager cm = ServiceProvider.getConnectivityManager();
        // API 23 and up use the instance method, 21–22 the deprecated static one, and older
        // versions skip binding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            cm.bindProcessToNetwork(network);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // noinspection deprecation
            ConnectivityManager.setProcessDefaultNetwork(network);
        }
    }

    public void bindToWifiNetwork()
    {
        ConnectivityManager cm = ServiceProvider.getConnectivityManager();
        Network[] networks = cm.getAllNetworks();
        for (Network n : networks)
        {
            NetworkInfo nInfo = cm.getNetworkInfo(n);
            // getNetworkInfo can return null for a network that has disappeared.
            if (nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI && nInfo.isConnected())
            {
                bindProcessToNetwork(n);
                // The first match wins; if none is connected, the binding is left as it was.
                return;
            }
        }
    }

    public void unbindFromWifiNetwork()
    {
        // Null clears the binding.
        bindProcessToNetwork(null);
    }
}
