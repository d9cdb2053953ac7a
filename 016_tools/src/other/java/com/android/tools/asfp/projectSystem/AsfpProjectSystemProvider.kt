/*
 * Provider that claims any project for AsfpProjectSystem: isApplicable returns true
 * unconditionally, and each factory call builds a new AsfpProjectSystem for the given project.
 */
package com.android.tools.asfp.projectSystem

import com.android.tools.idea.projectsystem.AndroidProjectSystemProvider
import com.intellij.openapi.project.Project

class AsfpProjectSystemProvider : AndroidProjectSystemProvider {
    override val id: String = "com.android.tools.asfp.projectSystem.AsfpProjectSystemProvider"
    override fun isApplicable(project: Project): Boolean {
        return true
    }

    override fun projectSystemFactory(project: Project): AsfpProjectSystem {
        return AsfpProjectSystem(project)
    }

}
