// Stand-in for the OpenVPN library's status (not served here): the state that OpenVPNService sets.
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.R;

public class VpnStatus {
    private static String remote;

    static void update(String sessionRemote) {
        remote = sessionRemote;
    }

    public static boolean isVPNActive() {
        return remote != null;
    }

    /**
     * The library derives this from its last logged state, not from these fixed forms.
     */
    public static String getLastCleanLogMessage(Context context) {
        return isVPNActive() ? context.getString(R.string.state_connected) + ": " + remote
                : context.getString(R.string.state_noprocess);
    }
}
