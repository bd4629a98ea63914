/*
 * Fetches one commit by hash and keeps it as a DTO in result. process first reads the hub resource
 * key from the processor in a short transient-store transaction. It then calls the REST client
 * outside any transaction. A second transaction builds the DTO, because resolving the author reads
 * persistent user entities.
 */
package jetbrains.youtrack.upsource.service

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.integration.vcs.ResultedPullAction
import jetbrains.youtrack.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.upsource.rest.UpsourceChange
import jetbrains.youtrack.upsource.rest.UpsourceRest

internal class UpsourcePullChangeAction(
    private val hash: String,
    private val upsourceRest: UpsourceRest,
    private val processor: XdUpsourceChangesProcessor
) : UpsourcePullAction, ResultedPullAction<UpsourceChangeDTO> {

    /**
     * Stays null until process finds the commit, and remains null if getCommit returns null.
     */
    override var result: UpsourceChangeDTO? = null

    override fun process() {
        // The key is read in its own transaction, so the network call below runs outside it.
        val upsourceHubResourceKey = DnqUtils.getTransientStore().transactional(
            queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy
        ) { processor.upsourceHubResourceKey }
        val change: UpsourceChange? = upsourceRest.getCommit(upsourceHubResourceKey, hash)
        // When the commit is not found, no second transaction is opened and result is left unset.
        if (change != null) {
            DnqUtils.getTransientStore().transactional(
                queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy
            ) { result = toDto(processor, change) }
        }
    }

}
