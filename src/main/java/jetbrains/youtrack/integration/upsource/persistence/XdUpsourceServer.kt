/*
 * Stores an Upsource-type VCS server entry that also needs a service id. New entries start
 * enabled, whether made through the factory or the entity constructor hook. The client is reset
 * only when the url has pending changes.
 */
package jetbrains.youtrack.integration.upsource.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.legacy.LegacyStoreContainer
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.util.hasChanges
import mu.KLoggable

@ApiClass
class XdUpsourceServer(entity: Entity) : XdVcsServer(entity) {
    companion object : XdNaturalEntityType<XdUpsourceServer>("UpsourceServer", LegacyStoreContainer), KLoggable {
        override val logger = logger()

        const val TYPE = "Upsource"
        const val TIMEOUT = 60
        const val REVIEW_PROJECT_PERMISSION_OBSOLETE = "jetbrains.upsource.permission.project.edit"

        const val READ_CODE_PROJECT_PERMISSION = "jetbrains.upsource.project.code.read"

        /**
         * Sets url, serviceId and enabled inside one new-entity block; serviceId is a required
         * property, so it must be filled in here.
         */
        fun new(url: String, serviceId: String): XdUpsourceServer {
            return new {
                this.url = url
                this.serviceId = serviceId
                this.enabled = true
            }
        }
    }

    override val integrationType: String get() = TYPE

    var serviceId by xdRequiredStringProp()

    override fun constructor() {
        enabled = true
    }

    /**
     * Returns false when only serviceId or enabled changed; only a pending url change resets the
     * client.
     */
    override fun shouldResetClient(): Boolean {
        return hasChanges(XdUpsourceServer::url)
    }
}
