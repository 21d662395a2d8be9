/*
 * Binds a coroutine scope to a Lifecycle so that its context is cancelled once the lifecycle is
 * DESTROYED. The constructor handles a lifecycle that is already destroyed. register must follow
 * construction for later events to count: it adds the scope as an observer on the main dispatcher,
 * and onStateChanged then removes it and cancels on DESTROYED. A scope that is never registered
 * ignores all later events.
 */
package androidx.lifecycle

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

// CoroutineScope implementation tied to a [Lifecycle]. New coroutines can be launched in this
// scope using [CoroutineScope.launch] and [CoroutineScope.async] extension methods. They will
// be automatically cancelled if the [Lifecycle] is destroyed.
class LifecycleCoroutineScopeImpl(
    override val lifecycle: Lifecycle,
    override val coroutineContext: CoroutineContext
) : LifecycleCoroutineScope(), LifecycleEventObserver {

    /**
     * Cancelling here stops coroutines from running on a lifecycle that will never send more
     * events.
     */
    init {
        // Cancel right away if the lifecycle is already destroyed.
        if (lifecycle.currentState == Lifecycle.State.DESTROYED) {
            // cancel() cancels the Job inside the context, so a context that holds no Job stays
            // active.
            coroutineContext.cancel()
        }
    }

    /**
     * Registers as an observer on the main thread; if the lifecycle has fallen below INITIALIZED,
     * the scope is cancelled instead.
     */
    fun register() {
        // Observe the lifecycle once it is at least INITIALIZED; otherwise cancel the launched job.
        launch(Dispatchers.Main.immediate) {
            if (lifecycle.currentState >= Lifecycle.State.INITIALIZED) {
                // An observer added late has the events it missed replayed up to the current
                // state. None of those is DESTROYED, so this cancels nothing.
                lifecycle.addObserver(this@LifecycleCoroutineScopeImpl)
            } else {
                coroutineContext.cancel()
            }
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // Only DESTROYED meets this; the observer is removed before cancelling so no further
        // events arrive.
        if (lifecycle.currentState <= Lifecycle.State.DESTROYED) {
            lifecycle.removeObserver(this)
            coroutineContext.cancel()
        }
    }
}
