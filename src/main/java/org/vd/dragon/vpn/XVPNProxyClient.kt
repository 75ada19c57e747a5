/*
 * Wraps the shared VPNManager in one process-wide object that configures it once, starts, stops
 * and switches tunnels, and passes status changes to a single listener. init must run first,
 * because it registers this object as the manager's status callback; connectionStatusDidChange
 * then forwards each change to the listener that gConnectionStatus last stored. toggle reads the
 * status to decide whether to refuse, start or stop. Starting takes the node from the manager's
 * current URI, which changeUrl sets, and asks for VPN consent when needed. Status 1 means
 * connecting, 2 means connected, and 3 is reported on failures.
 */
package org.vd.dragon.vpn

import android.app.Activity
import android.content.Context
import android.net.VpnService
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import com.sim.base.util.launchActivityForResult

object XVPNProxyClient : Callback {

    private const val TAG = "XVPNProxyClient"
    /**
     * Only one listener is kept, so a later gConnectionStatus call replaces the earlier one.
     */
    private var connectionStatusListener:((Int) -> Unit)? = null

    /**
     * This is set only after every setup step succeeds, so a failed init can be retried, while
     * calls after a successful init do nothing.
     */
    private var hasInitialized = false

    fun init(context: Context, isGlobal: Boolean) {
        if (hasInitialized) {
            return
        }

        try {
            val logDir = context.externalCacheDirs[0].path
            Log.i("Sandbox Path", logDir)

            val appContext = context.applicationContext
            val manager = VPNManager.sharedManager()
            manager.setVPNConectionStatusCallback(this)
            manager.setApplicationContext(appContext)
            manager.setLogDir(logDir)
            manager.setGlobalMode(isGlobal)
            // The manager gets an absolute time: now plus 3,600,000 ms, which is one hour after
            // init.
            manager.setTimeout(System.currentTimeMillis() + 3600 * 1000)

            hasInitialized = true
        } catch (e: Exception) {
            Log.e(TAG, "VPN初始化失败", e)
        }
    }

    fun gConnectionStatus(listener: (Int) -> Unit) {
        connectionStatusListener = listener

        // 初始状态
        try {
            // Sends the current status at once so the listener does not wait for the next change;
            // failures here are ignored.
            listener(VPNManager.sharedManager().getCurrentStatus())
        } catch (e: Exception) {
            //  ignore
        }
    }

    fun startTunnel(url: String): Boolean {
        try {
            Log.d(TAG, "正在启动VPN隧道: $url")
            return VPNManager.sharedManager().startTunnel(url)
        } catch (e: Exception) {
            Log.e(TAG, "启动VPN隧道失败", e)
            // Only a thrown exception sends status 3 here; a false return from the manager reaches
            // just the caller.
            connectionStatusListener?.invoke(3)
        }

        return false
    }


    fun stopTunnel(): Boolean {
        try {
            Log.d(TAG, "正在停止VPN隧道")
            return VPNManager.sharedManager().stopTunnel()
        } catch (e: Exception) {
            Log.e(TAG, "停止VPN隧道失败", e)
        }
        return false
    }

    fun changeUrl(newUrl: String) {
        try {
            Log.d(TAG, "正在切换VPN节点: $newUrl")
            VPNManager.sharedManager().setCurrentURI(newUrl)
            VPNManager.sharedManager().changeURL(newUrl)
        } catch (e: Exception) {
            Log.e(TAG, "切换VPN节点失败", e)
        }
    }

    fun getCurrentStatus(): Int {
        try {
            return VPNManager.sharedManager().getCurrentStatus()
        } catch (e: Exception) {
            Log.e(TAG, "获取VPN状态失败", e)
        }
        // Status 3 is also returned when reading fails, so isConnected is then false.
        return 3
    }

    fun setGlobalMode(isGlobal: Boolean): Boolean {
        return VPNManager.sharedManager().setGlobalMode(isGlobal)
    }

    fun isConnected(): Boolean {
        return getCurrentStatus() == 2
    }

    suspend fun toggle(activity: FragmentActivity): Pair<Boolean, String> {
        val result = toggleVPN(activity)

        // Every failed toggle sends status 3 to the listener, including a refusal while
        // connecting.
        if (!result.first) {
            connectionStatusListener?.invoke(3)
        }

        return result
    }

    private suspend fun toggleVPN(activity: FragmentActivity): Pair<Boolean, String> {
        if (VPNManager.sharedManager().getCurrentStatus() == 1) {
            // 正在连接中
            return false to "连接中"
        }

        if (VPNManager.sharedManager().getCurrentStatus() != 2) {
            return start(activity)
        }

        // The message matters only when first is false; successful results still carry the failure
        // text.
        return stopTunnel() to "关闭失败"
    }

    private suspend fun start(activity: FragmentActivity): Pair<Boolean, String> {
        val host = VPNManager.sharedManager().getCurrentURI()
        if (host.isNullOrEmpty()) {
            return false to "未选择节点"
        }

        // prepare returns null when consent is already granted; otherwise it returns the consent
        // intent to launch.
        val permission = VpnService.prepare(activity)
        if (permission == null) {
            return startTunnel(host) to "启动失败"
        }

        // Waits for the consent activity's result; any result other than RESULT_OK counts as a
        // refusal.
        val result = activity.launchActivityForResult(
            ActivityResultContracts.StartActivityForResult(),
            permission
        )

        if (result.resultCode != Activity.RESULT_OK) {
            return false to "启动失败"
        }

        return startTunnel(host) to "启动失败"
    }

    // region Callback
    override fun onPingResponse(rtt: Int, uri: String) {
        // do nothing
    }

    override fun connectionStatusDidChange(status: Int) {
        Log.d(TAG, "VPN状态变化: $status")
        // 触发监听器回调
        connectionStatusListener?.invoke(status)
    }
    // endregion
}
