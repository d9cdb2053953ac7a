/*
 * Connects AsfpProjectSystem to the application-context lookup. isApplicable accepts a project
 * system only when it is an AsfpProjectSystem, the same type that computeApplicationProjectContext
 * takes.
 */
package com.android.tools.asfp.debug

import com.android.tools.asfp.projectSystem.AsfpProjectSystem
import com.android.tools.idea.projectsystem.AndroidProjectSystem
import com.android.tools.idea.projectsystem.ApplicationProjectContextProvider
import com.android.tools.idea.projectsystem.ApplicationProjectContextProvider.RunningApplicationIdentity

/** Computes application project context for ASFP-owned projects. */
class AsfpApplicationProjectContextProvider :
  ApplicationProjectContextProvider<AsfpProjectSystem> {
  override fun isApplicable(projectSystem: AndroidProjectSystem): Boolean {
    return projectSystem is AsfpProjectSystem
  }

  override fun computeApplicationProjectContext(
    projectSystem: AsfpProjectSystem,
    client: RunningApplicationIdentity,
  ): AsfpApplicationProjectContext {
    // The identity-based constructor defers reading client's id, so an unknown id fails only when
    // applicationId is read.
    return AsfpApplicationProjectContext(projectSystem.project, client)
  }
}
