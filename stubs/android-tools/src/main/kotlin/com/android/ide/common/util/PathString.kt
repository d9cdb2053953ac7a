// Stand-in for Android's com.android.ide.common.util.PathString: a file system path kept as a string.
package com.android.ide.common.util

import java.nio.file.Path

data class PathString(val nativePath: String) {
  constructor(path: Path) : this(path.toString())

  fun toPath(): Path = Path.of(nativePath)

  override fun toString() = nativePath
}
