/*
 * Mutable holder for one nullable server string, null until assigned.
 */
package jetbrains.youtrack.integration.upsource.impl.api

class UpsourceVersion {
    var server: String? = null
}
