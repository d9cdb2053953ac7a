package com.google.aiplugin.rag.internal

import com.android.tools.idea.studiobot.AiExcludeService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

private val idsByPath = ConcurrentHashMap<String, Int>()
private val pathsById = ConcurrentHashMap<Int, String>()
private val nextId = AtomicInteger(1)

/** The number that keys this file in the indexes: one per path for the application's lifetime. */
val VirtualFile.id: Int?
  get() = idsByPath.computeIfAbsent(path) { p -> nextId.getAndIncrement().also { pathsById[it] = p } }

/** The file that [id] was given to, if it still exists. */
fun findVirtualFileById(id: Int): VirtualFile? = pathsById[id]?.let { LocalFileSystem.getInstance().findFileByPath(it) }

/** The files of [fileIds] that still exist and lie inside [project], in the given order. */
fun validFilesInProject(fileIds: List<Int>, project: Project): List<VirtualFile> {
  val base = project.basePath?.trimEnd('/') ?: return emptyList()
  return fileIds.distinct().mapNotNull(::findVirtualFileById).filter { !it.isDirectory && it.path.startsWith("$base/") }
}

/** Whether this file may not be shared with the model. */
@JvmName("isContextSharingDeniedFor")
fun VirtualFile.isContextSharingDenied(project: Project): Boolean = isContextSharingDenied(this, project)

/** Whether [file] may not be shared with the model (its AI-exclusion rules, when the project has them). */
fun isContextSharingDenied(file: VirtualFile, project: Project): Boolean =
  project.getService(AiExcludeService::class.java)?.isFileExcluded(file) ?: false

/** Whether an open project may not share this file with the model. */
fun VirtualFile.isContextSharingDenied(): Boolean =
  ProjectManager.getInstance().openProjects.any { isContextSharingDenied(this, it) }
