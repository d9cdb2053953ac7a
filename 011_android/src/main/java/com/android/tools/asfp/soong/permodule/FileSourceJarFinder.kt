package com.android.tools.asfp.soong.permodule

import java.nio.file.Files
import java.nio.file.Path

/**
 * [SourceJarFinder] that looks on disk, beside a prebuilt jar (a build-top-relative path), for the sources archives
 * that [SourceJarFinder.candidateNames] names; the ones that exist are returned build-top-relative, in that order.
 */
class FileSourceJarFinder(private val buildTop: Path) : SourceJarFinder {
  override fun sourceJarsOf(file: Path): List<Path> {
    val dir = file.parent ?: Path.of("")
    return SourceJarFinder.candidateNames(file.fileName.toString())
      .map { dir.resolve(it) }
      .filter { Files.isRegularFile(buildTop.resolve(it)) }
  }
}
