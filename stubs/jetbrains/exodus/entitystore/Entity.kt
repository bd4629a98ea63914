// Stand-in for the store's stored entity: a typed bag of named values, kept by the in-memory store of kotlinx.dnq.
package jetbrains.exodus.entitystore

interface Entity {
    val type: String

    fun getProperty(name: String): Any?

    fun setProperty(name: String, value: Any?)
}
