// Stand-in for the VPN engine, which no registry serves: it keeps state but moves no traffic.
package org.vd.dragon.vpn

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.URI

/**
 * Imitates the engine's callback and shared manager. It keeps settings and a status code and
 * reports each change to the one registered callback, but moves no traffic.
 */
interface Callback {
    fun onPingResponse(rtt: Int, uri: String)
    fun connectionStatusDidChange(status: Int)
}

class VPNManager {
    private var callback: Callback? = null
    private var context: Context? = null
    private var logDir = ""
    private var globalMode = false
    private var timeout = Long.MAX_VALUE
    private var status = 0
    private var currentURI: String? = null

    fun setVPNConectionStatusCallback(callback: Callback) { this.callback = callback }
    fun setApplicationContext(context: Context) { this.context = context }
    fun setLogDir(dir: String) { logDir = dir }
    fun setGlobalMode(isGlobal: Boolean): Boolean { globalMode = isGlobal; return true }
    fun setTimeout(time: Long) { timeout = time }
    fun getCurrentStatus() = status
    fun setCurrentURI(uri: String) { currentURI = uri }
    fun getCurrentURI() = currentURI

    fun startTunnel(url: String): Boolean {
        if (URI(url).host == null || System.currentTimeMillis() > timeout) {
            report(3)
            return false
        }
        currentURI = url
        report(1)
        Handler(Looper.getMainLooper()).post { if (status == 1) report(2) }
        return true
    }

    fun stopTunnel(): Boolean {
        if (status != 1 && status != 2) return false
        report(0)
        return true
    }

    fun changeURL(url: String) { if (status == 1 || status == 2) startTunnel(url) }

    private fun report(status: Int) {
        this.status = status
        callback?.connectionStatusDidChange(status)
    }

    companion object {
        private val shared = VPNManager()
        fun sharedManager() = shared
    }
}
