/*
 * Helpers shared by the Gradle tools. buildModulesMap groups IDE modules into holder modules with
 * their source-set modules, keyed by a Gradle path that createModuleData normalizes. The error and
 * success builders wrap Response. handleCheckingSyncState runs a tool body and prefixes its output
 * with a warning when sync is in progress, failed or needed.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.google.aiplugin.agents.Response
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState

fun Project.buildModulesMap(): Map<String, ProjectData> {
  val projectPathToModules =
    ModuleManager.getInstance(this)
      .modules
      .asSequence()
      .mapNotNull { createModuleData(this, it) }
      .groupBy { it.linkedProjectPath }
  // A group is kept only if it has at least one source-set module and exactly one module with a
  // null external type, which becomes the holder.
  return projectPathToModules
    .filterValues { modules -> modules.any { it.externalModuleType == "sourceSet" } }
    .mapNotNull { (_, modules) ->
      val holderModule = modules.singleOrNull { it.externalModuleType == null } ?: return@mapNotNull null
      val sourceSetModules =
        modules.asSequence().filter { it != holderModule }.filter { it.externalModuleType == "sourceSet" }
          .map { SourceSetModuleData(it.module, sourceSetName(holderModule, it)) }.toList()

      holderModule.gradlePath to ProjectData(holderModule, sourceSetModules)
    }
    .toMap()
}

private fun sourceSetName(holderModule: ModuleData, sourceSetModule: ModuleData): String {
  // Example: holder ':app' has length 4, so the cut is 5 and ':app:main' yields 'main'; for root
  // ':' the cut is 1, so ':main' yields 'main'.
  val rootModulePathLen = if (holderModule.gradlePath == ":") 1 else holderModule.gradlePath.length + 1
  return sourceSetModule.gradlePath.substring(rootModulePathLen)
}

/**
 * For root ':' and task 'build' this gives ':build' rather than '::build'; ':app' gives
 * ':app:build'.
 */
fun fullTaskPath(gradlePath: String, taskName: String?): String =
  if (gradlePath == ":") ":" + taskName else "$gradlePath:$taskName"

fun errorModuleNotFound(subprojectPath: String) = Response.error(
  "Failed to find module for gradle project $subprojectPath",
  Response.ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND,
)

fun errorArtifactNotFoundInProject(artifactName: String, subprojectPath: String) = Response.error(
  "Failed to find artifact '$artifactName' for gradle project $subprojectPath",
  Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND,
)

fun errorNoModules() = Response.error("No modules found", Response.ToolExecutionStatus.GRADLE_ERR_NO_MODULES)

fun errorNoBuildFile(subprojectPath: String) = Response.error(
  "Failed to find Build File location for $subprojectPath",
  Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND,
)

fun successResponse(content: String) = Response.success(content)

fun createGson(): Gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

private fun syncStateWarning(project: Project): String? {
  val syncState = GradleSyncState.getInstance(project)
  // The checks are ordered, so an in-progress sync hides a failed or needed one and at most one
  // warning is returned.
  return when {
    syncState.isSyncInProgress -> "Gradle Sync is in progress, provided information might be incomplete or out of date."
    syncState.lastSyncFailed() -> "Last Gradle Sync failed, provided information might be incomplete or out of date."
    syncState.isSyncNeeded() == ThreeState.YES -> "Gradle Sync is needed, provided information might be incomplete or out of date."
    else -> null
  }
}

fun Project.handleCheckingSyncState(wrappedBlock: () -> Response): Response {
  // The warning is taken before the block runs. In the result, the block's error wins over its
  // status, and the execution status is carried over in every rewrapped response.
  val stateWarning = syncStateWarning(this)
  val toolResponse = wrappedBlock()
  if (stateWarning != null) {
    if (toolResponse.error != null) {
      return Response.error("$stateWarning\n${toolResponse.error}", toolResponse.executionStatus)
    }
    return toolResponse.status?.let { Response.success("$stateWarning\n$it", toolResponse.executionStatus) }
      ?: Response.success(stateWarning, toolResponse.executionStatus)
  }
  return toolResponse
}

private fun createModuleData(project: Project, module: Module): ModuleData? {
  val externalPropertyManager = ExternalSystemModulePropertyManager.getInstance(module)
  // Modules without a linked project id are left out of buildModulesMap.
  val gradlePath = externalPropertyManager.getLinkedProjectId() ?: return null
  val rootProjectPath = externalPropertyManager.getRootProjectPath()
  val linkedProjectPath = externalPropertyManager.getLinkedProjectPath()
  val projectName = project.name
  // Example: in project 'proj' where the root and linked paths match, id 'proj' becomes ':' and
  // 'proj:app' becomes ':app'; when the paths differ, the id is kept unchanged.
  val path = if (gradlePath == projectName) {
    if (rootProjectPath == linkedProjectPath) ":" else gradlePath
  } else if (gradlePath.startsWith("$projectName:")) {
    if (rootProjectPath == linkedProjectPath) gradlePath.substring(projectName.length) else gradlePath
  } else {
    gradlePath
  }
  return ModuleData(module, externalPropertyManager.getExternalModuleType(), path, rootProjectPath, linkedProjectPath)
}
