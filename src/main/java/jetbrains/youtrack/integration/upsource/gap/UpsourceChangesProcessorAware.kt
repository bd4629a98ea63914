/*
 * Adapts generic VCS change processors to the Upsource REST entity. match accepts only
 * XdUpsourceChangesProcessor instances, and wrap builds an UpsourceChangesProcessor over the same
 * stored entity.
 */
package jetbrains.youtrack.integration.upsource.gap

import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.integration.gap.ChangesProcessorAware
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor

import org.springframework.stereotype.Component

@Component
class UpsourceChangesProcessorAware : ChangesProcessorAware {

    /**
     * Call match() first so only Upsource processors reach this.
     */
    override fun wrap(processor: XdVcsChangeProcessor): UpsourceChangesProcessor {
        return XodusDatabase.wrap(UpsourceChangesProcessor::class.java, processor.entity)
    }

    /**
     * Instances of any subclass of XdUpsourceChangesProcessor also match.
     */
    override fun match(processor: XdVcsChangeProcessor): Boolean {
        return processor is XdUpsourceChangesProcessor
    }
}
