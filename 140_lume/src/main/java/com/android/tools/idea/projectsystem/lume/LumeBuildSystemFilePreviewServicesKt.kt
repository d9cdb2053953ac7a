@file:JvmName("LumeBuildSystemFilePreviewServicesKt")

package com.android.tools.idea.projectsystem.lume

import com.android.tools.idea.projectsystem.ProjectSystemUtil
import com.android.tools.idea.projectsystem.lightbuild.LightbuildProjectSystem
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.melrator.ide.api.model.schema.DependencyInfo
import java.nio.file.Path

/**
 * Returns jar paths for this module's direct library dependencies from the last sync. Returns an
 * empty list when the project system isn't Lume or there is no sync info.
 */
internal fun Project.computeExternalLibraries(module: Module): List<Path> {
  val projectSystem = ProjectSystemUtil.getProjectSystem(this) as? LightbuildProjectSystem ?: return listOf()
  val externalModel = projectSystem.syncInfo ?: return listOf()
  val moduleInfo = projectSystem.getModuleInfo(module)
  val librariesByName = externalModel.libraries.associateBy { it.name }
  val androidLibrariesByName = externalModel.androidLibraries.associateBy { it.name }
  val relevantDependencies = externalModel.dependencyInfo.filter { it.fromModuleName == moduleInfo.name }

  return relevantDependencies.flatMap { dependency ->
    when (val target = dependency.toTarget) {
      is DependencyInfo.DependencyTarget.Library -> {
        // A dependency naming a library missing from the model is skipped.
        val library = librariesByName[target.name] ?: return@flatMap listOf()
        listOf(library.jarPath.toPath())
      }
      is DependencyInfo.DependencyTarget.AndroidLibrary -> {
        val library = androidLibrariesByName[target.name] ?: return@flatMap listOf()
        // An Android library contributes all its compile jars, a plain library one jar, and any
        // other target nothing.
        library.compileJarFiles.map { it.toPath() }
      }
      else -> listOf()
    }
  }
}
