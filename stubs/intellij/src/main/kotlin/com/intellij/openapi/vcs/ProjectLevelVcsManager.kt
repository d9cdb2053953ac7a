// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.ProjectLevelVcsManager: the project's version control
// roots. Git is the one system it knows (the host runs the git program): the roots are the directory mappings, or,
// with none set, the project's folder and the folders under it that hold a `.git`.
package com.intellij.openapi.vcs

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.isDirectory

@Service(Service.Level.PROJECT)
class ProjectLevelVcsManager(val project: Project) {
  @Volatile var directoryMappings: List<VcsDirectoryMapping> = emptyList()

  val allSupportedVcss: Array<AbstractVcs>
    get() = arrayOf(GIT)

  val allVcsRoots: Array<VcsRoot>
    get() {
      val mapped = directoryMappings.map { it.directory to it.vcs }
      val roots = mapped.ifEmpty { gitFolders().map { it.toString() to GIT.name } }
      return roots.mapNotNull { (dir, vcs) ->
        LocalFileSystem.getInstance().findFileByPath(dir)?.let { VcsRoot(allSupportedVcss.find { it.name == vcs }, it) }
      }.toTypedArray()
    }

  /** The innermost root holding [file], or null. */
  fun getVcsRootObjectFor(file: VirtualFile?): VcsRoot? {
    val path = file?.toNioPath() ?: return null
    return allVcsRoots.filter { path.startsWith(it.path.toNioPath()) }.maxByOrNull { it.path.toNioPath().nameCount }
  }

  private fun gitFolders(): List<Path> {
    val base = project.basePath?.let { Path.of(it) }?.takeIf { it.isDirectory() } ?: return emptyList()
    val found = mutableListOf<Path>()
    Files.walkFileTree(base, object : SimpleFileVisitor<Path>() {
      override fun preVisitDirectory(dir: Path, attrs: BasicFileAttributes): FileVisitResult {
        if (dir.fileName?.toString() == ".git") return FileVisitResult.SKIP_SUBTREE
        if (Files.exists(dir.resolve(".git"))) found.add(dir)
        return FileVisitResult.CONTINUE
      }

      override fun visitFileFailed(file: Path, exc: IOException) = FileVisitResult.CONTINUE
    })
    return found
  }

  companion object {
    private val GIT = AbstractVcs("Git")

    @JvmStatic fun getInstance(project: Project): ProjectLevelVcsManager = project.getService(ProjectLevelVcsManager::class.java)
  }
}
