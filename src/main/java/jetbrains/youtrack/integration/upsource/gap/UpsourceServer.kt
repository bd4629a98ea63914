/*
 * Upsource flavor of VcsServer that names UpsourceChangesProcessor and XdUpsourceChangesProcessor
 * as its processor class and type. On update, it copies the base fields first and then serviceId
 * from the incoming entity.
 */
package jetbrains.youtrack.integration.upsource.gap

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.string
import jetbrains.youtrack.integration.gap.VcsServer
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceServer

import kotlin.reflect.KClass

open class UpsourceServer : VcsServer<UpsourceChangesProcessor>() {

    override val xdEntity: XdUpsourceServer by entityDelegate<XdUpsourceServer>()

    final override fun changesProcessorClass(): KClass<UpsourceChangesProcessor> = UpsourceChangesProcessor::class

    final override fun changesProcessorType() = XdUpsourceChangesProcessor

    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        apply(that, UpsourceServer::serviceId)
    }

    /**
     * Passes through securityFilter, as do the Hub id and project name on
     * UpsourceChangesProcessor.
     */
    var serviceId: String? by string().filter(securityFilter)

}
