/*
 * Drives MainActivity under Robolectric and prints its screen after launch and after each tap
 * named in the comma-separated taps property. Host routes both binding and every started-service
 * intent to one OpenVPNService, and it moves the main looper by hand, so a connect only progresses
 * while run steps the clock.
 */
package com.soldelin.seavpn

import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import web.WebStandIn
import java.time.Duration

/** The start: mvn test -Dtest=Launcher -Dtaps=<view ids>; prints the screen after the launch and each tap. */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val host = Host()
        host.print("launch")
        // Blank pieces are dropped and ids are trimmed, so an unset property taps nothing; the
        // printed title keeps the untrimmed id.
        for (id in System.getProperty("taps", "").split(",").filter { it.isNotBlank() }) {
            host.tap(id.trim())
            host.print("tap $id")
        }
    }
}

/** The host's part, as a device does it: the web stand-in, the activity, its bound and started VPN service, the clock. */
class Host {
    private val app = RuntimeEnvironment.getApplication()
    val service: OpenVPNService = Robolectric.setupService(OpenVPNService::class.java)
    val activity: MainActivity

    init {
        WebStandIn.start()
        shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, OpenVPNService::class.java), service.onBind(null))
        activity = Robolectric.setupActivity(MainActivity::class.java)
        // Without this, run would pass that bind intent to onStartCommand, whose missing config
        // extra makes remote fail on null.
        shadowOf(app).clearStartedServices() // Robolectric lists onResume's bindService as a start too
        run(10_000)
    }

    fun view(id: String): View = activity.findViewById(activity.resources.getIdentifier(id, "id", app.packageName))

    /** A tap, then 31 s of the app's clock: the whole connect timer. */
    fun tap(id: String) {
        view(id).performClick()
        run(31_000)
    }

    /** Runs the main looper's clock in 100 ms steps, giving network answers real time and starting started services. */
    fun run(millis: Long) {
        // Only whole steps run: 31_000 gives 310 steps, about 6.2 s of real time, and a remainder
        // under 100 ms is dropped.
        repeat((millis / 100).toInt()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            shadowOf(app).nextStartedService?.let { service.onStartCommand(it, 0, 1) }
        }
    }

    fun print(title: String) {
        println("== $title")
        val root = view("analayout") as ViewGroup
        for (i in 0 until root.childCount) {
            val v = root.getChildAt(i)
            // Hidden covers both INVISIBLE and GONE; a child without an id makes
            // getResourceEntryName throw.
            println("${activity.resources.getResourceEntryName(v.id)}: " +
                    (if (v.visibility == View.VISIBLE) "shown" else "hidden") + " " + ((v as? TextView)?.text ?: ""))
        }
        // The latest toast is printed again after later taps until another one appears.
        println("toast: ${ShadowToast.getTextOfLatestToast()}")
    }
}
