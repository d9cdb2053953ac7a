/*
 * Presents a running application's identity as a project context tied to a project.
 */
package com.android.tools.asfp.debug

import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.android.tools.idea.projectsystem.ApplicationProjectContextProvider
import com.intellij.openapi.project.Project

class AsfpApplicationProjectContext(
  val project: Project,
  private val identity: ApplicationProjectContextProvider.RunningApplicationIdentity) : ApplicationProjectContext {

  /**
   * Throws `IllegalStateException` on each read if the identity has no application id.
   */
  override val applicationId: String
    get() = identity.applicationId ?: error("Expected known application id")
}
