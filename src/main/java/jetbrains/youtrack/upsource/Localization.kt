/*
 * Holds localized messages for Upsource discovery failures and for a missing matching Upsource
 * project.
 */
package jetbrains.youtrack.upsource

import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1

object Localization {
    /**
     * Takes one argument, which fills the {0} slot of the message.
     */
    val discoveryFailure by localize1("UpsourceServer.Something_went_wrong_when_discovering_Upsource_servers_and_projects_{0}")
    val noCorrespondingUpsourceProjectFound by localize0("UpsourceServer.No_corresponding_Upsource_project_found")
}
