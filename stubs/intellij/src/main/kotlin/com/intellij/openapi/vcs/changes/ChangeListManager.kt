// Stand-in for the IntelliJ Platform's com.intellij.openapi.vcs.changes.ChangeListManager: the project's local changes,
// read from `git status` in the project's folder (before: the file at HEAD, after: the file on disk).
package com.intellij.openapi.vcs.changes

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import git4idea.GitContentRevision
import git4idea.commands.Git
import java.nio.file.Path

class ChangeListManager(private val project: Project) {
  private val root: Path
    get() = Path.of(project.basePath!!)

  /** The changed files Git tracks (or has staged as added); none outside a Git repository. */
  val allChanges: List<Change>
    get() = status().filter { it.first != "??" }.map { (code, path, oldPath) ->
      val before = if ('A' in code) null else GitContentRevision(filePath(oldPath ?: path), root, "HEAD")
      val after = if ('D' in code) null else CurrentContentRevision(filePath(path))
      Change(before, after)
    }

  /** The files Git does not track. */
  val unversionedFilesPaths: List<FilePath>
    get() = status().filter { it.first == "??" }.map { filePath(it.second) }

  private fun filePath(relative: String) = FilePath(root.resolve(relative).toFile())

  /** `git status` entries: the two-letter code, the path and, for a rename, the old path. */
  private fun status(): List<Triple<String, String, String?>> {
    if (!Git.isRepository(root)) return emptyList()
    val fields = Git.run(root, "status", "--porcelain=v1", "-z", "--untracked-files=all").toString(Charsets.UTF_8).split('\u0000')
    val entries = mutableListOf<Triple<String, String, String?>>()
    var i = 0
    while (i < fields.size && fields[i].length > 3) {
      val code = fields[i].substring(0, 2)
      val renamed = 'R' in code || 'C' in code
      entries += Triple(code, fields[i].substring(3), if (renamed) fields[i + 1] else null)
      i += if (renamed) 2 else 1
    }
    return entries
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project) = ChangeListManager(project)
  }
}
