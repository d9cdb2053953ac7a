// Stand-in for the IDE's module kinds of a Gradle project (com.android.tools.idea.projectsystem.gradle): a holder
// module stands for a Gradle project, its source sets being modules of their own.
package com.android.tools.idea.projectsystem.gradle

import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module

/** Whether [module] is the holder module of a Gradle project (not one of its source sets). */
fun isHolderModule(module: Module): Boolean =
  ExternalSystemModulePropertyManager.getInstance(module).let { it.linkedProjectId != null && it.externalModuleType == null }

/** Whether [module] belongs to a Gradle project that has an Android model. */
fun isLinkedAndroidModule(module: Module): Boolean = GradleAndroidModel.get(module) != null
