// Stand-in for the IDE's com.android.tools.idea.projectsystem module-system accessor (getModuleSystem): the module
// system the project's build system gives the module.
package com.android.tools.idea.projectsystem

import com.intellij.openapi.module.Module

fun Module.getModuleSystem(): AndroidModuleSystem = project.getProjectSystem().getModuleSystem(this)
