package com.android.tools.profiler.utils

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

object FileUtils {
  /** A new temporary file holding [text]; null when it cannot be written. */
  fun createTempFileAndWrite(text: String): File? =
    try {
      File.createTempFile("profiler", ".tmp").apply { writeText(text) }
    } catch (e: IOException) {
      null
    }

  /** Copies the folder [source] with everything in it to [target], replacing files there. */
  fun copyDir(source: Path, target: Path) {
    Files.walk(source).use { paths ->
      paths.forEach { path ->
        val copy = target.resolve(source.relativize(path).toString())
        if (Files.isDirectory(path)) Files.createDirectories(copy) else Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING)
      }
    }
  }
}
