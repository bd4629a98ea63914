/*
 * Pulls Upsource changes for one YouTrack integration processor in a loop. Each batch is fetched
 * over REST outside any transactional block, then converted and passed to the service inside its
 * own block. The stored hash acts as a cursor: each pass reads it, asks Upsource for changes after
 * it, and saves the returned hash only after that batch is handed over. An error from the REST
 * call is logged on the processor and ends the run early. When a fetch returns nothing, taxidermy
 * mode is switched off if it was on, and the sync time is recorded.
 */
package jetbrains.youtrack.upsource.service

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.upsource.persistence.UpsourceChangeDTO
import jetbrains.youtrack.upsource.persistence.XdUpsourceChangesProcessor
import jetbrains.youtrack.upsource.rest.UpsourceChange
import jetbrains.youtrack.upsource.rest.UpsourceException
import jetbrains.youtrack.upsource.rest.UpsourceRest

class UpsourcePullChangesAction(
        private val upsourceRest: UpsourceRest,
        private val upsourceService: UpsourceService,
        private val processor: XdUpsourceChangesProcessor) : UpsourcePullAction {
    /**
     * Plain copy of processor values so the REST call can use them without opening a transaction.
     */
    data class GetChangesData(val taxidermy: Boolean,
                              val upsourceHubResourceKey: String,
                              var projectShortName: String)

    /**
     * Read once when the action is built, so later changes to taxidermy, the hub key or the
     * project short name are not seen by process.
     */
    private val data = DnqUtils.getTransientStore().transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy) {
        GetChangesData(processor.taxidermy, processor.upsourceHubResourceKey,
                processor.project.shortName)
    }

    // Pulls changes starting from the stored hash until Upsource returns no more of them
    override fun process() {
        while (true) {
            val currentHash =
                    DnqUtils.getTransientStore().transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy) {
                        processor.hash
                    }
            val (changes, hash) = try {
                upsourceRest.getChanges(data.upsourceHubResourceKey,
                        currentHash,
                        listOf(data.projectShortName + '-')
                )
            } catch (e: UpsourceException) {
                DnqUtils.getTransientStore()
                        .transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy) {
                            processor.logError("Error while processing Upsource integration for project [" +
                                    processor.project.name +
                                    "] with ${e.message}")
                        }
                // Returning here skips finishProcessing, so the sync time is not set and the hash
                // keeps its last saved value.
                return
            } catch (e: Exception) {
                DnqUtils.getTransientStore()
                        .transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy) {
                            processor.logException(e, "Error while processing Upsource integration for project [" +
                                    processor.project.name +
                                    ']', true, true)
                        }
                return
            }
            // An empty batch is the only way out of the loop other than an error.
            if (changes.isEmpty()) break
            processChanges(changes, hash)
        }

        finishProcessing()
    }

    private fun processChanges(changes: List<UpsourceChange>, hash: String) {
        DnqUtils.getTransientStore()
                .transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy) {
                    // The DTO processing and the hash update run in the same transactional block,
                    // so the cursor advances together with the batch it covers.
                    val changesDtos = changes.map { item ->
                        val (user, noUserReason) = resolveUser(item.authorId)
                        UpsourceChangeDTO(null, user, noUserReason, item, processor)
                    }
                    upsourceService.process(processor, changesDtos.asSequence())
                    processor.hash = hash
                }
    }

    /**
     * Reached only after a fetch returned no changes.
     */
    private fun finishProcessing() {
        if (data.taxidermy) {
            DnqUtils.getTransientStore().transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy) {
                upsourceService.logInfo(processor, "Switching off changes taxidermy mode")
                processor.taxidermy = false
            }
        }

        DnqUtils.getTransientStore().transactional(false, queryCancellingPolicyProvider?.queryCancellingPolicy) {
            upsourceService.setSynchronizedAt(processor)
        }
    }
}
