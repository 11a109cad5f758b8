// Stand-in for the OpenVPN library's service (not served here). No tunnel or VPN engine is rebuilt:
// a started config brings a session up at once for its remote, and management.stopVPN ends it.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Extends plain Service here; the library's OpenVPNService extends VpnService and runs a real
 * OpenVPN process.
 */
public class OpenVPNService extends Service {
    public interface OpenVPNManagement {
        void stopVPN(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    public OpenVPNManagement management;

    /** The config's first remote as "host port", or null when it has none. */
    public static String remote(String config) {
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("remote")) return String.join(" ", words).substring(7);
        }
        return null;
    }

    @Override
    public void onCreate() {
        VpnStatus.update(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnStatus.update(remote(intent.getStringExtra("config")));
        management = replaceConnection -> {
            VpnStatus.update(null);
            management = null;
        };
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }
}
