package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeArtifactName
import com.android.tools.idea.gradle.project.model.GradleAndroidModel
import com.intellij.openapi.module.Module

/** A module imported from Gradle: its external-system kind (null for a project's holder module), Gradle path and folders. */
data class ModuleData(
  val module: Module,
  val externalModuleType: String?,
  val gradlePath: String,
  val rootProjectPath: String?,
  val linkedProjectPath: String?,
)

/** A source set module of a Gradle project, e.g. "main" or "unitTest". */
data class SourceSetModuleData(val module: Module, val sourceSetName: String)

/** A Gradle project: its holder module and its source set modules. */
data class ProjectData(val rootModule: ModuleData, val sourceSetModules: List<SourceSetModuleData>)

/** The tasks that assemble and test one source set; null when the source set has none. */
data class TasksData(val assembleTask: String?, val testTask: String?)

/**
 * The tasks of this source set: for an Android module, those of the selected variant's artifact for the source set
 * ("main", "unitTest", "androidTest", "testFixtures"); for a JVM module, Gradle's Java conventions.
 */
fun SourceSetModuleData.findTasksData(): TasksData {
  val model = GradleAndroidModel.get(module)
    ?: return if (sourceSetName == "main") TasksData("assemble", null) else TasksData("${sourceSetName}Classes", sourceSetName)
  val variant = model.selectedVariantCore
  val name = variant.name.replaceFirstChar { it.uppercase() }
  return when (sourceSetName) {
    "main" -> TasksData(variant.mainArtifact.assembleTaskName, null)
    "unitTest" -> variant.hostTestArtifacts.firstOrNull { it.name == IdeArtifactName.UNIT_TEST }
      ?.let { TasksData(it.assembleTaskName, "test${name}UnitTest") }
    "androidTest" -> variant.deviceTestArtifacts.firstOrNull { it.name == IdeArtifactName.ANDROID_TEST }
      ?.let { TasksData(it.assembleTaskName, "connected${name}AndroidTest") }
    "testFixtures" -> variant.testFixturesArtifact?.let { TasksData(it.assembleTaskName, null) }
    else -> null
  } ?: TasksData(null, null)
}
