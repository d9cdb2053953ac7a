package org.melrator.core.dependencies.handler

import java.io.File
import java.util.zip.ZipFile
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.MavenCoordinate

/** What goes on the compile class path for a downloaded artifact. */
fun interface ArtifactHandler {
  fun getCompileClasspath(binaryFile: File, coordinate: MavenCoordinate, version: String, cache: LocalCache): List<File>
}

object ArtifactHandlerRegistry {
  /** A jar is itself the class path. */
  private val jar = ArtifactHandler { file, _, _, _ -> listOf(file) }

  /** A POM has nothing to put on the class path. */
  private val pom = ArtifactHandler { _, _, _, _ -> emptyList() }

  /** An aar's classes.jar and libs/ jars, extracted once to `extracted/` beside it in the cache. */
  private val aar = ArtifactHandler { file, coordinate, version, cache ->
    val dir = File(cache.getArtifactDir(coordinate, version), "extracted/${file.nameWithoutExtension}")
    if (!dir.isDirectory) {
      // Written to a `.part` folder that is renamed once complete, so a failed extraction is not taken for one.
      val part = File(dir.path + ".part").apply { deleteRecursively() }
      ZipFile(file).use { zip ->
        zip.entries().asSequence().filter { !it.isDirectory && (it.name == "classes.jar" || (it.name.startsWith("libs/") && it.name.endsWith(".jar"))) }.forEach { e ->
          val target = File(part, e.name).canonicalFile
          if (target.startsWith(part.canonicalFile)) target.apply { parentFile.mkdirs() }.outputStream().use { out -> zip.getInputStream(e).use { it.copyTo(out) } }
        }
      }
      part.mkdirs()
      part.renameTo(dir)
    }
    listOf(File(dir, "classes.jar")) + (File(dir, "libs").listFiles()?.sortedBy { it.name } ?: emptyList())
  }

  fun getHandler(type: ArtifactType): ArtifactHandler =
    when (type) {
      ArtifactType.JAR -> jar
      ArtifactType.AAR -> aar
      ArtifactType.POM -> pom
    }
}
