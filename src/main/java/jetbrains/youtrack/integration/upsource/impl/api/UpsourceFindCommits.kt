/*
 * Request body for findCommits: the commit patterns to look up.
 */
package jetbrains.youtrack.integration.upsource.impl.api

class UpsourceFindCommits {
    var commits: List<UpsourceFindCommitsPattern> = ArrayList()
}
