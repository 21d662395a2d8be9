/*
 * Runs Cache tasks on one Mutex and reads its numbers from an AtomicCounter that starts at 0.
 * tryRun never waits, so its block runs whether or not the lock was free.
 */
package unnamed

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 用 [Mutex] 串行执行任务的 [Cache]：
 * - [tryRun] 尝试加锁后执行任务，并把是否拿到锁传给任务。
 * - [compute] 等待拿到锁后执行任务。
 * - [scope] 是一个不发射任何值的 Flow。
 */
class ValueCache(
    val key: String
) : Cache {
    override val scope: Flow<Unit> = flow {}
    private val mutex = Mutex()
    private val counter = AtomicCounter(0)
    override suspend fun <T> tryRun(block: suspend (locked: Boolean) -> T): T {
        val locked = mutex.tryLock()
        try {
            return block(locked)
        } finally {
            // Unlocks only when tryLock succeeded, because unlocking a Mutex that this call did
            // not take throws IllegalStateException.
            if (locked) {
                mutex.unlock()
            }
        }
    }

    override suspend fun getValue(): Int {
        return counter.value()
    }

    override suspend fun <T> compute(block: suspend () -> T): T {
        // withLock releases the lock even when block throws or the coroutine is cancelled.
        mutex.withLock {
            return block()
        }
    }

    override suspend fun getCachedValue(): Int {
        return counter.cachedValue()
    }
}
