/*
 * Holds Upsource message texts looked up by key through localization delegates; discoveryFailure
 * takes one argument for {0}, the other takes none.
 */
package jetbrains.youtrack.integration.upsource

import jetbrains.youtrack.api.l10n.localize0
import jetbrains.youtrack.api.l10n.localize1

object Localization {

    val discoveryFailure by localize1("UpsourceServer.Something_went_wrong_when_discovering_Upsource_servers_and_projects_{0}")

    val noCorrespondingUpsourceProjectFound by localize0("UpsourceServer.No_corresponding_Upsource_project_found")

}
