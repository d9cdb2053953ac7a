/*
 * Stores the application id as a function rather than a value, so one class serves both
 * construction paths. The identity-based constructor reads the id from the running identity only
 * when applicationId is requested, while the string-based constructor always returns the id it was
 * given.
 */
package com.android.tools.asfp.debug

import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.android.tools.idea.projectsystem.ApplicationProjectContextProvider
import com.intellij.openapi.project.Project

/** Context returned to Android-aware consumers for an ASFP-run application process. */
class AsfpApplicationProjectContext
private constructor(
  val project: Project,
  val moduleName: String?,
  private val readApplicationId: () -> String,
) : ApplicationProjectContext {

  // moduleName is always null on this path, and checkNotNull throws IllegalStateException on every
  // read of applicationId while the identity's id is null, not at construction.
  constructor(
    project: Project,
    identity: ApplicationProjectContextProvider.RunningApplicationIdentity,
  ) : this(
    project = project,
    moduleName = null,
    readApplicationId = {
      checkNotNull(identity.applicationId) { "Expected known application id" }
    },
  )

  constructor(
    project: Project,
    applicationId: String,
    moduleName: String? = null,
  ) : this(project = project, moduleName = moduleName, readApplicationId = { applicationId })

  override val applicationId: String
    get() = readApplicationId()
}
