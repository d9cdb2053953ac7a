/*
 * Moves a file over another on the IO dispatcher, trying an atomic move first and falling back to
 * a plain replacing move when the file system refuses one.
 */
package com.android.tools.lightbuild.internal.api.util

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LumeFileUtils {
  /** Moves [from] over [to], atomically where the file system allows it. */
  suspend fun safeMove(from: File, to: File) = withContext(Dispatchers.IO) {
    try {
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: AtomicMoveNotSupportedException) {
      // The target is still replaced, but without the atomic guarantee.
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
  }
}
