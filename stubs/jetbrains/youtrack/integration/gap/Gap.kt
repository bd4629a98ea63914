// Stand-in for the host's resource entities and resources of VCS integrations.
package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.string
import jetbrains.springframework.configuration.runtime.ServiceLocator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.persistence.XdTriggerSettings
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.toList
import kotlin.reflect.KClass

abstract class VcsServer<P : ChangesProcessor> : DatabaseEntity() {
    abstract val xdEntity: XdVcsServer

    abstract fun changesProcessorClass(): KClass<P>

    abstract fun changesProcessorType(): XdEntityType<XdVcsChangeProcessor>

    var url: String? by string()
    var enabled: Boolean? by boolean()

    val changesProcessors: List<P>
        get() = changesProcessorType().filter { it.server eq xdEntity }.toList().map { XodusDatabase.wrap(changesProcessorClass().java, it.entity) }

    override fun updateFrom(that: Entity) {
        apply(that, VcsServer<P>::url)
        apply(that, VcsServer<P>::enabled)
    }
}

abstract class ChangesProcessor : DatabaseEntity() {
    abstract val xdEntity: XdVcsChangeProcessor

    abstract val server: VcsServer<*>?

    var enabled: Boolean? by boolean()

    /** Short names of the tracker projects the processor's changes also go to. */
    var relatedProjects: List<String>?
        get() = if (entity == null) sent["relatedProjects"] as List<String>? else xdEntity.relatedProjects.asSequence().map { it.shortName }.toList()
        set(value) {
            if (entity == null) {
                sent["relatedProjects"] = value
            } else {
                xdEntity.relatedProjects.clear()
                value?.forEach { name -> XdProject.filter { it.shortName eq name }.firstOrNull()?.let { xdEntity.relatedProjects.add(it) } }
            }
        }

    fun updateRelatedProjects(that: Entity) = apply(that, ChangesProcessor::relatedProjects)

    /** Runs the progress step (a pull) after an update, noting it on the processor. */
    fun updateProgress(@Suppress("UNUSED_PARAMETER") that: Entity, progress: () -> Unit) {
        xdEntity.logInfo("Updated; pulling")
        progress()
    }
}

abstract class TriggerSettings : DatabaseEntity() {
    abstract val xdEntity: XdTriggerSettings

    var cronExpression: String? by string()

    override fun updateFrom(that: Entity) = apply(that, TriggerSettings::cronExpression)
}

interface ChangesProcessorAware {
    fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor

    fun match(processor: XdVcsChangeProcessor): Boolean
}

/** The processors of an integration, each wrapped by the first aware bean that matches it. */
abstract class ProjectChangesProcessorsResource {
    abstract fun getChangesProcessors(): XdQuery<XdVcsChangeProcessor>

    fun list(): List<ChangesProcessor> {
        val awares = ServiceLocator.getBeansOfType(ChangesProcessorAware::class.java)
        return getChangesProcessors().toList().mapNotNull { processor -> awares.firstOrNull { it.match(processor) }?.wrap(processor) }
    }

    fun update(id: String, that: Entity): ChangesProcessor {
        val processor = list().first { it.id == id }
        processor.canUpdate().assertAccess()
        processor.updateFrom(that)
        return processor
    }
}
