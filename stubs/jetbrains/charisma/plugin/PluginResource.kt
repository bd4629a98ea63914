// Stand-in for the host's plug-in sub-resource of an entity, served under its path.
package jetbrains.charisma.plugin

@Suppress("unused")
interface PluginResource<T> {
    val path: String
}
