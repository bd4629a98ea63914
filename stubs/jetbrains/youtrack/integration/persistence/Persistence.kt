// Stand-in for the host's VCS integration entities: servers, changes processors, trigger settings.
package jetbrains.youtrack.integration.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.integration.service.VcsPoolingService
import jetbrains.charisma.persistent.quartzThreadExecutor
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import mu.KotlinLogging
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap

enum class XdNoUserReason {
    UPSOURCE_NO_USER,
    HUB_NULL_USER,
    HUB_ERROR_FORCE_SYNC
}

abstract class XdVcsServer(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsServer>("VcsServer") {
        private val fetching = ConcurrentHashMap.newKeySet<Entity>()
    }

    abstract val integrationType: String

    var url by xdRequiredStringProp()
    var enabled by xdBooleanProp()
    val isEnabled: Boolean get() = enabled
    var sslKey by xdLink0_1(XdStorageEntry)

    /** Whether a stored REST client of this server must be made anew. */
    open fun shouldResetClient(): Boolean = false

    /** The enabled processors of this server. */
    val legibleProcessors: List<XdVcsChangeProcessor>
        get() = XdVcsChangeProcessor.filter { it.server eq this@XdVcsServer }.toList().filter { it.enabled }

    /** False while a pull of this server started by process() runs. */
    val nextFetchAllowed: Boolean get() = entity !in fetching

    /** Pulls this server in the background through the pooling service of its type. */
    fun process() {
        if (!fetching.add(entity)) return
        @Suppress("UNCHECKED_CAST")
        val service = ServiceLocator.getBeansOfType(VcsPoolingService::class.java).first {
            ((it.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>).isInstance(this)
        } as VcsPoolingService<XdVcsServer, *>
        quartzThreadExecutor.executeNonTransactional {
            try {
                service.pull(this)
            } finally {
                fetching.remove(entity)
            }
        }
    }
}

abstract class XdVcsChangeProcessor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdVcsChangeProcessor>("VcsChangeProcessor") {
        private val logger = KotlinLogging.logger("vcs")
    }

    var project: XdProject by xdLink1(XdProject)
    var server: XdVcsServer? by xdLink0_1(XdVcsServer)
    val relatedProjects by xdLink0_N(XdProject)
    var enabled by xdBooleanProp()
    var isEnabled: Boolean
        get() = enabled
        @JvmName("setIsEnabled") set(value) {
            enabled = value
        }
    var taxidermy by xdBooleanProp()
    var stateMessage by xdStringProp()
    var synchronizedAt by xdLongProp()
    var logLines by XdProperty<List<String>>(emptyList())

    open val logPrefix: String get() = ""

    abstract fun canSeeChanges(user: XdUser): Boolean

    open fun isAccessible(user: XdUser): Boolean = true

    fun logInfo(message: String) {
        logger.info { logPrefix + message }
        logLines += "INFO $message"
    }

    fun logError(message: String) {
        logger.error { logPrefix + message }
        logLines += "ERROR $message"
    }

    fun logException(e: Throwable, message: String, @Suppress("UNUSED_PARAMETER") setStateMessage: Boolean, @Suppress("UNUSED_PARAMETER") notify: Boolean) {
        logger.error(e) { logPrefix + message }
        logLines += "ERROR $message: $e"
    }
}

open class XdTriggerSettings(entity: Entity) : XdEntity(entity) {
    var cronExpression by xdRequiredStringProp()
}

/** The settings of one integration: one entity, made with the default expression when first read. */
open class XdTriggerSettingsType<T : XdTriggerSettings>(entityType: String) : XdNaturalEntityType<T>(entityType) {
    fun get(): T = all().firstOrNull() ?: new { cronExpression = DEFAULT_CRON }

    companion object {
        const val DEFAULT_CRON = "0 */5 * * * *"
    }
}
