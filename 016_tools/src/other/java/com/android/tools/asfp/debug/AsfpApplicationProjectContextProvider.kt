/*
 * Creates project contexts only for `AsfpProjectSystem`, pairing that system's project with the
 * running client's identity.
 */
package com.android.tools.asfp.debug

import com.android.tools.asfp.projectSystem.AsfpProjectSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ApplicationProjectContextProvider

class AsfpApplicationProjectContextProvider : ApplicationProjectContextProvider<AsfpProjectSystem> {
  /**
   * The identity is stored as is, so a missing application id only fails later, when the context's
   * `applicationId` is read.
   */
  override fun computeApplicationProjectContext(projectSystem: AsfpProjectSystem, client: ApplicationProjectContextProvider.RunningApplicationIdentity): AsfpApplicationProjectContext =
    AsfpApplicationProjectContext(projectSystem.project, client)
  override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean = projectSystem is AsfpProjectSystem
}
