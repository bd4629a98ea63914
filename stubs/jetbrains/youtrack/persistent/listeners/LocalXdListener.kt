// Stand-in for the host's entity listener: told by the store of each updated entity of its type.
package jetbrains.youtrack.persistent.listeners

import kotlinx.dnq.XdEntity
import java.lang.reflect.ParameterizedType

abstract class LocalXdListener<T : XdEntity> {
    private val entityClass = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<*>

    open fun updatedSync(old: T, current: T) {}

    @Suppress("UNCHECKED_CAST")
    fun notifyUpdated(old: XdEntity, current: XdEntity) {
        if (entityClass.isInstance(current)) updatedSync(old as T, current as T)
    }
}
