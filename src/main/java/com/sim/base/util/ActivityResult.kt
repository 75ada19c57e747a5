/*
 * Suspends the calling coroutine until the launched activity's result comes back. It registers a
 * one-shot launcher under a fresh key, launches it, and resumes the coroutine with the result once
 * the callback fires.
 */
package com.sim.base.util

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

private val nextKey = AtomicInteger()

suspend fun <I, O> FragmentActivity.launchActivityForResult(
    contract: ActivityResultContract<I, O>,
    input: I
): O = suspendCoroutine { continuation ->
    lateinit var launcher: ActivityResultLauncher<I>
    // The callback reads launcher, so launcher is lateinit. The counter suffix keeps keys distinct
    // when calls overlap.
    launcher = activityResultRegistry.register("launchActivityForResult#${nextKey.getAndIncrement()}", contract) {
        // Unregistering first frees the key before the coroutine continues.
        launcher.unregister()
        continuation.resume(it)
    }
    launcher.launch(input)
}
