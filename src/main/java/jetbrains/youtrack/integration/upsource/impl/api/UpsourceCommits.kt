/*
 * Self-nesting commit-search node; getCommit takes the first group's first entry's revision.
 */
package jetbrains.youtrack.integration.upsource.impl.api

import com.fasterxml.jackson.annotation.JsonProperty

class UpsourceCommits {
    var commits: List<UpsourceCommits> = ArrayList()

    @JsonProperty("revision")
    var change: UpsourceChange? = null
}
