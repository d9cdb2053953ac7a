package com.google.aiplugin.rag.processing

import com.google.aiplugin.rag.internal.isContextSharingDenied
import com.intellij.openapi.application.readAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.roots.ProjectRootManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * Filters out files that are not available in the project,
 * such as deleted, excluded from the project, located in a different project, etc.
 */
suspend fun checkValid(project: Project, virtualFiles: List<VirtualFile>): List<VirtualFile> = readAction {
  // The index is read inside readAction, as the platform requires for project model access.
  val fileIndex = ProjectRootManager.getInstance(project).fileIndex
  // The && tests validity first, so isInProject is never asked about a deleted file. Input order
  // is kept, and an empty list gives an empty list.
  virtualFiles.filter { it.isValid && fileIndex.isInProject(it) }
}

/** Filters out files that should not be shared as context. */
fun checkSharable(project: Project, virtualFiles: List<VirtualFile>): List<VirtualFile> =
  virtualFiles.filterNot { it.isContextSharingDenied(project) }

/**
 * Prevents values-<lang-code> directories from appearing within the file path of the returned
 * relevant results to avoid causing unnecessary duplicates of values/ files.
 */
fun canonicalizeResources(virtualFiles: List<VirtualFile>): List<VirtualFile> =
  virtualFiles
    .groupBy{ it.path.replace(Regex("/values-[^/]+/"), "/values/")}
    .values.mapNotNull { files ->
        files.minByOrNull { it.path.length } // shortest path should be the canonical one
    }
