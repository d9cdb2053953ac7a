package com.android.studio.ml.gradle.buildsystem

import com.intellij.openapi.project.Project
import java.nio.file.Files
import java.nio.file.Path

/** Finds the Gradle build an agent's Gradle tasks run in. */
object GradlePathFinder {
  /** The project's Gradle root: its folder, which must hold a settings.gradle(.kts); else [IllegalStateException]. */
  fun suggestGradlePathForAgent(project: Project): Path {
    val base = project.basePath?.let { Path.of(it) } ?: error("The project has no folder")
    check(listOf("settings.gradle.kts", "settings.gradle").any { Files.isRegularFile(base.resolve(it)) }) {
      "No Gradle build found in ${project.name}: its folder has no settings.gradle(.kts)"
    }
    return base
  }
}
