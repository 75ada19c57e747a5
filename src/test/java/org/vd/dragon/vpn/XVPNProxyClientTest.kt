/*
 * Robolectric tests for XVPNProxyClient against the engine stub, with every status the listener
 * receives collected in seen. Before each test, setUp resets the shared engine and the client's
 * initialised flag, then initialises the client and registers the listener. Idling the main looper
 * delivers the engine's posted connect status. The toggle tests answer the VPN permission request
 * through the shadow activity.
 */
package org.vd.dragon.vpn

import android.app.Activity
import android.content.ContextWrapper
import android.os.Looper.getMainLooper
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.lang.reflect.Modifier
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class XVPNProxyClientTest {
    private val node = "vmess://node.example:443"
    private val app = RuntimeEnvironment.getApplication()
    private val seen = mutableListOf<Int>()
    private val client = XVPNProxyClient

    // The client and the engine outlive a test: start both anew.
    private fun reset() {
        // sharedManager returns one companion instance that lives across tests, so each instance
        // field is copied back from a new manager.
        val blank = VPNManager()
        for (field in VPNManager::class.java.declaredFields) if (!Modifier.isStatic(field.modifiers)) {
            field.isAccessible = true
            field.set(VPNManager.sharedManager(), field.get(blank))
        }
        // setBoolean with a null receiver treats hasInitialized as a static field.
        client.javaClass.getDeclaredField("hasInitialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Before
    fun setUp() {
        reset()
        client.init(app, false)
        client.gConnectionStatus { seen += it }
    }

    private fun idle() = shadowOf(getMainLooper()).idle()

    private val activity by lazy { Robolectric.buildActivity(FragmentActivity::class.java).setup().get() }

    // Toggles until the VPN permission is asked, then gives the user's answer.
    private fun toggleAnswering(resultCode: Int): Pair<Boolean, String> {
        // Unconfined runs toggle on this thread up to its suspension on the permission request, so
        // the started intent is already recorded for the next line.
        val toggled = CoroutineScope(Dispatchers.Unconfined).async { client.toggle(activity) }
        shadowOf(activity).run { receiveResult(nextStartedActivity, resultCode, null) }
        // Delivering the result resumes toggle at once, so it must be finished before runBlocking
        // awaits it.
        assertTrue(toggled.isCompleted)
        return runBlocking { toggled.await() }
    }

    @Test
    fun initRunsOnceAndCanBeRetriedAfterFailure() {
        reset()
        // With no external cache directories, the following init is expected to fail and log its
        // failure.
        val noCache = object : ContextWrapper(app) {
            override fun getExternalCacheDirs() = emptyArray<File>()
        }
        client.init(noCache, false)
        client.startTunnel(node)
        client.init(app, true)
        client.stopTunnel()
        client.init(noCache, false)
        // Only one failure log appears, so the last init, made after the successful retry, did not
        // run again.
        assertEquals(listOf(0, 0), seen)
        assertEquals(1, ShadowLog.getLogsForTag("XVPNProxyClient").count { it.msg == "VPN初始化失败" })
    }

    @Test
    fun startConnectsStopDisconnectsAndUnparseableUrlFails() {
        assertTrue(client.startTunnel(node))
        assertFalse(client.isConnected())
        idle()
        assertTrue(client.isConnected())
        assertTrue(client.stopTunnel())
        assertFalse(client.stopTunnel())
        assertFalse(client.startTunnel("vmess://bad host"))
        // The leading 0 precedes startTunnel. Then 1 comes on start, 2 once the looper runs the
        // posted connect, and 0 on stop. The second stop adds nothing, and the host-less URL gives
        // 3.
        assertEquals(listOf(0, 1, 2, 0, 3), seen)
    }

    @Test
    fun changeUrlSwitchesRunningTunnel() {
        client.startTunnel(node)
        idle()
        client.changeUrl("vmess://other.example:443")
        idle()
        assertEquals("vmess://other.example:443", VPNManager.sharedManager().getCurrentURI())
        // Changing the URL of a running tunnel starts it again, so 1 and 2 repeat.
        assertEquals(listOf(0, 1, 2, 1, 2), seen)
    }

    @Test
    fun laterListenerReplacesFirst() {
        val second = mutableListOf<Int>()
        client.gConnectionStatus { second += it }
        client.startTunnel(node)
        // After being replaced, the first listener keeps only its earlier 0.
        assertEquals(listOf(0), seen)
        assertEquals(listOf(0, 1), second)
    }

    @Test
    fun setGlobalModeReturnsEngineAnswer() = assertTrue(client.setGlobalMode(true))

    @Test
    fun toggleAsksPermissionThenStartsAndStops() {
        client.changeUrl(node)
        assertEquals(true to "启动失败", toggleAnswering(Activity.RESULT_OK))
        idle()
        assertEquals(true to "关闭失败", runBlocking { client.toggle(activity) })
        // The stop appends 0 after the 1 and 2 of the permitted start.
        assertEquals(listOf(0, 1, 2, 0), seen)
    }

    @Test
    fun toggleRefusals() {
        assertEquals(false to "未选择节点", runBlocking { client.toggle(activity) })
        client.changeUrl(node)
        assertEquals(false to "启动失败", toggleAnswering(Activity.RESULT_CANCELED))
        client.startTunnel(node)
        assertEquals(false to "连接中", runBlocking { client.toggle(activity) })
        // Each refusal adds 3. The direct start adds 1 and is never idled, so the last toggle
        // finds it still connecting.
        assertEquals(listOf(0, 3, 3, 1, 3), seen)
    }
}
