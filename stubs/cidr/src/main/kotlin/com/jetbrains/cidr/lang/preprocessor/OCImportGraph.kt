// Stand-in for CIDR's com.jetbrains.cidr.lang.preprocessor.OCImportGraph: which C/C++ files include which. This host
// reads the `#include` lines of the C/C++ files under the project's folder; an included name is the project file (or
// the asked-for header) whose path ends with it.
package com.jetbrains.cidr.lang.preprocessor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.nio.file.Files
import java.nio.file.Path

class OCImportGraph private constructor(private val project: Project) {
  /** The project's C/C++ files that include [header], directly or through other headers. */
  fun getAllHeaderRoots(header: VirtualFile): Collection<VirtualFile> {
    val files = projectFiles()
    return files.filter { it != header && header in includeClosure(it, files + header) }
  }

  /** The files [file] includes, directly or through other headers. */
  internal fun getAllIncludedFiles(file: VirtualFile): Collection<VirtualFile> = includeClosure(file, projectFiles())

  private fun includeClosure(file: VirtualFile, candidates: List<VirtualFile>): Set<VirtualFile> {
    val seen = LinkedHashSet<VirtualFile>()
    val queue = ArrayDeque(listOf(file))
    while (queue.isNotEmpty()) {
      val current = queue.removeFirst()
      for (name in includedNames(current)) {
        val target = current.parent?.findFileByRelativePath(name)?.takeIf { !it.isDirectory }
          ?: candidates.firstOrNull { it.path == name || it.path.endsWith("/$name") }
          ?: continue
        if (seen.add(target)) queue += target
      }
    }
    return seen
  }

  private fun includedNames(file: VirtualFile): List<String> =
    INCLUDE.findAll(runCatching { file.contentsToByteArray().decodeToString() }.getOrDefault("")).map { it.groupValues[1] }.toList()

  /** The C/C++ files under the project's folder (hidden folders and build output left out). */
  internal fun projectFiles(): List<VirtualFile> {
    val base = project.basePath?.let { Path.of(it) } ?: return emptyList()
    if (!Files.isDirectory(base)) return emptyList()
    return Files.walk(base).use { paths ->
      paths.filter { path ->
        Files.isRegularFile(path) && path.fileName.toString().substringAfterLast('.', "").lowercase() in EXTENSIONS &&
          base.relativize(path).none { it.toString().startsWith(".") || it.toString().startsWith("target") }
      }.toList()
    }.mapNotNull { VirtualFileManager.getInstance().findFileByNioPath(it) }
  }

  companion object {
    private val INCLUDE = Regex("^\\s*#\\s*include\\s*[<\"]([^>\"]+)[>\"]", RegexOption.MULTILINE)
    private val EXTENSIONS = setOf("c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx", "m", "mm")

    @JvmStatic
    fun getInstance(project: Project) = OCImportGraph(project)
  }
}
