// Stand-in for the host's cron jobs: each runs on Spring's cron trigger with the expression it gives.
package jetbrains.youtrack.scheduling

import jetbrains.youtrack.core.legacy.transactional
import mu.KLogging
import org.springframework.beans.factory.DisposableBean
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler
import org.springframework.scheduling.support.CronTrigger
import java.util.concurrent.ScheduledFuture

abstract class LocalCronScheduling : DisposableBean {
    private var scheduled: ScheduledFuture<*>? = null

    /** The expression the job is scheduled with now, or null while it is not scheduled. */
    var scheduledCron: String? = null
        private set

    abstract fun getCron(): String

    abstract fun execute()

    open fun shouldExecute(): Boolean = true

    open fun shouldSchedule(): Boolean = true

    @Synchronized
    fun schedule() {
        destroy()
        if (!shouldSchedule()) return
        val cron = getCron()
        scheduled = scheduler.schedule({ run() }, CronTrigger(cron))
        scheduledCron = cron
        logger.info { "${javaClass.simpleName} scheduled on '$cron'" }
    }

    fun reschedule() = schedule()

    /** Unscheduled when the host's context closes. */
    @Synchronized
    override fun destroy() {
        scheduled?.cancel(false)
        scheduled = null
        scheduledCron = null
    }

    fun run() {
        transactional {
            if (shouldExecute()) execute()
        }
    }

    companion object : KLogging() {
        private val scheduler = ThreadPoolTaskScheduler().apply {
            isDaemon = true
            setThreadNamePrefix("cron-")
            initialize()
        }
    }
}
