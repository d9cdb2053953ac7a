package com.android.tools.asfp.soong.permodule

import java.nio.file.Path

/** Reads the package that Java and Kotlin source files declare. */
interface PackageReader {
  /** The package [file] declares, "" for the default package, or null when it cannot be read. */
  fun packageOf(file: Path): String?

  /** [packageOf] for each of [files]. */
  fun packagesOf(files: Collection<Path>): Map<Path, String?>
}
