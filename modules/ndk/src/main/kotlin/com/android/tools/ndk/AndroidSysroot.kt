package com.android.tools.ndk

import java.nio.file.Files
import java.nio.file.Path

/** Tells an NDK sysroot (it holds usr/include/android/api-level.h) from other include folders. */
object AndroidSysroot {
  @JvmStatic
  fun isValidAndroidSysroot(sysroot: Path): Boolean = isValidAndroidSysrootUsrInclude(sysroot.resolve("usr/include"))

  @JvmStatic
  fun isValidAndroidSysrootUsrInclude(path: Path?): Boolean = path != null && Files.isRegularFile(path.resolve("android/api-level.h"))

  /** A `usr/include` folder that is no Android sysroot's, e.g. the host's. */
  @JvmStatic
  fun isPotentialNonAndroidSysrootUsrInclude(path: Path): Boolean =
    path.normalize().endsWith(Path.of("usr", "include")) && !isValidAndroidSysrootUsrInclude(path)
}
