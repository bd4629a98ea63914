/*
 * Shared reply payload for the project, revision and commit calls; each call reads only its own
 * field, and missing lists default to empty.
 */
package jetbrains.youtrack.integration.upsource.impl.api

import com.fasterxml.jackson.annotation.JsonProperty

class UpsourceResult {
    @JsonProperty("revision")
    var changes: List<UpsourceChange> = ArrayList()
    /**
     * The hash that getChanges returns alongside the revisions; it is null when the reply has
     * none.
     */
    var hash: String? = null
    @JsonProperty("project")
    var projects: List<UpsourceProject> = ArrayList()
    var commits: List<UpsourceCommits> = ArrayList()

}
