// Stand-in for the tracker's issue and project entities.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdIssue(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssue>("Issue")
}

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>("Project")

    var name by xdRequiredStringProp()
    var shortName by xdRequiredStringProp()

    /** The id of the project in the hub. */
    var ringId by xdStringProp()
}
