/*
 * Fetches one Upsource commit by hash and turns it into a change DTO with its author resolved,
 * exposing it through result. The resource key and the DTO are each handled in their own
 * transaction, and the REST call runs between them, outside any transaction.
 */
package jetbrains.youtrack.integration.upsource.impl

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.service.pulling.ResultedPullAction
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceRest
import jetbrains.youtrack.integration.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor

class UpsourcePullChangeAction(
    private val hash: String,
    private val upsourceRest: UpsourceRest,
    private val processor: XdUpsourceChangesProcessor
) : UpsourcePullAction, ResultedPullAction<UpsourceChangeDTO> {

    override var result: UpsourceChangeDTO? = null

    override fun process() {
        val upsourceHubResourceKey = transactional { processor.upsourceHubResourceKey }
        // When getCommit returns null, no DTO is built and result stays null.
        upsourceRest.getCommit(upsourceHubResourceKey, hash)?.let {
            transactional { result = toDto(processor, it) }
        }
    }
}
