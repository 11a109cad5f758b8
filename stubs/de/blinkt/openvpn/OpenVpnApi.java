// Stand-in for the OpenVPN library for Android (not served here): hands a usable config to OpenVPNService.
package de.blinkt.openvpn;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

public class OpenVpnApi {
    public static void startVpn(Context context, String config, String user, String password) throws RemoteException {
        if (OpenVPNService.remote(config) == null) throw new RemoteException("config has no remote");
        context.startService(new Intent(context, OpenVPNService.class)
                .putExtra("config", config).putExtra("user", user).putExtra("password", password));
    }
}
