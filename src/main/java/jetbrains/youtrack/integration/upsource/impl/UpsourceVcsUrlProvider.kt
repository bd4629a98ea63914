/*
 * Builds relative Upsource revision links for VCS changes of an Upsource changes processor;
 * pull-request links are not supported.
 */
package jetbrains.youtrack.integration.upsource.impl

import java.net.URLEncoder

import jetbrains.youtrack.integration.persistence.vcs.XdPullRequest
import jetbrains.youtrack.integration.persistence.vcs.XdVcsChange
import jetbrains.youtrack.integration.service.AbstractVcsUrlProvider
import jetbrains.youtrack.integration.upsource.persistence.XdUpsourceChangesProcessor

object UpsourceVcsUrlProvider : AbstractVcsUrlProvider<XdUpsourceChangesProcessor>() {

    /**
     * The version is URL-encoded as UTF-8, so characters such as '/' stay inside one path segment.
     */
    override fun relativeVcsURL(processor: XdUpsourceChangesProcessor, vcsItem: XdVcsChange): String =
        processor.upsourceHubResourceKey + "/revision/" + URLEncoder.encode(vcsItem.version, "UTF-8")

    override fun relativePullRequestURL(processor: XdUpsourceChangesProcessor, vcsItem: XdPullRequest): String =
        throw UnsupportedOperationException()
}
