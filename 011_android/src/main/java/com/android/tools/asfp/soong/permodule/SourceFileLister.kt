package com.android.tools.asfp.soong.permodule

import java.nio.file.Path

/**
 * Lists the source files of a module directory.
 */
interface SourceFileLister {
  /**
   * Every source file under [dir], leaving out the paths in [skip].
   */
  fun sourcesUnder(
    dir: Path,
    skip: Set<Path>,
  ): List<Path>
}
