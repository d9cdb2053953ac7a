/*
 * Claims every project and builds a new AsfpProjectSystem for the project on each
 * projectSystemFactory call.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.idea.projectsystem.AndroidProjectSystemProvider
import com.intellij.openapi.project.Project

class AsfpProjectSystemProvider : AndroidProjectSystemProvider {
    override val id: String = "com.android.tools.asfp.projectSystem.AsfpProjectSystemProvider"

    override fun isApplicable(project: Project): Boolean = true
    override fun projectSystemFactory(project: Project): AsfpProjectSystem {
        return AsfpProjectSystem(project)
    }
}
