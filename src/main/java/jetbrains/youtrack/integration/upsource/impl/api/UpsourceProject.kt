/*
 * A review server project's id and display name, both nullable.
 */
package jetbrains.youtrack.integration.upsource.impl.api

class UpsourceProject {
    var projectId: String? = null
    var projectName: String? = null
}
