// Stand-in for the IntelliJ Platform's com.intellij.workspaceModel.core.fileIndex.WorkspaceFileIndex: whether a file is
// in the project's content: under a module's content root and not excluded there, or in a file set that a registered
// `workspaceModel.fileIndexContributor` adds for an entity of the workspace model (not under its excluded roots, nor
// left out by its exclusion conditions).
package com.intellij.workspaceModel.core.fileIndex

import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.backend.workspace.WorkspaceModel
import com.intellij.platform.workspace.jps.entities.ModuleEntity
import com.intellij.platform.workspace.storage.WorkspaceEntity
import com.intellij.platform.workspace.storage.url.VirtualFileUrl
import java.nio.file.Path

@Service(Service.Level.PROJECT)
class WorkspaceFileIndex(private val project: Project) {
  fun isInContent(file: VirtualFile): Boolean {
    val path = file.toNioPath()
    val snapshot = WorkspaceModel.getInstance(project).currentSnapshot
    if (snapshot.entities(ModuleEntity::class.java)
        .flatMap { it.contentRoots.asSequence() }
        .any { root -> path.startsWith(root.path) && root.excludedUrls.none { path.startsWith(it.url.toPath()) } }) return true
    val sets = FileSets()
    @Suppress("UNCHECKED_CAST")
    for (contributor in CONTRIBUTORS.extensionList as List<WorkspaceFileIndexContributor<WorkspaceEntity>>) {
      snapshot.entities(contributor.entityClass).forEach { contributor.registerFileSets(it, sets, snapshot) }
    }
    return sets.contains(file, path.toAbsolutePath().normalize())
  }

  /** Whether the IDE indexes [file]: this host indexes the project's content. */
  fun isIndexable(file: VirtualFile): Boolean = isInContent(file)

  /** The file sets the contributors register. */
  private class FileSets : WorkspaceFileSetRegistrar {
    val recursive = ArrayList<Path>()
    val single = HashSet<Path>()
    val excluded = ArrayList<Path>()
    val conditions = ArrayList<Pair<Path, WorkspaceFileSetExclusionCondition>>()

    private fun VirtualFileUrl.path(): Path = toPath().toAbsolutePath().normalize()

    override fun registerFileSet(root: VirtualFileUrl, kind: WorkspaceFileKind, entity: WorkspaceEntity, customData: WorkspaceFileSetData?) {
      if (kind != WorkspaceFileKind.EXTERNAL && kind != WorkspaceFileKind.EXTERNAL_SOURCE) recursive.add(root.path())
    }

    override fun registerNonRecursiveFileSet(file: VirtualFileUrl, kind: WorkspaceFileKind, entity: WorkspaceEntity, customData: WorkspaceFileSetData?) {
      if (kind != WorkspaceFileKind.EXTERNAL && kind != WorkspaceFileKind.EXTERNAL_SOURCE) single.add(file.path())
    }

    override fun registerExcludedRoot(excludedRoot: VirtualFileUrl, entity: WorkspaceEntity) {
      excluded.add(excludedRoot.path())
    }

    override fun registerExclusionCondition(root: VirtualFileUrl, condition: WorkspaceFileSetExclusionCondition, entity: WorkspaceEntity) {
      conditions.add(root.path() to condition)
    }

    fun contains(file: VirtualFile, path: Path): Boolean {
      if (path in single) return true
      if (recursive.none { path.startsWith(it) } || excluded.any { path.startsWith(it) }) return false
      // A file is left out when a condition excludes it or one of its folders below the condition's root.
      return conditions.none { (root, condition) ->
        path.startsWith(root) && generateSequence(file) { it.parent }.takeWhile { it.toNioPath().startsWith(root) && it.toNioPath() != root }
          .any { condition.shouldExclude(it) }
      }
    }
  }

  companion object {
    private val CONTRIBUTORS = ExtensionPointName<WorkspaceFileIndexContributor<*>>("com.intellij.workspaceModel.fileIndexContributor")

    @JvmStatic fun getInstance(project: Project): WorkspaceFileIndex = project.getService(WorkspaceFileIndex::class.java)
  }
}
