/*
 * Runs one screen that starts and stops an OpenVPN tunnel and shows the device's public IP and
 * location. The connect buttons and the toggle label call vpnbaglantisiniYap, which reads a named
 * .ovpn asset into a string and hands it to OpenVpnApi. It then starts a countdown timer that
 * polls the last VPN log message to switch the UI to its connected state. baglantiyiKes stops the
 * tunnel through the service binding kept in mService, which is made in onResume and dropped in
 * onPause. The IP lookup is chained: the IP reply's callback queues the location request, and both
 * requests share one lazily created Volley queue.
 */
package com.soldelin.seavpn

import android.animation.LayoutTransition
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.CountDownTimer
import android.os.IBinder
import android.os.RemoteException
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.github.ybq.android.spinkit.SpinKitView
import com.seavpn.soldelin.R

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class MainActivity : AppCompatActivity() {

    /**
     * Set only while the activity is bound; it is null before onServiceConnected and after
     * onServiceDisconnected, so callers reach it with a null-safe call.
     */
    var mService: OpenVPNService? = null
    /**
     * Built on first use, by ipvekonumGuncelle from onCreate, and shared by the IP and location
     * requests; onDestroy stops it.
     */
    private val requestQueue by lazy { Volley.newRequestQueue(this) }
    /**
     * Holds the current polling timer; logMesajiniGoster and baglantiyiKes cancel the previous one
     * so an older timer stops writing the status views.
     */
    private var timer: CountDownTimer? = null
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            // Cast the IBinder and get the OpenVPNService instance
            val binder = service as OpenVPNService.LocalBinder
            // The cast assumes the bound service returns OpenVPNService's LocalBinder; any other
            // binder type throws ClassCastException here.
            mService = binder.getService()
        }
        override fun onServiceDisconnected(className: ComponentName) {
            mService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ipvekonumGuncelle()

        // Animates visibility changes of the root layout's children, so the status text, spinner
        // and check mark animate as connect and disconnect toggle them.
        val t = LayoutTransition()
        // change the amount of time the animation takes to 1 second
        t.setDuration(1000)
        // apply the transition to the ConstraintLayout
        val rootLayout = findViewById<ConstraintLayout>(com.seavpn.soldelin.vpnproje.R.id.analayout)
        rootLayout.layoutTransition = t

        // almanya
        val btnbaglangermany =findViewById<Button>(com.seavpn.soldelin.vpnproje.R.id.btnbaglangermany)
        btnbaglangermany.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vpnbaglantisiniYap("nl")
            }
        })

        // abd
        val btnbaglanabd =findViewById<Button>(com.seavpn.soldelin.vpnproje.R.id.btnbaglanabd)
        btnbaglanabd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                vpnbaglantisiniYap("abdorganize_abdorganizeuser_abd")
            }
        })

        val tvotomatikbaglan =findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvotomatikbaglan)
        tvotomatikbaglan.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The label text is the state. After baglantiyiKes runs, it has reset the label to
                // the auto-connect text, so without this flag the second check would reconnect in
                // the same click.
                var islemyapildi = false
                // bağlantıyı kes
                if(tvotomatikbaglan.text == getString(R.string.baglantiyikes)){
                    baglantiyiKes()
                    islemyapildi = true
                }

                if(!islemyapildi){
                    // bağlan
                    if(tvotomatikbaglan.text == getString(R.string.otomatikbaglan)){
                        vpnbaglantisiniYap("nl")
                    }
                }
            }
        })
    }

    /**
     * Shows the status line, starts the tunnel from the asset named by lokasyon, hides the check
     * mark, shows the spinner and starts polling. The label is changed only by the poll, once the
     * log reports connected.
     */
    private fun vpnbaglantisiniYap(lokasyon:String){
        val tvvpndurum =findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvvpndurum)
        tvvpndurum.visibility = View.VISIBLE
        startVpn(lokasyon)
        val baglandicheck = findViewById<ImageView>(com.seavpn.soldelin.vpnproje.R.id.baglandicheck)
        baglandicheck.visibility = View.INVISIBLE
        val progressBar = findViewById<SpinKitView>(com.seavpn.soldelin.vpnproje.R.id.progressBar)
        progressBar.visibility = View.VISIBLE
        logMesajiniGoster()
    }
    
    /**
     * Cancels polling first so a pending tick cannot flip the UI back to connected after the
     * reset. The tunnel is stopped only when the service is bound and its management object
     * exists; otherwise only the UI is reset.
     */
    fun baglantiyiKes(){
        timer?.cancel()
        mService?.let {
            if(it.management != null){
                it.management.stopVPN(false)
            }
        }

        val tvvpndurum =findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvvpndurum)
        tvvpndurum.visibility = View.GONE

        val baglandicheck = findViewById<ImageView>(com.seavpn.soldelin.vpnproje.R.id.baglandicheck)
        baglandicheck.visibility = View.INVISIBLE

        val progressBar = findViewById<SpinKitView>(com.seavpn.soldelin.vpnproje.R.id.progressBar)
        progressBar.visibility = View.INVISIBLE

        val tvotomatikbaglan =findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvotomatikbaglan)
        tvotomatikbaglan.text =  getString(R.string.otomatikbaglan)
    }


    private fun logMesajiniGoster(){
        // 30000 ms at 500 ms intervals gives up to 60 ticks; the timer is not cancelled when
        // connected, only by a new connect, a disconnect or leaving the screen.
        timer?.cancel()
        timer = object: CountDownTimer(30000, 500) {
            override fun onTick(millisUntilFinished: Long) {
                val tvvpndurum =findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvvpndurum)
                tvvpndurum.text = VpnStatus.getLastCleanLogMessage(this@MainActivity)
                // Connection is detected by text match against the localized connected string, and
                // every later tick repeats these steps, including a new IP and location lookup.
                // For example, connecting after 5 s leaves 25 s, or about 50 more ticks, each
                // queuing further requests.
                if(tvvpndurum.text.contains(getString(R.string.state_connected))){
                    val progressBar = findViewById<SpinKitView>(com.seavpn.soldelin.vpnproje.R.id.progressBar)
                    progressBar.visibility = View.INVISIBLE

                    val baglandicheck = findViewById<ImageView>(com.seavpn.soldelin.vpnproje.R.id.baglandicheck)
                    baglandicheck.visibility = View.VISIBLE

                    ipvekonumGuncelle()

                    val tvotomatikbaglan =findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvotomatikbaglan)
                    tvotomatikbaglan.text =  getString(R.string.baglantiyikes)
                }
            }
            override fun onFinish() {
                // After 30 s the failure text replaces the log message only when no tunnel is
                // active; the spinner is hidden in both cases.
                if(!VpnStatus.isVPNActive()){
                    val tvvpndurum =findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvvpndurum)
                    tvvpndurum.text = "Başarısız"
                }
                val progressBar = findViewById<SpinKitView>(com.seavpn.soldelin.vpnproje.R.id.progressBar)
                progressBar.visibility = View.INVISIBLE
            }
        }
        timer?.start()
    }
    /**
     * Passes the trimmed public IP from getPublicIpAddress on to the location lookup.
     */
    interface ipcek {
        fun ipcekildi(ip: String)
    }
    /**
     * The location request is queued only after the IP reply arrives. Both error listeners are
     * empty, so a failure leaves the previous texts in place.
     */
    private fun ipvekonumGuncelle(){
        getPublicIpAddress(object: ipcek {
            override fun ipcekildi(ip: String) {
                requestQueue.add(JsonObjectRequest(
                        Request.Method.GET,
                        "http://api.ipstack.com/" + ip + "?access_key=YOUR_IPSTACK_ACCESS_KEY",
                        null,
                        Response.Listener { response ->
                            val tvkonum =  findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvkonum)
                            // getString throws JSONException if either field is missing from the
                            // reply.
                            tvkonum.text =
                                    response.getString("country_name") + " - " +
                                            response.getString("region_name")
                        },
                        Response.ErrorListener { error ->
                        }
                ))

            }
        })
    }

    /**
     * Binding here and unbinding in onPause keeps one binding per visible period; BIND_AUTO_CREATE
     * creates the service if it is not running.
     */
    override fun onResume() {
        super.onResume()
        val mIntent = Intent(this, OpenVPNService::class.java)
        mIntent.action = "de.blinkt.openvpn.START_SERVICE"
        bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onPause() {
        super.onPause()
        unbindService(mConnection)
    }

    /**
     * Cancelling the timer stops ticks from touching views of a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        requestQueue.stop()
    }

    /**
     * Trims whitespace around the reply before showing it in tvip and passing it on. On error the
     * callback is never called, so no location lookup follows.
     */
    private fun getPublicIpAddress(callback: ipcek) {
        requestQueue.add(StringRequest(
                Request.Method.GET, "http://checkip.amazonaws.com/",
                Response.Listener { response ->
                    val tvip =  findViewById<TextView>(com.seavpn.soldelin.vpnproje.R.id.tvip)
                    tvip.text = response.trim()
                    callback.ipcekildi(response.trim())
                },
                Response.ErrorListener { error ->
                }
        ))
    }


    private fun startVpn(lokasyon:String) {
        var vpnconfig:String = ""
        try {
            // Opens assets/<lokasyon>.ovpn; for example, lokasyon "nl" opens nl.ovpn.
            val input: InputStream = getAssets().open("$lokasyon.ovpn")
            val isr = InputStreamReader(input)
            val reader = BufferedReader(isr)
            var line: String?
            reader.use {
                while (true) {
                    line = reader.readLine()
                    if (line == null) break
                    // readLine drops line endings, so each line gets "\n" back. For example, lines
                    // "a" and "b" build "a\nb\n".
                    vpnconfig = vpnconfig + line + "\n"
                }
            }
        }
        catch (e:IOException) {
            // Only a toast is shown here; execution still goes on to OpenVpnApi.startVpn with the
            // text read so far.
            Toast.makeText(this, "发生错误,请联系开发者", Toast.LENGTH_LONG).show()
        }

        try {
            OpenVpnApi.startVpn(this,vpnconfig, "abdorganizeuser", "YOUR_VPN_PASSWORD")
        }
        catch (e: RemoteException){
            // Only RemoteException is turned into a toast; any other exception from the start call
            // propagates to the click handler.
            Toast.makeText(this, "默认证书文件解析错误", Toast.LENGTH_LONG).show()
        }
    }
}
