package com.android.studio.ml.gradle.buildsystem

import com.android.tools.idea.gradle.model.IdeSourceProvider
import com.intellij.openapi.util.io.FileUtil
import java.io.File
import java.nio.file.Path
import kotlin.io.path.absolutePathString

/** The following [List] of [IdeSourceProvider] represent the different source sets. */
internal fun List<IdeSourceProvider>?.checkForFile(file: File): String? {
  if (this == null) {
    return null
  }
  // Source sets are tried in list order, and the first one containing the file decides the type.
  return this.firstNotNullOfOrNull { it.containsFile(file) }
}

/** Check if the source provider contains the file. Return the type of source provider. */
private fun IdeSourceProvider.containsFile(file: File): String? =
  when {
    // The manifest file itself
    FileUtil.filesEqual(this.manifestFile, file) -> "manifest"
    // Branches are tried in order, so a file under both Java and Kotlin folders reports "java";
    // AIDL folders also report "java".
    this.javaDirectories.containsFile(file) -> "java"
    this.kotlinDirectories.containsFile(file) -> "kotlin"
    this.resourcesDirectories.containsFile(file) -> "java resources"
    this.resDirectories.containsFile(file) -> "android resources"
    this.assetsDirectories.containsFile(file) -> "assets"
    this.aidlDirectories.containsFile(file) -> "java"
    else ->
      this.customSourceDirectories
        .firstNotNullOfOrNull { sourceDirectory -> if (sourceDirectory.directory.containsFile(file)) sourceDirectory.sourceTypeName else null }
  }

/**
 * Containment is a prefix test on absolute path strings that ends at a path separator, with no canonicalization.
 */
private fun File.containsFile(file: File) =
  file.absolutePath.let { it == absolutePath || it.startsWith(absolutePath.trimEnd(File.separatorChar) + File.separatorChar) }

internal fun Path.containsFile(dir: File) = FileUtil.isAncestor(absolutePathString(), dir.absolutePath, false)

private fun Collection<File>.containsFile(file: File) = any { it.containsFile(file) }
