/*
 * Pulls batches of Upsource changes for a processor's project, starting from the processor's
 * stored hash, and hands each batch to the shared VCS changes service until a fetch comes back
 * empty. Each pass reads the hash, calls the REST client outside a transaction, then saves the
 * DTOs and the returned hash together. An empty batch ends taxidermy mode and records the sync
 * time. Any error is logged on the processor and ends the pull.
 */
package jetbrains.youtrack.integration.upsource.impl

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.integration.service.vcs.vcsChangesService
import jetbrains.youtrack.integration.service.vcsCommonService
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceChange
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceException
import jetbrains.youtrack.integration.upsource.impl.api.UpsourceRest
import jetbrains.youtrack.integration.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor

open class UpsourcePullChangesAction(
    private val upsourceRest: UpsourceRest,
    private val processor: XdUpsourceChangesProcessor
) : UpsourcePullAction {


    data class GetChangesData(
            val taxidermy: Boolean,
            val upsourceHubResourceKey: String,
            var projectShortName: String
    )

    /**
     * Read once at construction in its own transaction, so this instance never sees later changes
     * to the processor's taxidermy flag, key or project.
     */
    private val data: GetChangesData = transactional {
        GetChangesData(
                processor.taxidermy,
                processor.upsourceHubResourceKey,
                processor.project.shortName
        )
    }

    override fun process() {
        while (true) {
            // Read again on each pass, so the request starts from the hash saved after the
            // previous batch.
            val currentHash = transactional { processor.hash }
            val (upsourceChanges, hash) = try {
                upsourceRest.getChanges(
                        data.upsourceHubResourceKey,
                        currentHash,
                        listOf("${data.projectShortName}-")
                )
            } catch (e: UpsourceException) {
                transactional { processor.logError("Error while processing Upsource integration for project [${processor.project.name}] with ${e.message}") }
                return
            } catch (e: Exception) {
                transactional { processor.logException(e, "Error while processing Upsource integration for project [${processor.project.name}]", true, true) }
                return
            }

            if (upsourceChanges.isEmpty()) {
                finishProcessing()
                return
            }

            processChanges(upsourceChanges, hash)
        }
    }

    private fun processChanges(upsourceChanges: List<UpsourceChange>, hash: String?) {
        transactional {
            vcsChangesService.processChanges(
                processor,
                upsourceChanges.map { upsourceVcsChange -> toDto(processor, upsourceVcsChange) }.asSequence()
            )

            // Saved in the same transaction as the changes, so the next pass resumes after this
            // batch; the stored hash may be null.
            processor.hash = hash
        }
    }

    private fun finishProcessing() {
        if (data.taxidermy) {
            transactional {
                processor.logInfo("Switching off changes taxidermy mode")
                processor.taxidermy = false
            }
        }

        transactional { vcsCommonService.setSynchronizedAt(processor) }
    }
}
