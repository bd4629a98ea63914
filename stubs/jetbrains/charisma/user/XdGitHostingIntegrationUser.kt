// Stand-in for the host's system user on whose behalf integrations pull.
package jetbrains.charisma.user

object XdGitHostingIntegrationUser
