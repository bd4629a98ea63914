/*
 * Exposes the Upsource changes processors as a project plugin resource under the path
 * upsourceChangesProcessors. The base ProjectChangesProcessorsResource receives a query over every
 * XdUpsourceChangesProcessor, and nothing here filters that query by project.
 */
package jetbrains.youtrack.integration.upsource.gap

import jetbrains.charisma.persistent.Project
import jetbrains.charisma.plugin.PluginResource
import jetbrains.youtrack.integration.gap.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor

import kotlinx.dnq.query.XdQuery

import org.springframework.stereotype.Component

@Component
open class ProjectUpsourceChangesProcessorsResource : ProjectChangesProcessorsResource(), PluginResource<Project> {

    override fun getChangesProcessors(): XdQuery<XdVcsChangeProcessor> = XdUpsourceChangesProcessor.all()

    override val path: String = "upsourceChangesProcessors"

}
