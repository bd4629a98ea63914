// Stand-in for the tracker's user entity.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.XdProperty
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>("User")

    var login by xdRequiredStringProp()

    /** The id of the user in the hub. */
    var ringId by xdStringProp()

    var isService by xdBooleanProp()
    var isSystem by xdBooleanProp()

    /** Names of the host permissions granted to the user. */
    var permissions by XdProperty<Set<String>>(emptySet())
}
