// Stand-in for the IntelliJ Platform's com.intellij.openapi.roots.ProjectFileIndex: whether a file is the project's
// content (here: lies under the project's folder).
package com.intellij.openapi.roots

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class ProjectFileIndex private constructor(private val project: Project) {
  /** Whether [file] lies in the project's content (an excluded or library file does not). */
  fun isInProject(file: VirtualFile): Boolean = isInContent(file)

  /** Under the project's folder, or under a content root of its modules. */
  fun isInContent(file: VirtualFile): Boolean = FileIndexFacade.getInstance(project).isInContent(file) || getContentRootForFile(file) != null

  /** The innermost content root of the project's modules that holds [file]. */
  fun getContentRootForFile(file: VirtualFile): VirtualFile? = innermost(file, contentRoots().map { it.path })

  /** The same; [honorExclusion] changes nothing here (this host excludes no folder from a content root). */
  fun getContentRootForFile(file: VirtualFile?, honorExclusion: Boolean): VirtualFile? = file?.let { getContentRootForFile(it) }

  /** The innermost source root of the project's modules that holds [file]. */
  fun getSourceRootForFile(file: VirtualFile): VirtualFile? =
    innermost(file, contentRoots().flatMap { root -> root.sourceRoots.map { it.url.toPath() } })

  /** Whether [file] lies in a test source root of the project's modules. */
  fun isInTestSourceContent(file: VirtualFile): Boolean =
    innermost(file, contentRoots().flatMap { root -> root.sourceRoots.filter { "test" in it.rootTypeId.name }.map { it.url.toPath() } }) != null

  /** The project's libraries that hold [file] under one of their roots. */
  fun findContainingLibraries(file: VirtualFile): Collection<com.intellij.platform.workspace.jps.entities.LibraryEntity> {
    val path = runCatching { file.toNioPath().toAbsolutePath().normalize() }.getOrNull() ?: return emptyList()
    return com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(project).currentSnapshot
      .entities(com.intellij.platform.workspace.jps.entities.LibraryEntity::class.java)
      .filter { library -> library.roots.any { path.startsWith(it.toAbsolutePath().normalize()) } }.toList()
  }

  private fun contentRoots() = com.intellij.platform.backend.workspace.WorkspaceModel.getInstance(project).currentSnapshot
    .entities(com.intellij.platform.workspace.jps.entities.ModuleEntity::class.java).flatMap { it.contentRoots.asSequence() }.toList()

  private fun innermost(file: VirtualFile, roots: List<java.nio.file.Path>): VirtualFile? {
    val path = runCatching { file.toNioPath().toAbsolutePath().normalize() }.getOrNull() ?: return null
    val root = roots.map { it.toAbsolutePath().normalize() }.filter { path.startsWith(it) }.maxByOrNull { it.nameCount } ?: return null
    return com.intellij.openapi.vfs.LocalFileSystem.getInstance().findFileByNioFile(root)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): ProjectFileIndex = ProjectFileIndex(project)
  }
}
