package com.android.tools.asfp.soong.permodule

import java.nio.file.Path

/**
 * Resolves a prebuilt jar's sources archives.
 */
interface SourceJarFinder {
  fun sourceJarsOf(file: Path): List<Path>

  companion object {
    /** Sibling filenames a sources archive for [fileName] would carry. */
    fun candidateNames(fileName: String): List<String> {
      // Only the last extension is dropped: `a.b.jar` gives base `a.b`.
      val base = fileName.substringBeforeLast('.')
      val eclipse = ECLIPSE_BUNDLE.matchEntire(fileName)
      return buildList {
        add("$base-sources.jar")
        add("$base-src.jar")
        // `a_b_1.0.jar` also yields `a_b.source_1.0.jar`, splitting at the last `_`.
        if (eclipse != null) add("${eclipse.groupValues[1]}.source_${eclipse.groupValues[2]}.jar")
      }
    }

    /** Eclipse-bundle naming: x_0.X.X.jar → x.source_0.X.X.jar. */
    private val ECLIPSE_BUNDLE = Regex("""(.+)_(\d[^_]*)\.jar""")
  }
}
