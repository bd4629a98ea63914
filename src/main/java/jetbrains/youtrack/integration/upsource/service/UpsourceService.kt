/*
 * Adapts the generic VcsService to Upsource change processors: it builds log prefixes, fetches
 * single commits through the processor's server REST client, and turns stored changes into
 * Upsource DTOs.
 */
package jetbrains.youtrack.integration.upsource.service

import jetbrains.youtrack.integration.persistence.XdVcsChange
import jetbrains.youtrack.integration.service.VcsService
import jetbrains.youtrack.integration.vcs.CommonChangeDTO
import jetbrains.youtrack.upsource.dto.UpsourceChangeDTO
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.upsource.persistence.XdUpsourceServer
import org.springframework.stereotype.Service

@Service("upsourceService")
class UpsourceService : VcsService<XdUpsourceChangesProcessor>() {
    override val integrationType: String = "Upsource"

    /**
     * The prefix joins the project short name, Upsource project name and hub resource key, e.g.
     * "Upsource Integration [P<-name(key)]: ".
     */
    override fun getLogPrefix(changesProcessor: XdUpsourceChangesProcessor): String = "Upsource Integration [" +
            changesProcessor.project.shortName + "<-" + changesProcessor.upsourceProjectName + "(" + changesProcessor.upsourceHubResourceKey + ")]: "

    override fun getCommit(changesProcessor: XdUpsourceChangesProcessor, hash: String): CommonChangeDTO? {
        // The cast throws ClassCastException when the processor's server is not an
        // XdUpsourceServer.
        val uServer = changesProcessor.server as XdUpsourceServer
        val commit = uServer.rest.getCommit(changesProcessor.upsourceHubResourceKey, hash)
        // A commit not returned by the REST lookup gives null.
        return commit?.let { uServer.toDto(changesProcessor, commit) }
    }

    override fun toDto(vcsChange: XdVcsChange): UpsourceChangeDTO {
        val dto = UpsourceChangeDTO()
        // The inherited tweakChangeDto fills the fresh DTO from the stored change.
        tweakChangeDto(vcsChange, dto)
        return dto
    }
}
