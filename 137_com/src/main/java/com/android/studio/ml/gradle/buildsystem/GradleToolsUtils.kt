/*
 * Groups the project's Gradle-linked modules into entries, each pairing a root module with its
 * source-set modules and keyed by Gradle path, and supplies helpers the tools share: full task
 * paths, error and success Response values, and a pretty-printing Gson. handleCheckingSyncState
 * reads the Gradle sync state, runs a tool's block, then puts any sync warning in front of the
 * block's error or status text.
 */
package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.project.sync.GradleSyncState
import com.google.aiplugin.agents.Response
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import com.intellij.util.ThreeState

/**
 * Map each root Gradle Path to a ProjectData holding the root module and the source set modules that belong to it
 */
fun Project.buildModulesMap(): Map<String, ProjectData> {
  val moduleManager = ModuleManager.getInstance(this)
  return moduleManager.modules.asSequence()
    .mapNotNull {
      val externalPropertyManager = ExternalSystemModulePropertyManager.getInstance(it)
      // Modules with no linked project id are dropped before grouping.
      val gradlePath = externalPropertyManager.linkedProjectId ?: return@mapNotNull null
      val rootProjectPath = externalPropertyManager.rootProjectPath
      val linkedProjectPath = externalPropertyManager.linkedProjectPath
      ModuleData(
        it,
        externalPropertyManager.externalModuleType,
        if (gradlePath == name) {
          // When the id equals the project name and the module is linked at the root path, it is
          // the root build, so its path becomes ":".
          if (rootProjectPath == linkedProjectPath) ":" else gradlePath
        } else if (gradlePath.startsWith("$name:")) {
          // Drops the project-name prefix within the root build, so "MyApp:app" under project
          // "MyApp" becomes ":app"; paths from other linked builds stay as they are.
          if (rootProjectPath == linkedProjectPath) gradlePath.substring(name.length) else gradlePath
        } else gradlePath,
        rootProjectPath,
        linkedProjectPath
      )
    }.groupBy { it.linkedProjectPath }
    .filter { it.value.any { child -> child.externalModuleType == "sourceSet" } }
    .values
    .mapNotNull { moduleData ->
      val rootModule = moduleData.singleOrNull { it.externalModuleType == null } ?: return@mapNotNull null
      val sourceSets = moduleData.asSequence()
        .filter { it !== rootModule }
        .filter { it.externalModuleType == "sourceSet" }
        .map { SourceSetModuleData(it.module, sourceSetName(rootModule, it)) }
        .toList()
      // If two groups share a Gradle path, toMap keeps the last one.
      rootModule.gradlePath to ProjectData(rootModule, sourceSets)
    }.toMap()
}

/** [buildModulesMap] of [project], in the form the tools call it. */
@JvmName("buildModulesMapOf")
fun buildModulesMap(project: Project): Map<String, ProjectData> = project.buildModulesMap()

private fun sourceSetName(holderModule: ModuleData, sourceSetModule: ModuleData): String {
  // Skips the holder path plus its separator: holder ":app" with ":app:main" gives 5, so the name
  // is "main"; for root ":" with ":main" it gives 1. Assumes the source-set path starts with the
  // holder path.
  val rootModulePathLen = if (holderModule.gradlePath == ":") 1 else holderModule.gradlePath.length + 1
  return sourceSetModule.gradlePath.substring(rootModulePathLen)
}

fun fullTaskPath(gradlePath: String, taskName: String?): String {
  // The root path ":" is not doubled, so "build" gives ":build", not "::build".
  return if (gradlePath == ":") ":$taskName"
  else "$gradlePath:$taskName"
}

fun errorModuleNotFound(subprojectPath: String): Response {
  return Response.error("Failed to find module for gradle project $subprojectPath", Response.ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND)
}

fun errorArtifactNotFoundInProject(artifactName: String, subprojectPath: String): Response {
  return Response.error("Failed to find artifact '$artifactName' for gradle project $subprojectPath", Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND)
}

fun errorNoModules(): Response {
  return Response.error("No modules found", Response.ToolExecutionStatus.GRADLE_ERR_NO_MODULES)
}

fun errorNoBuildFile(subprojectPath: String): Response {
  return Response.error("Failed to find Build File location for $subprojectPath", Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND)
}

fun successResponse(content: String): Response {
  return Response.success(content)
}

fun createGson(): Gson {
  // With HTML escaping off, characters such as < and = appear literally in the JSON.
  return GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
}

private fun syncStateWarning(project: Project): String? {
  val state = GradleSyncState.getInstance(project)
  // Checks run in order: in progress, then last failed, then needed; an unsure or negative need
  // gives no warning.
  return if (state.isSyncInProgress()) {
    "Gradle Sync is in progress, provided information might be incomplete or out of date."
  } else if (state.lastSyncFailed()) {
    "Last Gradle Sync failed, provided information might be incomplete or out of date."
  } else if (state.isSyncNeeded() == ThreeState.YES) {
    "Gradle Sync is needed, provided information might be incomplete or out of date."
  } else {
    null
  }
}

fun Project.handleCheckingSyncState(wrappedBlock: () -> Response): Response {
  // The warning is read before the block runs, so it reflects the state when the tool started.
  val syncStateWarning = syncStateWarning(this)
  val toolResponse = wrappedBlock()
  return if (syncStateWarning != null) {
    if (toolResponse.error != null) {
      // Only the text changes; the block's execution status is kept.
      Response.error(
        toolResponse.error?.let { "$syncStateWarning\n$it" },
        toolResponse.executionStatus
      )
    } else {
      // A success with no status text carries the warning alone.
      Response.success(
        toolResponse.status?.let { "$syncStateWarning\n$it" } ?: syncStateWarning,
        toolResponse.executionStatus
      )
    }
  } else {
    toolResponse
  }
}

/** [handleCheckingSyncState] of [project], in the form the tools call it. */
@JvmName("handleCheckingSyncStateOf")
fun handleCheckingSyncState(project: Project, wrappedBlock: () -> Response): Response = project.handleCheckingSyncState(wrappedBlock)
