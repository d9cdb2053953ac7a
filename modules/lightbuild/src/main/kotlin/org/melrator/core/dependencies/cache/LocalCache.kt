package org.melrator.core.dependencies.cache

import java.io.File
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import org.melrator.core.dependencies.model.MavenCoordinate

/**
 * The download cache, laid out as a Maven repository under [root]:
 * `{group/with/slashes}/{artifact}/{version}/{artifact}-{version}[-{classifier}].{ext}`. Beside the
 * files, `.repository` records which repository they came from and `{file}.missing` that a
 * repository did not have one (Gradle module metadata is optional).
 */
class LocalCache(val root: File) {
  private val locks = ConcurrentHashMap<String, Any>()

  fun getArtifactDir(coord: MavenCoordinate, version: String): File =
    File(root, "${coord.groupId.replace('.', '/')}/${coord.artifactId}/$version")

  fun getCachedPath(coord: MavenCoordinate, version: String, ext: String): File {
    // Metadata files are per module: the classifier names only the binary.
    val classifier = if (ext == "pom" || ext == "module") "" else coord.classifier?.let { "-$it" } ?: ""
    return File(getArtifactDir(coord, version), "${coord.artifactId}-$version$classifier.$ext")
  }

  fun isCached(coord: MavenCoordinate, version: String, ext: String): Boolean = getCachedPath(coord, version, ext).isFile

  fun isNotFound(coord: MavenCoordinate, version: String, ext: String): Boolean = missingMarker(coord, version, ext).isFile

  fun markNotFound(coord: MavenCoordinate, version: String, ext: String) {
    missingMarker(coord, version, ext).apply { parentFile.mkdirs() }.writeText("")
  }

  fun getCachedRepo(coord: MavenCoordinate, version: String): String? =
    File(getArtifactDir(coord, version), ".repository").takeIf { it.isFile }?.readText()?.trim()

  /** Writes [stream] to the cache through a temporary file, so readers never see a partial file. */
  fun store(coord: MavenCoordinate, version: String, ext: String, stream: InputStream, repoUrl: String): File? =
    withFileLock(coord, version, ext) { target ->
      target.parentFile.mkdirs()
      val tmp = File.createTempFile(target.name, ".part", target.parentFile)
      try {
        stream.use { input -> tmp.outputStream().use { input.copyTo(it) } }
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
      } finally {
        tmp.delete()
      }
      File(target.parentFile, ".repository").writeText(repoUrl)
      missingMarker(coord, version, ext).delete()
      target
    }

  fun safeReadBytes(coord: MavenCoordinate, version: String, ext: String): ByteArray? =
    withFileLock(coord, version, ext) { file -> if (file.isFile) file.readBytes() else null }

  /** Runs [block] on the cached file while no other caller of this cache works on it. */
  fun <T> withFileLock(coord: MavenCoordinate, version: String, ext: String, block: (File) -> T): T {
    val file = getCachedPath(coord, version, ext)
    return synchronized(locks.computeIfAbsent(file.path) { Any() }) { block(file) }
  }

  private fun missingMarker(coord: MavenCoordinate, version: String, ext: String) =
    File(getCachedPath(coord, version, ext).path + ".missing")
}
