package jetbrains.youtrack.integration.upsource.impl.api

/**
 * Asks for the revisions after hash whose message holds one of the substrings.
 */
class UpsourceRevisionsList {
    var projectId: String? = null
    var hash: String? = null
    var messageSubstring: List<String>? = null
}
