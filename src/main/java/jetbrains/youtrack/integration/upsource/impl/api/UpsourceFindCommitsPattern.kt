/*
 * One findCommits entry: a project id and a revision id, both nullable.
 */
package jetbrains.youtrack.integration.upsource.impl.api

class UpsourceFindCommitsPattern {
    var projectId: String? = null
    var revisionId: String? = null
}
