package com.android.studio.ml.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Path

/** The file's path relative to the project's folder, or its full path when it lies outside. */
fun VirtualFile.projectRelativePath(project: Project): String {
  val base = project.basePath?.let { Path.of(it) } ?: return path
  val file = Path.of(path)
  return if (file.startsWith(base)) base.relativize(file).toString() else path
}

/** [file]'s path relative to [project]'s folder (the form the preview agents call). */
@JvmName("projectRelativePathOf")
fun projectRelativePath(file: VirtualFile, project: Project): String = file.projectRelativePath(project)
