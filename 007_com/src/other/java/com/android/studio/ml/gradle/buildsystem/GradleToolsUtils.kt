/*
 * Maps a project's IDE modules to project data keyed by normalized Gradle path, and adds helpers
 * for task paths, artifact JSON and error responses. Modules with a linked id get a normalized
 * path and are grouped by linked project path. A group survives only if it has a source-set module
 * and exactly one untyped module, which becomes the root.
 */
package com.android.studio.ml.gradle.buildsystem

import com.google.aiplugin.agents.Response
import com.intellij.openapi.externalSystem.ExternalSystemModulePropertyManager
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project

// mapping from gradlePath in the format of ":libs:camera:camera-view" to the data in ProjectData
fun Project.buildModulesMap(): Map<String, ProjectData> {
  val moduleManager = ModuleManager.getInstance(this)
  return moduleManager.modules
    .asSequence()
    .mapNotNull { module ->
      val externalPropertyManager = ExternalSystemModulePropertyManager.getInstance(module)
      // Modules with no linked id are dropped before grouping.
      val linkedProjectId = externalPropertyManager.getLinkedProjectId() ?: return@mapNotNull null
      val gradlePath = linkedProjectId
      val rootProjectPath = externalPropertyManager.getRootProjectPath()
      val linkedProjectPath = externalPropertyManager.getLinkedProjectPath()
      val projectName = name
      // Ids that carry the project name are made relative when the module belongs to the root
      // build; with the name "app", "app" becomes ":" and "app:lib" becomes ":lib", while modules
      // of other builds keep the full id.
      val path = if (gradlePath == projectName) {
        if (rootProjectPath == linkedProjectPath) ":" else gradlePath
      } else if (gradlePath.startsWith("$projectName:")) {
        if (rootProjectPath == linkedProjectPath) gradlePath.substring(projectName.length)
        else gradlePath
      } else gradlePath

      ModuleData(module, externalPropertyManager.getExternalModuleType(), path, rootProjectPath, linkedProjectPath)
    }
    .groupBy { it.linkedProjectPath }
    .filter { (_, moduleData) ->
      // Only keep groups that contain source set modules.
      moduleData.any { it.externalModuleType == "sourceSet" }
    }
    .mapNotNull { (_, moduleDatas) ->
      val rootModule = moduleDatas.singleOrNull { it.externalModuleType == null } ?: return@mapNotNull null

      // Reached only when exactly one module in the group has no type; zero or several drop the
      // group above.
      val rootPath = rootModule.gradlePath
      // The prefix is the root path plus its colon, except ":" which already ends in one; root
      // ":lib" strips 5 characters so ":lib:main" becomes "main", and root ":" turns ":main" into
      // "main".
      val rootModulePathLen = when (rootPath) {
        ":" -> 1
        else -> rootPath.length + 1
      }
      val sourceSetModules = moduleDatas.asSequence()
        .filter { it != rootModule }
        .filter { it.externalModuleType == "sourceSet" }
        .map { SourceSetModuleData(it.module, it.gradlePath.substring(rootModulePathLen)) }
        .toList()

      // toMap keeps the last entry, so groups whose roots share a path leave only one.
      rootModule.gradlePath to ProjectData(rootModule, sourceSetModules)
    }
    .toMap()
}

/**
 * returns a full task name given the subproject and the partial task name.
 *
 * For example, ":myModule" + "test" will result in ":myModule:test"
 * And it will result in ":test" for root module.
 *
 * @param gradlePath The gradle path of the subproject, starts with a ":"
 * @param taskName The name of the task.
 */
fun fullTaskPath(gradlePath: String, taskName: String?): String {
  // A null task name is interpolated as the text null.
  return if (gradlePath == ":") ":$taskName" else "${gradlePath}:${taskName}"
}

fun artifactToJson(projectPath: String, variantName: String?, artifactType: String): String {
  // Uses the same subproject_path key as ProjectCoordinate; (":app", "debug", "APK") gives
  // {"subproject_path": ":app", "variant_name": "debug", "artifact_type": "APK"}.
  return "{\"subproject_path\": \"$projectPath\", \"variant_name\": \"$variantName\"," + " \"artifact_type\": \"$artifactType\"}"
}

/**
 * Missing unit-test and artifact-type lookups all share GRADLE_ERR_ARTIFACT_NOT_FOUND.
 */
fun errorNoUnitTestArtifact(subprojectPath: String): Response = Response(
  message = "$subprojectPath does not have a unit test artifact.",
  errorStatus = Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
)

fun errorModuleNotFound(subprojectPath: String): Response = Response(
  message = "Failed to find module for gradle project $subprojectPath",
  errorStatus = Response.ToolExecutionStatus.GRADLE_ERR_MODULE_NOT_FOUND
)

fun errorVariantNotFound(subprojectPath: String, variantName: String): Response = Response(
  message = "Failed to find variant $variantName for gradle project $subprojectPath",
  errorStatus = Response.ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND
)

fun errorArtifactTypeNotFoundForVariant(artifactType: String, variantName: String): Response = Response(
  message = "Failed to find artifact type $artifactType for variant $variantName",
  errorStatus = Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
)

fun errorArtifactTypeNotFoundInProject(artifactType: String, subprojectPath: String): Response = Response(
  message = "Failed to find artifact type $artifactType for gradle project $subprojectPath",
  errorStatus = Response.ToolExecutionStatus.GRADLE_ERR_ARTIFACT_NOT_FOUND
)

fun errorCannotRunTestOnArtifactType(artifactType: String): Response = Response(
  message = "Cannot run test on $artifactType artifacts!",
  errorStatus = Response.ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT
)

/**
 * This and errorNotAndroid pass no errorStatus, so both take Response's default.
 */
fun errorNoModules(): Response = Response(
  message = "No modules found",
)

fun errorNotAndroid(): Response = Response(
  message = "Project is not an Android project",
)

fun errorNoBuildFile(subprojectPath: String): Response = Response(
  message = "Failed to find Build File location for $subprojectPath",
  errorStatus = Response.ToolExecutionStatus.ERR_FILE_NOT_FOUND
)
