/*
 * Checks MainActivity's screen through Host. JUnit makes a new instance, and so a new Host, for
 * each test, and that Host's new service clears VpnStatus in onCreate, while WebStandIn's server
 * stays up across tests.
 */
package com.soldelin.seavpn

import android.view.View
import android.widget.TextView
import com.android.volley.NetworkDispatcher
import com.seavpn.soldelin.R
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host()

    private fun text(id: String) = (host.view(id) as TextView).text.toString()
    private fun visibility(id: String) = host.view(id).visibility

    /**
     * The expected text mirrors the stub VpnStatus: state_connected, a colon and the "host port"
     * from the config's first remote line.
     */
    private fun assertConnected(remote: String) {
        assertEquals(host.activity.getString(R.string.state_connected) + ": " + remote, text("tvvpndurum"))
        assertEquals(View.VISIBLE, visibility("baglandicheck"))
        assertEquals(View.INVISIBLE, visibility("progressBar"))
        assertEquals(host.activity.getString(R.string.baglantiyikes), text("tvotomatikbaglan"))
    }

    @Test
    fun launchShowsStartingScreenWithAddressAndLocation() {
        assertEquals(View.GONE, visibility("tvvpndurum"))
        assertEquals(View.INVISIBLE, visibility("baglandicheck"))
        assertEquals(View.INVISIBLE, visibility("progressBar"))
        assertEquals(host.activity.getString(R.string.otomatikbaglan), text("tvotomatikbaglan"))
        assertEquals("127.0.0.1", text("tvip"))
        assertEquals("Türkiye - İstanbul", text("tvkonum"))
    }

    @Test
    fun abdButtonConnectsWithItsConfig() {
        // Volley starts NetworkDispatcher threads for each request queue it starts, so an
        // unchanged count shows that no queue was added.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val before = dispatchers()
        host.tap("btnbaglanabd")
        assertConnected("abd.seavpn.example 1194")
        assertEquals("each lookup reuses the screen's request queue", before, dispatchers())
    }

    @Test
    fun quickConnectThenDisconnect() {
        host.tap("tvotomatikbaglan")
        assertConnected("nl.seavpn.example 1194")
        host.tap("tvotomatikbaglan")
        assertEquals(View.GONE, visibility("tvvpndurum"))
        assertEquals(View.INVISIBLE, visibility("baglandicheck"))
        assertEquals(host.activity.getString(R.string.otomatikbaglan), text("tvotomatikbaglan"))
        // In the stubs this turns false only through stopVPN or a new service's onCreate.
        assertFalse(VpnStatus.isVPNActive())
    }

    @Test
    fun failsWhenNoSessionComesUpWithin30Seconds() {
        // This is a plain click, not tap, so the start request can be dropped before run would
        // hand it to the service.
        host.view("btnbaglangermany").performClick()
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices() // the VPN never starts
        host.run(31_000)
        assertEquals("Başarısız", text("tvvpndurum"))
        assertEquals(View.INVISIBLE, visibility("progressBar"))
    }
}
