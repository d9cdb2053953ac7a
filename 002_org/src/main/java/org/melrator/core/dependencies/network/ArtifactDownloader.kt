/*
 * Downloads the metadata and binary files for each coordinate of a resolved dependency graph,
 * using a local cache first, and builds a ResolvedLibrary for each one. downloadAll picks one node
 * per resolved coordinate and starts one IO coroutine per node, with a semaphore capping how many
 * run at once. Each coroutine calls downloadNode, which holds a lock keyed by group, artifact and
 * version. The lock map lives in the companion object, so every instance shares it. downloadNode
 * fetches the .module, then the .pom, then the binary (with a jar/aar fallback), and reports
 * progress and errors to the optional listener. Nodes that cannot be resolved yield null, and
 * downloadAll drops them.
 */
package org.melrator.core.dependencies.network

import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.reportFetchError
import org.melrator.core.dependencies.reportStoreError
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.graph.DependencyNode
import org.melrator.core.dependencies.handler.ArtifactHandlerRegistry
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolvedLibrary

/**
 * The repositories list is used only in error messages and for snapshot lookup; each node is
 * fetched from its own repository. The parallelism value bounds concurrent node downloads within
 * one downloadAll call.
 */
class ArtifactDownloader(
    private val cache: LocalCache,
    private val client: RepositoryClient,
    private val repositories: List<MavenRepository>,
    private val parallelism: Int = 80
) {

    companion object {
        /**
         * These locks are shared by all instances, so two downloaders working on the same
         * group:artifact:version run one after the other. The key leaves out the classifier and
         * extension, so every classifier of one version shares a single lock.
         */
        private val downloadMutexes = ConcurrentHashMap<String, Mutex>()
    }

    /**
     * Downloads all unique artifacts for the resolved graph in parallel.
     */
    suspend fun downloadAll(
        resolvedNodes: Collection<DependencyNode>,
        resolvedVersions: Map<MavenCoordinate, String>,
        listener: ResolutionListener?
    ): List<ResolvedLibrary> {
        // The semaphore is created per call, so the limit applies to this call only. Coroutines
        // past the limit suspend in withPermit until a permit frees.
        val semaphore = Semaphore(parallelism)
        // coroutineScope returns only after every async child has finished.
        return coroutineScope {
            // Each group keeps the input order, so the final first() fallback takes the earliest
            // node for that coordinate.
            val nodesByCoord = resolvedNodes.groupBy { it.coordinate }
            
            // For each resolved coordinate, pick the best node to download
            val uniqueNodesToDownload = mutableListOf<DependencyNode>()
            
            // Only coordinates in resolvedVersions are downloaded, and each one at most once,
            // however many nodes share it. For example, with A (1.0, constraint-only, has repo), B
            // (1.0, no repo) and C (2.0), a resolved version of 1.0 skips A under the first rule
            // and picks B under the second.
            for ((coord, ver) in resolvedVersions) {
                val nodesForCoord = nodesByCoord[coord] ?: continue
                
                // Filter nodes that have the specific resolved version
                val nodesWithVersion = nodesForCoord.filter { it.resolvedVersion == ver }
                
                // Prioritize:
                // 1. Node with actual repository and NOT constraint-only
                // 2. Node NOT constraint-only
                // 3. Node with repository
                // 4. Any node with the version, else the first node of the coordinate
                val bestNode = nodesWithVersion.find { it.repository != null && !it.isConstraintOnly }
                    ?: nodesWithVersion.find { !it.isConstraintOnly }
                    ?: nodesWithVersion.find { it.repository != null }
                    ?: nodesWithVersion.firstOrNull()
                    ?: nodesForCoord.first()
                
                uniqueNodesToDownload.add(bestNode)
            }

            val downloadJobs = uniqueNodesToDownload.map { node ->
                async(Dispatchers.IO) {
                    semaphore.withPermit {
                        // The resolved version from the map overrides the node's own version. This
                        // matters when bestNode came from the last fallback and carries a
                        // different version.
                        val version = resolvedVersions[node.coordinate] ?: node.resolvedVersion ?: return@withPermit null
                        downloadNode(node, version, listener)
                    }
                }
            }
            
            // awaitAll keeps the order of uniqueNodesToDownload, so results follow the iteration
            // order of resolvedVersions, minus the nulls.
            downloadJobs.awaitAll().filterNotNull()
        }
    }

    /**
     * Downloads a specific node.
     */
    private suspend fun downloadNode(
        node: DependencyNode,
        version: String,
        listener: ResolutionListener?
    ): ResolvedLibrary? {
        // The extension is captured before node.type may be changed below, so the fallback and
        // error paths still use the originally expected extension.
        val ext = node.type.extension
        val coord = node.resolvedCoordinate
        // For example, group com.example, artifact lib and version 1.0 give the key
        // "com.example:lib:1.0".
        val mutexKey = "${coord.groupId}:${coord.artifactId}:$version"
        // computeIfAbsent is atomic on ConcurrentHashMap, so concurrent callers with the same key
        // receive the same Mutex.
        val mutex = downloadMutexes.computeIfAbsent(mutexKey) { Mutex() }

        // The whole check, fetch and store sequence runs under the lock. A second coroutine for
        // the same key then finds the files already cached instead of fetching and writing them
        // concurrently.
        return mutex.withLock {
            try {
                // Check if already fully in cache
                val isModuleCached = cache.isCached(coord, version, "module")
                val isPomCached = cache.isCached(coord, version, "pom")

                // The fast path needs a metadata file plus the binary. The POM is preferred, so
                // the library's pomFile may actually be a .module file when only that one is
                // cached.
                val cachedMetaFile = if (isPomCached) cache.getCachedPath(coord, version, "pom")
                else if (isModuleCached) cache.getCachedPath(coord, version, "module")
                else null

                if (cachedMetaFile != null) {
                    if (cache.isCached(coord, version, ext)) {
                        return@withLock createResolvedLibrary(node, version, node.repository, cachedMetaFile, cache.getCachedPath(coord, version, ext))
                    }
                    // Special case for mismatch between aar and jar
                    if (ext == "jar" && cache.isCached(coord, version, "aar")) {
                        // This changes the shared node in place, so createResolvedLibrary picks
                        // the AAR handler and callers holding this node see the new type.
                        node.type = ArtifactType.AAR
                        return@withLock createResolvedLibrary(node, version, node.repository, cachedMetaFile, cache.getCachedPath(coord, version, "aar"))
                    }
                }

                // The repository check comes after the cache lookup, so fully cached artifacts
                // resolve even when the node has no repository.
                val repo = node.repository ?: run {
                    val searchedRepos = repositories.joinToString(", ") { it.url }
                    listener?.report(
                        problemId = "DependencyResolutionError",
                        severity = Severity.ERROR,
                        message = "No repository found for ${coord}:${node.resolvedVersion}. Searched in: $searchedRepos (isConstraintOnly=${node.isConstraintOnly}, type=${node.type}, isRedirection=${node.isRedirection})"
                    )
                    return@withLock null
                }

                // File names use versionSuffix, while the directory part of every path keeps the
                // plain version. The returned repository, when present, replaces the node's
                // repository for all fetches below.
                val (versionSuffix, snapshotRepo) = SnapshotResolver.resolveSnapshotSuffix(client, coord, version, repositories, repo, listener)
                val baseRepo = snapshotRepo ?: repo

                val moduleFileName = "${coord.artifactId}-$versionSuffix.module"
                // For example, com.example, lib, 1.0 and suffix 1.0 give
                // com/example/lib/1.0/lib-1.0.module.
                val modulePath = coord.groupId.replace('.', '/') +
                        "/" + coord.artifactId + "/" + version + "/" + moduleFileName
                val pomFileName = "${coord.artifactId}-$versionSuffix.pom"
                val pomPath = coord.groupId.replace('.', '/') +
                        "/" + coord.artifactId + "/" + version + "/" + pomFileName

                var moduleFile: File? = null
                var pomFile: File? = null

                // Always process module first if not yet found
                if (cache.isCached(coord, version, "module") || cache.isNotFound(coord, version, "module")) {
                    if (cache.isCached(coord, version, "module")) {
                        moduleFile = cache.getCachedPath(coord, version, "module")
                    }
                } else {
                    listener?.onDownloadStarted(coord, version, moduleFileName, baseRepo)
                    try {
                        // A fetch error for the module is reported but does not end the node,
                        // because the POM may still supply metadata. A failed store does end it.
                        when (val response = client.fetchFile(baseRepo, modulePath)) {
                            is RepositoryClient.FetchResult.Success -> {
                                val trackingStream = ProgressTrackingInputStream(response.stream, response.contentLength, listener, coord, version, moduleFileName)
                                try {
                                    moduleFile = cache.store(coord, version, "module", trackingStream, baseRepo.url)
                                } catch (e: Exception) {
                                    listener?.reportStoreError(
                                        coord, version, baseRepo, modulePath,
                                        cache.getCachedPath(coord, version, "module"), e.message ?: "", e
                                    )
                                    return@withLock null
                                }
                            }
                            is RepositoryClient.FetchResult.NotFound -> {
                                cache.markNotFound(coord, version, "module")
                            }
                            is RepositoryClient.FetchResult.Error -> {
                                listener?.reportFetchError(coord, version, modulePath, baseRepo, response.message, response.cause)
                            }
                        }
                    } finally {
                        // Running this in finally pairs every onDownloadStarted with a completion
                        // event, including on early returns and exceptions.
                        listener?.onDownloadCompleted(coord, version, moduleFileName)
                    }
                }

                // The POM has no not-found marker, so a missing POM is requested again on every
                // uncached call.
                if (cache.isCached(coord, version, "pom")) {
                    pomFile = cache.getCachedPath(coord, version, "pom")
                } else {
                    listener?.onDownloadStarted(coord, version, pomFileName, baseRepo)
                    try {
                        when (val response = client.fetchFile(baseRepo, pomPath)) {
                            is RepositoryClient.FetchResult.Success -> {
                                val trackingStream = ProgressTrackingInputStream(response.stream, response.contentLength, listener, coord, version, pomFileName)
                                try {
                                    pomFile = cache.store(coord, version, "pom", trackingStream, baseRepo.url)
                                } catch (e: Exception) {
                                    listener?.reportStoreError(
                                        coord, version, baseRepo, pomPath,
                                        cache.getCachedPath(coord, version, "pom"), e.message ?: "", e
                                    )
                                    return@withLock null
                                }
                            }
                            is RepositoryClient.FetchResult.Error -> {
                                listener?.reportFetchError(coord, version, pomPath, baseRepo, response.message, response.cause)
                            }
                            else -> {
                                listener?.report(
                                    problemId = "FetchError",
                                    severity = Severity.ERROR,
                                    message = "Failed to download POM for ${coord}:$version from ${baseRepo.url}. Result: $response"
                                )
                            }
                        }
                    } finally {
                        listener?.onDownloadCompleted(coord, version, pomFileName)
                    }
                }

                // The POM wins over the module here, as in the fast path above. With neither file,
                // the node yields null.
                val metaFile = pomFile ?: moduleFile ?: return@withLock null

                // A POM-type node needs no binary, so the metadata file is passed both as its
                // pomFile and as its binary.
                if (node.type == ArtifactType.POM) {
                    return@withLock createResolvedLibrary(node, version, baseRepo, pomFile ?: metaFile, pomFile ?: metaFile)
                }

                // With classifier "sources" the name becomes, for example, lib-1.0-sources.jar.
                val classifierSuffix = if (coord.classifier != null) "-${coord.classifier}" else ""
                val fileName = "${coord.artifactId}-$versionSuffix$classifierSuffix.$ext"
                val filePath = coord.groupId.replace('.', '/') +
                        "/" + coord.artifactId + "/" + version + "/" + fileName

                var returnFile: File? = null
                if (cache.isCached(coord, version, ext)) {
                    returnFile = cache.getCachedPath(coord, version, ext)
                } else {
                    listener?.onDownloadStarted(coord, version, fileName, baseRepo)
                    try {
                        var response = client.fetchFile(baseRepo, filePath)
                        // Retry with the other binary extension when the expected one is missing
                        if (response is RepositoryClient.FetchResult.NotFound) {
                            val fallbackExt = when (ext) {
                                "jar" -> "aar"
                                "aar" -> "jar"
                                else -> null
                            }
                            if (fallbackExt != null) {
                                val fallbackPath = filePath.removeSuffix(".$ext") + "." + fallbackExt
                                val fallbackResponse = client.fetchFile(baseRepo, fallbackPath)
                                if (fallbackResponse is RepositoryClient.FetchResult.Success) {
                                    response = fallbackResponse
                                    // Changing the type here makes the store below and
                                    // createResolvedLibrary use the extension that was actually
                                    // found.
                                    node.type = if (fallbackExt == "aar") ArtifactType.AAR else ArtifactType.JAR
                                }
                            }
                        }
                        when (response) {
                            is RepositoryClient.FetchResult.Success -> {
                                val trackingStream = ProgressTrackingInputStream(response.stream, response.contentLength, listener, coord, version, fileName)
                                try {
                                    // The file is stored under node.type.extension rather than
                                    // ext, so a fallback download is cached under its real
                                    // extension.
                                    returnFile = cache.store(coord, version, node.type.extension, trackingStream, baseRepo.url)
                                } catch (e: Exception) {
                                    listener?.reportStoreError(
                                        coord, version, baseRepo, filePath,
                                        cache.getCachedPath(coord, version, node.type.extension), e.message ?: "", e
                                    )
                                    return@withLock null
                                }
                            }
                            is RepositoryClient.FetchResult.NotFound -> {
                                // This runs only when both jar and aar were missing. A redirection
                                // or platform node described by a POM is then returned as a
                                // POM-only library instead of raising an error.
                                if (ext == "jar" && metaFile.name.endsWith(".pom") && (node.isRedirection || node.isPlatform)) {
                                    node.type = ArtifactType.POM
                                    return@withLock createResolvedLibrary(node, version, baseRepo, metaFile, metaFile)
                                }

                                val searchedRepos = repositories.joinToString(", ") { it.url }
                                listener?.report(
                                    problemId = "FetchError",
                                    severity = Severity.ERROR,
                                    message = "Artifact not found: $fileName. Searched in: $searchedRepos"
                                )
                            }
                            is RepositoryClient.FetchResult.Error -> {
                                listener?.reportFetchError(coord, version, filePath, baseRepo, response.message, response.cause)
                            }
                        }
                    } finally {
                        listener?.onDownloadCompleted(coord, version, fileName)
                    }
                }

                // returnFile stays null after a NotFound report or a fetch error, so the node
                // yields null.
                returnFile?.let {
                    createResolvedLibrary(node, version, baseRepo, metaFile, it)
                }
            } catch (e: Exception) {
                val errorRepo = node.repository
                if (errorRepo == null) {
                    listener?.report(
                        "DependencyCacheError",
                        Severity.ERROR,
                        "Unexpected error downloading ${coord}:$version: ${e.message}",
                        e
                    )
                } else {
                    // This calls the snapshot resolver again, which takes the client and
                    // repositories, while still holding the lock.
                    val (errorSuffix, _) = SnapshotResolver.resolveSnapshotSuffix(client, coord, version, repositories, errorRepo, listener)
                    val classifierSuffix = if (coord.classifier != null) "-${coord.classifier}" else ""
                    val fileName = "${coord.artifactId}-$errorSuffix$classifierSuffix.$ext"
                    val filePath = coord.groupId.replace('.', '/') +
                            "/" + coord.artifactId + "/" + version + "/" + fileName
                    listener?.reportStoreError(
                        coord, version, errorRepo, filePath,
                        cache.getCachedPath(coord, version, ext), e.message ?: "", e
                    )
                }
                null
            }
        }
    }

    /**
     * The handler is chosen by node.type at call time, after any jar/aar or POM switch made by
     * downloadNode. The pomFile parameter may hold a .module file.
     */
    private fun createResolvedLibrary(
        node: DependencyNode,
        version: String,
        repo: MavenRepository?,
        pomFile: File,
        binaryFile: File
    ): ResolvedLibrary {
        val classpathEntries = mutableListOf<File>()
        val cacheDir = cache.getArtifactDir(node.resolvedCoordinate, version)
        
        val handler = ArtifactHandlerRegistry.getHandler(node.type)
        classpathEntries.addAll(handler.getCompileClasspath(binaryFile, node.resolvedCoordinate, version, cache))

        // Only classpath entries that exist on disk when this runs are kept.
        val finalClasspath = classpathEntries.filter { it.exists() }
        // Dependencies are the declared coordinates of the node's direct children, not their
        // resolved versions.
        val deps = node.dependencies.map { it.coordinate }

        return ResolvedLibrary(
            coordinate = node.resolvedCoordinate,
            resolvedVersion = version,
            type = node.type,
            repository = repo,
            cacheDir = cacheDir,
            classpathEntries = finalClasspath,
            pomFile = pomFile,
            dependencies = deps,
            isPlatform = node.isPlatform
        )
    }
}
