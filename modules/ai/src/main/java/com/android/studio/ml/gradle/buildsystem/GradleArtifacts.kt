package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.android.tools.idea.projectsystem.CommonTestType
import com.google.aiplugin.agents.Response
import com.intellij.openapi.module.ModuleManager
import com.intellij.openapi.project.Project
import java.io.File
import java.nio.file.Path

/** This source set as an artifact of the Gradle project [gradlePath]. */
fun SourceSetModuleData.toArtifact(gradlePath: String): ArtifactCoordinate = ArtifactCoordinate(gradlePath, sourceSetName)

/** The Android source providers of this source set in [androidModel]; null for a source set it does not have. */
fun SourceSetModuleData.retrieveSourceProviders(androidModel: GradleAndroidModel): List<IdeSourceProvider>? =
  when (sourceSetName) {
    "main" -> androidModel.activeSourceProviders
    "unitTest" -> androidModel.hostTestSourceProviders[CommonTestType.HostTest.UNIT_TEST]
    "androidTest" -> androidModel.deviceTestSourceProviders[CommonTestType.DeviceTest.ANDROID_TEST]
    "testFixtures" -> androidModel.testFixturesSourceProviders
    else -> null
  }

/** The kind of source folder of the first of [providers] that holds [file]; null when none does. */
fun checkForFile(providers: List<IdeSourceProvider>, file: File): String? =
  providers.firstNotNullOfOrNull { provider ->
    when {
      provider.manifestFile.absoluteFile == file.absoluteFile -> "manifest"
      provider.javaDirectories.any { containsFile(it.toPath(), file) } -> "java"
      provider.kotlinDirectories.any { containsFile(it.toPath(), file) } -> "kotlin"
      provider.resourcesDirectories.any { containsFile(it.toPath(), file) } -> "java resources"
      provider.resDirectories.any { containsFile(it.toPath(), file) } -> "android resources"
      provider.assetsDirectories.any { containsFile(it.toPath(), file) } -> "assets"
      else -> null
    }
  }

/** Whether [file] lies in [folder]. */
fun containsFile(folder: Path, file: File): Boolean = file.toPath().toAbsolutePath().normalize().startsWith(folder.toAbsolutePath().normalize())

/**
 * The main artifacts of the Gradle projects that no other project consumes (no module of another project depends on
 * their main source set) and that pass [filter].
 */
fun topLevelArtifacts(
  project: Project,
  modulesByGradlePath: Map<String, ProjectData>,
  filter: (SourceSetModuleData) -> Boolean = { true },
): List<ArtifactCoordinate> {
  val graph = ModuleManager.getInstance(project).moduleGraph(false)
  return modulesByGradlePath.flatMap { (gradlePath, projectData) ->
    val own = projectData.sourceSetModules.map { it.module }.toSet() + projectData.rootModule.module
    projectData.sourceSetModules
      .filter { it.sourceSetName == "main" && filter(it) }
      .filter { main -> graph.getOut(main.module).asSequence().all { it in own } }
      .map { it.toArtifact(gradlePath) }
  }
}

fun errorNotAndroid(): Response =
  Response.error("The project is not an Android project", Response.ToolExecutionStatus.GRADLE_ERR_NOT_ANDROID)

fun errorVariantNotFound(subprojectPath: String, variantName: String): Response =
  Response.error("Failed to find variant '$variantName' for gradle project $subprojectPath", Response.ToolExecutionStatus.GRADLE_ERR_VARIANT_NOT_FOUND)

fun errorArtifactTypeNotFoundInProject(artifactType: String, subprojectPath: String): Response =
  Response.error("Failed to find artifact type '$artifactType' for gradle project $subprojectPath", Response.ToolExecutionStatus.GRADLE_ERR_WRONG_ARTIFACT)
