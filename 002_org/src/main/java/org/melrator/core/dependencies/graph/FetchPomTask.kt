/*
 * Builds the dependency metadata for one coordinate and version by loading its POM and merging in
 * what its parent POM supplies. A snapshot version is first turned into a file suffix. The POM
 * bytes then come from the local cache if the repository it was cached from is still being
 * searched; otherwise each candidate repository is tried in order until one returns the file,
 * which is then stored. The POM is parsed twice: first to find its parent, which is resolved
 * through fetchPomRecursive with the same visited set, and then again with the inherited and
 * project properties so that placeholders resolve. Successful results are memoized in
 * metadataCache.pomCache under pairKey.
 */
package org.melrator.core.dependencies.graph

import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.metadata.PomDependencyEntry
import org.melrator.core.dependencies.metadata.PomDependencyInfo
import org.melrator.core.dependencies.metadata.PomParser
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.ProgressTrackingInputStream
import org.melrator.core.dependencies.network.RepositoryClient
import org.melrator.core.dependencies.network.SnapshotResolver
import org.melrator.core.dependencies.reportFetchError
import org.melrator.core.dependencies.reportStoreError

internal suspend fun DependencyGraphBuilder.fetchPomTask(
    pairKey: Pair<MavenCoordinate, String>,
    coord: MavenCoordinate,
    version: String,
    repoToTry: MavenRepository?,
    listener: ResolutionListener?,
    visited: MutableSet<MavenCoordinate>,
): Pair<PomDependencyInfo?, MavenRepository?> {

    // Only a successful result is written to this cache, so a lookup that ended in (null, null)
    // runs again on every call.
    val cached = metadataCache.pomCache[pairKey]
    if (cached != null) return cached

    // The first element is the suffix used in the file name; the second, when non-null, is the
    // repository that resolved it.
    val effectiveVersion = SnapshotResolver.resolveSnapshotSuffix(client, coord, version, repositories, repoToTry, listener)
    val resolvedRepo = effectiveVersion.second

    // A repository that resolved the snapshot is the only one searched; otherwise the hinted one goes first.
    val reposToSearch = (if (resolvedRepo != null) {
        listOf(resolvedRepo)
    } else if (repoToTry != null) {
        // For example, with repositories [A, B, C] and hint B, the order becomes [B, A, C] before
        // the group filter is applied.
        listOf(repoToTry) + (repositories - repoToTry)
    } else {
        repositories
    })
    .filter { it.containsGroup(coord.groupId) }

    val suffix = effectiveVersion.first
    val groupPath = coord.groupId.replace('.', '/')
    val artifactPath = coord.artifactId
    // The directory uses the requested version while the file name uses the resolved suffix, so
    // for a snapshot the two can differ.
    val dirPath = "$groupPath/$artifactPath/$version"
    val fileBase = "$artifactPath-$suffix"

    var pomBytes: ByteArray? = null
    var sourceRepo: MavenRepository? = null
    val pomFileName = "$fileBase.pom"

    if (cache.isCached(coord, version, "pom")) {
         val cachedRepoUrl = cache.getCachedRepo(coord, version)
         
         // An exact URL match is tried first, then a match that ignores a trailing slash; if
         // neither matches, the cached bytes are ignored and the POM is downloaded again.
         sourceRepo = reposToSearch.find { it.url == cachedRepoUrl }
             ?: reposToSearch.find { it.url.removeSuffix("/") == cachedRepoUrl?.removeSuffix("/") }
         
         if (sourceRepo != null) {
             pomBytes = cache.safeReadBytes(coord, version, "pom")
         }
    }

    if (pomBytes == null) {
        for (repo in reposToSearch) {
            listener?.onDownloadStarted(coord, version, pomFileName, repo)
            try {
                val res =
                    client.fetchFile(repo, "$dirPath/$pomFileName")
                if (res is RepositoryClient.FetchResult.Success) {
                    val trackingStream = ProgressTrackingInputStream(
                        res.stream,
                        res.contentLength,
                        listener,
                        coord,
                        version,
                        pomFileName,
                    )
                    
                    // A store failure is reported and leaves pomBytes null, but the loop still
                    // stops at this repository.
                    val storedFile = try {
                        cache.store(coord, version, "pom", trackingStream, repo.url)
                    } catch (e: Exception) {
                        listener?.reportStoreError(
                            coord, version, repo,
                            "$dirPath/$pomFileName",
                            cache.getCachedPath(coord, version, "pom"),
                            e.message ?: "", e
                        )
                        null
                    }
                    
                    if (storedFile != null) {
                        // The bytes are read back from the cache instead of being kept from the
                        // download stream.
                        pomBytes = cache.safeReadBytes(coord, version, "pom")
                    }
                    
                    sourceRepo = repo
                    break
                } else if (res is RepositoryClient.FetchResult.Error) {
                    listener?.reportFetchError(
                        coord, version,
                        "$dirPath/$pomFileName",
                        repo,
                        res.message,
                        res.cause
                    )
                }
            } finally {
                // Because this runs in finally, every onDownloadStarted is paired with
                // onDownloadCompleted, even after an error result or an exception.
                listener?.onDownloadCompleted(coord, version, pomFileName)
            }
        }
    }

    if (pomBytes == null) return null to null

    // This first parse has no inherited properties and is used only to find the parent coordinate
    // and version.
    val initialParsed = PomParser.parse(pomBytes.inputStream())
    
    var currentProperties = mutableMapOf<String, String>()
    var currentDependencyManagement = mutableListOf<PomDependencyEntry>()
    var currentDependencies = mutableListOf<PomDependencyEntry>()
    
    val parentCoord = initialParsed.parentCoordinate
    val parentVersion = initialParsed.parentVersion
    
    if (parentCoord != null && parentVersion != null) {
        val parentResult = fetchPomRecursive(parentCoord, parentVersion, listener, sourceRepo, visited)
        val parentInfo = parentResult.first
        
        if (parentInfo != null) {
            currentProperties.putAll(parentInfo.properties)
            currentDependencyManagement.addAll(parentInfo.dependencyManagement)
            currentDependencies.addAll(parentInfo.dependencies)
        }
    }
    
    // These are set after the parent's properties are copied in, so the child's own identity
    // replaces inherited values under the same keys.
    currentProperties["project.version"] = version
    currentProperties["project.groupId"] = coord.groupId
    currentProperties["project.artifactId"] = coord.artifactId
    
    val effectiveParsed = PomParser.parse(
        pomBytes.inputStream(),
        inheritedVersionProperties = currentProperties,
    )
    
    val finalDepMgmt = effectiveParsed.dependencyManagement.toMutableList()
    val childKeys = effectiveParsed.dependencyManagement.map {
        "${it.groupId}:${it.artifactId}:${it.type}:${it.classifier}"
    }.toSet()
    
    // Parent-managed entries are added only where the child does not manage the same artifact.
    for (entry in currentDependencyManagement) { 
        // For example, if both the child and the parent manage g:a with the same type and
        // classifier, only the child's entry is kept.
        val key = "${entry.groupId}:${entry.artifactId}:${entry.type}:${entry.classifier}"
        if (key !in childKeys) {
            finalDepMgmt.add(entry)
        }
    }
    
    // The parent's dependencies come first, followed by the child's; duplicates are not removed
    // here.
    val finalDeps = (currentDependencies + effectiveParsed.dependencies)

    val result = effectiveParsed.copy(
        dependencies = finalDeps,
        dependencyManagement = finalDepMgmt,
    ) to sourceRepo
    
    metadataCache.pomCache[pairKey] = result
    return result
}
