/*
 * Resolves and downloads a module's external dependencies and describes each resolved library as a
 * DependencyDef for the lockfile. resolveForLockfile parses the coordinates and runs the
 * suspending resolve while blocking the calling thread. For each library it picks one binary file,
 * hashes it, and records the repository URL and cache-relative paths. Problems go to the listener
 * that listenerFactory gives, or else to one that forwards them to reporter.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.melrator.core.dependencies.DependencyResolver
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.Dependency
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext

/**
 * Resolves a module's external dependencies for its lockfile: the graph of the requested
 * "group:artifact[:version[:classifier]]" ids is resolved and downloaded, and each library becomes a
 * [DependencyDef] naming its files in the cache.
 */
class LumeDependencyResolver(
  val resolver: DependencyResolver,
  private val resolutionContextFactory: () -> ResolutionContext,
  private val moduleDir: File,
  private val force: Boolean,
  val reporter: ProblemReporter,
  private val listenerFactory: ((String?) -> ResolutionListener?)? = null,
) {
  /**
   * version is empty when the coordinate names none.
   */
  data class ParsedCoordinate(val groupId: String, val artifactId: String, val version: String, val classifier: String? = null)

  fun resolveForLockfile(coordinates: List<String>, hydrateListener: HydrateListener? = null): List<DependencyDef> {
    /**
     * Any malformed coordinate throws here, before resolution starts.
     */
    val requested = coordinates.map { parseCoordinate(it) }
    val roots = requested.map { Dependency.Maven(MavenCoordinate(it.groupId, it.artifactId, it.classifier), it.version) }
    val listener = listenerFactory?.invoke(moduleDir.name) ?: reporterListener(reporter)
    val resolution = runBlocking { resolver.resolve(roots, resolutionContextFactory(), listener) }
    /**
     * Group a, artifact b, version 1.0 and classifier sources give "a:b:1.0:sources"; without a
     * classifier the result is "a:b:1.0".
     */
    fun idOf(coord: MavenCoordinate, version: String) = "${coord.groupId}:${coord.artifactId}:$version" + (coord.classifier?.let { ":$it" } ?: "")
    /**
     * requestedVersion comes from the first request with the same group and artifact, ignoring
     * classifier. It is null for a library that was only pulled in transitively and for a request
     * without a version.
     */
    return resolution.libraries.map { lib ->
      val requestedVersion = requested.firstOrNull { it.groupId == lib.coordinate.groupId && it.artifactId == lib.coordinate.artifactId }?.version?.ifEmpty { null }
      // The binary is the first classpath entry for a JAR, else the cached file with the type's
      // extension if it exists, else the POM, so every library gets a hashed file.
      val binary = lib.classpathEntries.firstOrNull()?.takeIf { lib.type == ArtifactType.JAR }
        ?: resolver.cache.getCachedPath(lib.coordinate, lib.resolvedVersion, lib.type.extension).takeIf { it.isFile }
        ?: lib.pomFile
      // url is null for a library without a repository. For an AAR, extracted records its first
      // classpath entry, and every path is relative to the cache with '/' separators.
      val artifact = LockArtifact(
        url = lib.repository?.let { urlOf(it, lib.coordinate, lib.resolvedVersion, binary.name) },
        sha256 = sha256(binary),
        cachePath = binary.relativeTo(resolver.cacheDir).invariantSeparatorsPath,
        extracted = if (lib.type == ArtifactType.AAR) lib.classpathEntries.firstOrNull()?.relativeTo(resolver.cacheDir)?.invariantSeparatorsPath else null,
      )
      // Transitive ids use the version resolution chose for each dependency and skip any
      // dependency it has no version for; they are deduplicated and sorted. The artifact map is
      // keyed by the binary's extension, for example "jar" or "pom".
      DependencyDef(
        id = idOf(lib.coordinate, lib.resolvedVersion),
        requestedVersion = requestedVersion,
        resolvedVersion = lib.resolvedVersion,
        transitiveDependencies = lib.dependencies.mapNotNull { c -> resolution.versions[c]?.let { idOf(c, it) } }.distinct().sorted(),
        artifacts = mapOf(binary.extension to artifact),
      ).also { hydrateListener?.onHydrated(it) }
    }
  }

  /**
   * Repository url "repo/", coordinate com.x:y, version 1.0 and file y-1.0.jar give
   * "repo/com/x/y/1.0/y-1.0.jar".
   */
  private fun urlOf(repo: MavenRepository, c: MavenCoordinate, version: String, fileName: String) =
    "${repo.url.removeSuffix("/")}/${c.groupId.replace('.', '/')}/${c.artifactId}/$version/$fileName"

  companion object {
    /** "group:artifact[:version[:classifier]]"; anything else throws [IllegalArgumentException]. */
    fun parseCoordinate(id: String): ParsedCoordinate {
      val parts = id.trim().split(':')
      // "a:b" gives version "", "a:b:1.0:" gives classifier null, and "a", ":b" or five parts
      // throw.
      require(parts.size in 2..4 && parts.take(2).all { it.isNotBlank() }) { "Invalid dependency coordinate '$id'" }
      return ParsedCoordinate(parts[0], parts[1], parts.getOrElse(2) { "" }, parts.getOrNull(3)?.ifBlank { null })
    }

    /**
     * The cache is cacheDir, or LumeCache's default location when cacheDir is null.
     */
    fun create(
      repositories: List<MavenRepository>,
      cacheDir: File?,
      resolutionContextFactory: () -> ResolutionContext,
      moduleDir: File,
      force: Boolean,
      reporter: ProblemReporter,
      listenerFactory: ((String?) -> ResolutionListener?)? = null,
    ) = LumeDependencyResolver(DependencyResolver(LumeCache.getCacheDir(cacheDir), repositories), resolutionContextFactory, moduleDir, force, reporter, listenerFactory)

    /** A [ResolutionListener] that passes problems to [reporter]. */
    fun reporterListener(reporter: ProblemReporter): ResolutionListener =
      object : ResolutionListener {
        override val hasErrors: Boolean get() = reporter.hasErrors

        override fun report(problemId: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) =
          reporter.report(problemId, severity, message, cause, location, detail1, detail2)
      }

    /**
     * Reads the whole file into memory and returns the digest as lowercase hex, two digits per
     * byte.
     */
    private fun sha256(file: File): String =
      MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
  }
}
