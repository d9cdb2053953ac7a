/*
 * Pairs a project with a running application's identity for debugging; reading applicationId
 * throws on every access while the identity has no application id.
 */
package com.android.tools.asfp.debug

import com.android.tools.idea.projectsystem.ApplicationProjectContext
import com.android.tools.idea.projectsystem.ApplicationProjectContextProvider
import com.intellij.openapi.project.Project

class AsfpApplicationProjectContext(
    val project : Project,
    private val identity: ApplicationProjectContextProvider.RunningApplicationIdentity
) : ApplicationProjectContext {
    override val applicationId: String
        get() = identity.applicationId ?: error("Expected known application id")
}
