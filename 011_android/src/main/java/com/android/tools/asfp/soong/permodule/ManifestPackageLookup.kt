package com.android.tools.asfp.soong.permodule

import java.nio.file.Path

/** Reads a file's manifest package on demand. */
internal class ManifestPackageLookup(private val mapper: PerModuleProjectMapper) :
  (Path) -> String? {
  /**
   * Each call goes back to the mapper; nothing is cached here.
   */
  override fun invoke(file: Path): String? = mapper.manifestPackage(file)
}
