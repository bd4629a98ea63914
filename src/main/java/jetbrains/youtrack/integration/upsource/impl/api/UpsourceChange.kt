/*
 * Jackson target for one Upsource revision; annotations map revisionId, revisionDate and
 * revisionCommitMessage onto these fields.
 */
package jetbrains.youtrack.integration.upsource.impl.api

import com.fasterxml.jackson.annotation.JsonProperty

class UpsourceChange {
    @JsonProperty("revisionId")
    lateinit var id: String
    @JsonProperty("revisionDate")
    var date: Long = 0
    @JsonProperty("revisionCommitMessage")
    var comment: String? = null
    var authorId: String? = null
}
