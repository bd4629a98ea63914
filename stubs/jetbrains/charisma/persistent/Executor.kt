// Stand-in for the host's background executor: runs tasks on worker threads, in a transaction or without one.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.legacy.transactional
import mu.KLogging
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class QuartzThreadExecutor {
    private val pool = Executors.newFixedThreadPool(2) { Thread(it, "background").apply { isDaemon = true } }
    private val pending = AtomicInteger()

    fun execute(task: () -> Unit) = executeNonTransactional { transactional(task) }

    fun executeNonTransactional(task: () -> Unit) {
        pending.incrementAndGet()
        pool.execute {
            try {
                task()
            } catch (e: Throwable) {
                logger.error(e) { "Background task failed" }
            } finally {
                pending.decrementAndGet()
            }
        }
    }

    /** Waits until no task is queued or running, tasks started by tasks included. */
    fun awaitIdle(timeoutMillis: Long = 60_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (pending.get() > 0 && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    companion object : KLogging()
}

val quartzThreadExecutor = QuartzThreadExecutor()
