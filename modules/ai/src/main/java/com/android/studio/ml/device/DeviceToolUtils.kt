package com.android.studio.ml.device

import com.google.aiplugin.agents.tools.ToolContext
import com.intellij.execution.RunManager
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.fold

/** The last [count] elements of the flow, in order. */
suspend fun <T> Flow<T>.takeLast(count: Int): List<T> =
  fold(ArrayDeque<T>()) { last, item -> last.apply { addLast(item); if (size > count) removeFirst() } }.toList()

private val APPLICATION_ID = Regex("""applicationId\s*=?\s*["']([\w.]+)["']""")

/**
 * The application id of the app the selected run configuration runs: the `applicationId` of the build file of the
 * module the configuration is named after (or of the project's only application module); null when none is found.
 */
fun ToolContext.currentPackageName(): String? {
  val base = project.basePath?.let { Path.of(it) } ?: return null
  val ids = Files.walk(base, 3).use { paths ->
    paths.filter { it.fileName.toString() in setOf("build.gradle", "build.gradle.kts") && it.isRegularFile() }.toList()
  }.mapNotNull { file -> APPLICATION_ID.find(file.readText())?.let { base.relativize(file.parent).toString() to it.groupValues[1] } }.toMap()
  val selected = RunManager.getInstance(project).selectedConfiguration?.name
  return ids[selected] ?: ids.values.singleOrNull()
}
