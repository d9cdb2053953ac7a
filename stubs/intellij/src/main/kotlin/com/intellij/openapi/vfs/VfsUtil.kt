// Stand-in for the IntelliJ Platform's com.intellij.openapi.vfs.VfsUtil.
package com.intellij.openapi.vfs

import java.io.File

object VfsUtil {
  /** The java.io file of [file] (VfsUtilCore's, which the platform's VfsUtil extends). */
  @JvmStatic fun virtualToIoFile(file: VirtualFile): java.io.File = VfsUtilCore.virtualToIoFile(file)

  /** The folder at [path], created with its parents when missing. */
  @JvmStatic
  fun createDirectoryIfMissing(fileSystem: VirtualFileSystem, path: String): VirtualFile? =
    LocalFileSystem.getInstance().findFileByNioFile(java.nio.file.Files.createDirectories(java.nio.file.Path.of(path)))

  /** The folder at [path] on the local file system, created with its parents when missing. */
  @JvmStatic
  fun createDirectoryIfMissing(path: String): VirtualFile? = createDirectoryIfMissing(LocalFileSystem.getInstance(), path)

  /** The folder [relativePath] under [parent], created with its parents when missing. */
  @JvmStatic
  fun createDirectoryIfMissing(parent: VirtualFile, relativePath: String): VirtualFile = parent.findOrCreateDirectory(relativePath)

  /** This host reads the disk each time: nothing is cached to mark dirty, only [files]' documents are refreshed
   *  ([VirtualFile.refresh]). */
  @JvmStatic
  fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: VirtualFile?) =
    files.forEach { it?.refresh(async, recursive) }

  /** As above, for files named by [java.io.File]. */
  @JvmStatic
  fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: File) =
    LocalFileSystem.getInstance().refreshNioFiles(files.map { it.toPath() }, async, recursive, null)

  /** As above, for files named by [java.nio.file.Path]. */
  @JvmStatic
  fun markDirtyAndRefresh(async: Boolean, recursive: Boolean, reloadChildren: Boolean, vararg files: java.nio.file.Path) =
    LocalFileSystem.getInstance().refreshNioFiles(files.toList(), async, recursive, null)

  /** The local file behind [file] (this host's roots are local files, not jar entries: [file] itself). */
  @JvmStatic
  fun getLocalFile(file: VirtualFile): VirtualFile = file

  @JvmStatic
  fun findFileByIoFile(file: File, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file.toPath())

  /** Whether [ancestor] is [file] (unless [strict]) or a folder above it. */
  @JvmStatic
  fun isAncestor(ancestor: File, file: File, strict: Boolean): Boolean {
    val a = ancestor.absoluteFile.toPath().normalize()
    val f = file.absoluteFile.toPath().normalize()
    return f.startsWith(a) && !(strict && a == f)
  }

  @JvmStatic
  fun findFile(file: java.nio.file.Path, refreshIfNeeded: Boolean): VirtualFile? = LocalFileSystem.getInstance().findFileByNioFile(file)

  @JvmStatic
  fun fileToUrl(file: File): String = "file://" + file.absoluteFile.toPath().normalize().toString().replace(File.separatorChar, '/')

  /** [dir]'s children that [filter] accepts. */
  @JvmStatic
  fun getChildren(dir: VirtualFile, filter: (VirtualFile) -> Boolean): List<VirtualFile> = dir.children.filter(filter)

  /** The file [relativePath] (one name a segment) below [baseDir], or null if one is missing. */
  @JvmStatic
  fun findRelativeFile(baseDir: VirtualFile?, vararg relativePath: String): VirtualFile? =
    relativePath.fold(baseDir) { dir, name -> dir?.children?.firstOrNull { it.name == name } }

  /** Whether [ancestor] is [file] (unless [strict]) or a folder above it. */
  @JvmStatic
  fun isAncestor(ancestor: VirtualFile, file: VirtualFile, strict: Boolean): Boolean =
    isAncestor(ancestor.toNioPath().toFile(), file.toNioPath().toFile(), strict)

  /** [root] and every file and folder below it. */
  @JvmStatic
  fun collectChildrenRecursively(root: VirtualFile): List<VirtualFile> =
    listOf(root) + root.children.flatMap { collectChildrenRecursively(it) }

  /** Writes [text] to [file] (UTF-8); as a write through the file system, the file's unedited document takes it. */
  @JvmStatic
  fun saveText(file: VirtualFile, text: String) {
    java.nio.file.Files.writeString(file.toNioPath(), text)
    file.refresh(false, false)
  }

  /** [file]'s text (UTF-8). */
  @JvmStatic
  fun loadText(file: VirtualFile): String = java.nio.file.Files.readString(file.toNioPath())
}
