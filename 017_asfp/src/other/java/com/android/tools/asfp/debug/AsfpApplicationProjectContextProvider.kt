/*
 * Links the Asfp project system to application context lookup: isApplicable accepts only
 * AsfpProjectSystem instances, and computeApplicationProjectContext wraps that system's project
 * and the client's identity in an AsfpApplicationProjectContext.
 */
package com.android.tools.asfp.debug

import com.android.tools.asfp.projectSystem.AsfpProjectSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ApplicationProjectContextProvider

class AsfpApplicationProjectContextProvider : ApplicationProjectContextProvider<AsfpProjectSystem> {
    override fun computeApplicationProjectContext(
        projectSystem: AsfpProjectSystem,
        client: ApplicationProjectContextProvider.RunningApplicationIdentity) =
        AsfpApplicationProjectContext(
            project = projectSystem.project,
            identity = client
        )

    override fun isApplicable(projectSystem: AndroidProjectSystem) =
        projectSystem is AsfpProjectSystem
}
