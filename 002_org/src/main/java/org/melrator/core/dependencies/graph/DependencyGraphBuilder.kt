/*
 * Builds a resolved Maven dependency graph in repeated passes. Each pass runs the version resolver
 * over every node created so far and queues nodes whose resolved version is not yet fetched or
 * settled for their exclusions and attributes. It then fetches POM and Gradle module metadata for
 * that layer concurrently and turns the metadata into children, constraints, redirections and
 * platform flags. Per-call maps hold the nodes, their visit status and their cached children,
 * while fetched POMs, BOMs and metadata results go through the injected caches under mutexes and a
 * semaphore. When a pass queues nothing, a final resolution fixes versions and only nodes
 * reachable from forced roots are returned.
 */
package org.melrator.core.dependencies.graph

import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.io.FileFilter
import java.util.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.reportFetchError
import org.melrator.core.dependencies.reportStoreError
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser
import org.melrator.core.dependencies.metadata.MavenMetadataParser
import org.melrator.core.dependencies.metadata.PomDependencyEntry
import org.melrator.core.dependencies.metadata.PomDependencyInfo
import org.melrator.core.dependencies.metadata.PomParser
import org.melrator.core.dependencies.model.ArtifactType
import org.melrator.core.dependencies.model.Dependency
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.TargetPlatform
import org.melrator.core.dependencies.model.VersionConstraint
import org.melrator.core.dependencies.network.ProgressTrackingInputStream
import org.melrator.core.dependencies.network.RepositoryClient
import org.melrator.core.dependencies.network.SnapshotResolver

/**
 * The engine that builds a complete dependency graph from a list of roots.
 *
 * It performs a Breadth-First Search (BFS) traversal of the Maven dependency tree, fetching
 * POM and Module metadata from repositories, handling BOMs, resolving dynamic versions,
 * and respecting dependency exclusions and constraints.
 *
 * BUILD ALGORITHM:
 * 1. Identify the 'current layer' of nodes that need their metadata (POM/Module) fetched.
 * 2. Fetch the metadata for this entire layer concurrently.
 * 3. Process the fetched metadata (applying BOMs, adding children) to discover the 'next layer'.
 * 4. Repeat until no new dependencies are discovered.
 * 5. A final pass resolves the versions across the entire graph.
 */
class DependencyGraphBuilder(
    internal val client: RepositoryClient,
    internal val repositories: List<MavenRepository>,
    internal val metadataCache: DependencyMetadataCache,
    internal val cache: LocalCache,
) {

    /** Limits the number of concurrent metadata fetches. */
    private val fetchSemaphore = Semaphore(20)

    /**
     * Entry point for building the graph.
     * @param remoteDeps The list of direct dependencies.
     * @param context The target platform information (JVM, Android, etc.).
     * @param listener Callback for progress and problem reporting.
     * @return All nodes of the resolved dependency graph that are reachable from the roots.
     */
    suspend fun build(
        remoteDeps: List<Dependency.Maven>,
        context: ResolutionContext,
        listener: ResolutionListener? = null
    ): Collection<DependencyNode> {
        // Unified node map keyed by coordinate, exclusions, and requested attributes
        val allNodesMap = mutableMapOf<Triple<MavenCoordinate, Set<MavenCoordinate>, Map<String, String>>, DependencyNode>()

        // Returns the one node for a coordinate, exclusion set and attribute map, creating it on
        // first request. The same coordinate with a different exclusion set or attribute map gets
        // a separate node. Both nodes read the same resolver result, since results are looked up
        // by coordinate alone, but each node collects its own children.
        fun getOrCreateNode(
            coord: MavenCoordinate,
            exclusions: Set<MavenCoordinate> = emptySet(),
            requestedAttributes: Map<String, String> = emptyMap()
        ): DependencyNode {
            val key = Triple(coord, exclusions, requestedAttributes)
            // getOrPut hands later callers the existing node, so callers add to its versions and
            // flags through apply instead of replacing them.
            return allNodesMap.getOrPut(key) {
                DependencyNode(
                    coord,
                    mutableSetOf(),
                    mutableListOf(),
                    mutableListOf(),
                    exclusions = exclusions.toMutableSet()
                ).apply {
                    // Attributes are set once, at creation, so that they match the map key the
                    // node is stored under.
                    this.requestedAttributes = requestedAttributes
                }
            }
        }

        // Every root gets the same attribute map built from the resolution context. Blank optional
        // values, such as a missing Gradle API version or build type, are dropped by filterValues
        // so they never take part in variant matching.
        val rootNodes = remoteDeps.map { dep ->
            val requestedAttributes = mapOf(
                "org.gradle.usage" to context.usage,
                "org.gradle.jvm.version" to context.targetJvmVersion.toString(),
                "org.gradle.jvm.environment" to context.targetJvmEnvironment,
                "org.gradle.plugin.api-version" to (context.gradleApiVersion ?: ""),
                "com.android.build.api.attributes.BuildTypeAttr" to (context.buildType ?: ""),
                "org.jetbrains.kotlin.platform.type" to if (context.platform == TargetPlatform.ANDROID) "androidJvm" else "jvm"
            ).filterValues { it.isNotEmpty() }

            // Roots with identical coordinate, exclusions and attributes fold into one node, so
            // these flags accumulate. Once any root sets isPlatform it stays set, and forceInclude
            // keeps the node in the result even if no other node depends on it.
            getOrCreateNode(dep.coordinate, dep.exclusions.toSet(), requestedAttributes).apply {
                this.isPlatform = this.isPlatform || dep.isPlatform
                this.forceInclude = true
                // A node that already has requested versions only stays constraint-only if this dependency is one too
                if (requestedVersions.isEmpty()) {
                    // Example: a normal root followed by a constraint-only root for the same key
                    // leaves the flag false, because the second root finds versions already
                    // present and does not set it back.
                    this.isConstraintOnly = dep.isConstraintOnly
                } else if (!dep.isConstraintOnly) {
                    this.isConstraintOnly = false
                }
                // A blank version adds nothing here, so a root that relies on a BOM gets its
                // version only through constraints.
                if (dep.version.isNotBlank()) requestedVersions.add(dep.version)
                // A strict version becomes a VersionConstraint, and the resolver weighs it
                // together with the plain requested versions.
                dep.strictlyVersion?.let { versionConstraints.add(VersionConstraint(strictly = it)) }
            }
        }

        // Holds the nodes for the next layer. It is filled both by the scan at the top of each
        // pass and by the result processing of the previous layer.
        val queue = ArrayDeque<DependencyNode>()

        // Records the nodes added by the scan in the current pass, so the scan never adds the same
        // node twice.
        val inQueue = HashSet<DependencyNode>()

        // Start with roots
        queue.addAll(rootNodes)
        // Marking the roots as queued keeps the first scan from adding them a second time.
        inQueue.addAll(rootNodes)

        // Keep track of visited coordinates to avoid cycles and redundant fetches
        val visited = mutableMapOf<VisitKey, String>()

        // Cache children to re-link nodes in subsequent passes
        val childrenCache = mutableMapOf<VisitKey, List<DependencyNode>>()

        // One resolver instance serves every pass, the per-node re-resolution of version ranges
        // and the final resolution. The visited map stores one of three statuses per key:
        // FETCHING, FETCHED or CONSTRAINT.
        val versionResolver = VersionResolver()
        var resolverPassCount = 0

        // Each iteration handles one BFS layer. The loop ends only when the queue is empty after
        // the scan, which takes in both the nodes left by the previous layer's processing and the
        // nodes the scan adds.
        while (true) {
            resolverPassCount++
            val allNodes = allNodesMap.values.toList()

            // Recompute resolved versions
            val currentResolved = versionResolver.resolve(allNodes, context)

            // Report how many nodes are already fetched or settled as constraints for their resolved version
            var versionChangedCount = 0
            // Progress is reported as the number of nodes whose current resolved version already
            // has FETCHED or CONSTRAINT status, against the total node count. For example, 30
            // settled nodes out of 50 reports (30, 50).
            allNodes.forEach { node ->
                val newVersion = currentResolved[node.coordinate]
                if (newVersion != null) {
                    val visitKey = VisitKey(node.coordinate, newVersion, node.exclusions, node.requestedAttributes)
                    if (visited[visitKey] == "FETCHED" || visited[visitKey] == "CONSTRAINT") {
                        versionChangedCount++
                    }
                }
            }
            listener?.onResolutionProgress(versionChangedCount, allNodes.size)

            allNodes.forEach { node ->
                val newVersion = currentResolved[node.coordinate]
                // Nodes without a resolved version are skipped by the scan. They reach a layer
                // only if processing queued them, and the fallback below then picks their version.
                if (newVersion == null) return@forEach

                // Constraint-only nodes without requested versions are not traversed
                if (node.isConstraintOnly && node.requestedVersions.isEmpty()) return@forEach

                // The visit key includes the resolved version. When the resolver picks a new
                // version for a coordinate, the key is new and that version's metadata is fetched.
                val visitKey = VisitKey(node.coordinate, newVersion, node.exclusions, node.requestedAttributes)
                val status = visited[visitKey]

                // Already handled for this version, unless it was only a constraint and has since become a real dependency
                if (status != null && (status != "CONSTRAINT" || node.isConstraintOnly)) {
                    // If the resolved version changed since the last fetch, re-link children and skip re-fetch
                    if (node.resolvedVersion != newVersion) {
                        // The node takes the children cached for this exact key. If nothing is
                        // cached under the key, the node is left with no children.
                        node.resolvedVersion = newVersion
                        node.dependencies.clear()
                        childrenCache[visitKey]?.let { node.dependencies.addAll(it) }
                    }
                    return@forEach
                }

                // inQueue.add returns false for a node the scan already added in this pass.
                if (inQueue.add(node)) {
                    queue.add(node)
                }
            }

            if (queue.isEmpty()) {
                break
            }

            // BFS: Process the entire layer
            val currentLayer = queue.toList()
            // Clearing both collections here lets result processing build the next layer from an
            // empty queue.
            queue.clear()
            inQueue.clear()

            // 1. Determine versions and group nodes sharing the same metadata
            val fetchRequests = mutableListOf<Triple<DependencyNode, String, MavenCoordinate>>()
            // Groups the nodes of this layer that share a visit key. Only the first node of a
            // group is fetched, and the rest copy its results after processing.
            val fetchGroup = mutableMapOf<VisitKey, MutableList<DependencyNode>>()

            for (node in currentLayer) {
                // The resolver's choice wins. Without one, the node falls back to the highest
                // requested version under MavenVersion ordering.
                var version = currentResolved[node.coordinate] ?: run {
                    // Fallback to the highest non-blank requested version if the resolver didn't pick one yet
                    node.requestedVersions.filter { it.isNotBlank() }.maxByOrNull { MavenVersion(it) }
                }

                if (version != null) {
                    if (version.endsWith("+")) {
                        // Dynamic '+' versions are rejected
                        listener?.report(
                            "DependencyResolutionError",
                            Severity.ERROR,
                            "Dynamic '+' versions are not permitted: ${node.coordinate}:$version"
                        )
                    } else if (version.startsWith("[") || version.startsWith("(")) {
                        // Resolve version ranges against the versions available in the repositories
                        val versions = resolveDynamicVersion(node.coordinate, listener)
                        // If no repository lists any versions, the range string itself stays as
                        // the version.
                        if (versions.isNotEmpty()) {
                            // The discovered versions are added to the node, so resolving this
                            // node again can choose a concrete version inside the range.
                            node.availableVersions.addAll(versions)
                            // Re-run resolution for this node only to find the best match within the newly discovered versions
                            val reResolved = versionResolver.resolve(listOf(node))
                            // If the re-run finds nothing for this coordinate, the previous
                            // version string is kept.
                            version = reResolved[node.coordinate] ?: version
                        }
                    }
                }

                if (version != null) {
                    // The version is stored on the node before fetching, and result processing
                    // reads it back from there.
                    node.resolvedVersion = version
                    val visitKey = VisitKey(node.coordinate, version, node.exclusions, node.requestedAttributes)

                    if (node.isConstraintOnly) {
                        // Constraint-only nodes are settled without a fetch. If a later pass finds
                        // the node has become a real dependency, the scan treats CONSTRAINT as
                        // unvisited and queues it again.
                        visited[visitKey] = "CONSTRAINT"
                    } else {
                        if (visited[visitKey] == "FETCHED") {
                            // Metadata for this key was processed in an earlier pass, so the
                            // children are restored from the cache instead of being fetched again.
                            node.dependencies.clear()
                            childrenCache[visitKey]?.let { node.dependencies.addAll(it) }
                        } else if (visited[visitKey] == "FETCHING") {
                            // The !! relies on FETCHING being written only together with a
                            // fetchGroup entry in this same pass. Processing replaces FETCHING
                            // with FETCHED for every fetched node.
                            fetchGroup[visitKey]!!.add(node)
                        } else {
                            // Setting FETCHING before the concurrent step makes later nodes in
                            // this layer with the same key join this group instead of starting a
                            // second fetch.
                            visited[visitKey] = "FETCHING"
                            fetchGroup[visitKey] = mutableListOf(node)
                            node.dependencies.clear()
                            // This is provisional until the result is processed below. The flag is
                            // then recomputed from the selected variant or the POM packaging.
                            node.isConstraintOnly = false
                            fetchRequests.add(Triple(node, version, node.coordinate))
                        }
                    }
                }
            }

            // 2. Perform actual fetches concurrently
            val fetchResults = withContext(Dispatchers.IO) {
                // Each request runs in its own async on the IO dispatcher, and fetchSemaphore lets
                // at most 20 fetchMetadata calls run at once. awaitAll returns the pairs in
                // request order and throws if any fetch fails.
                fetchRequests.map { (node, version, coordinate) ->
                    async {
                        fetchSemaphore.withPermit {
                            node to fetchMetadata(coordinate, version, listener)
                        }
                    }
                }.awaitAll()
            }

            // 3. Process results and discover children
            for ((node, metadataResult) in fetchResults) {
                // Uses the version stored before the fetch, which is also the version inside the
                // visit key.
                val version = node.resolvedVersion ?: continue
                val (pomInfo, moduleInfo, repo) = metadataResult

                if (repo != null) {
                    node.repository = repo
                } else {
                    // The missing-metadata error is suppressed when the node is constraint-only at
                    // this point. The node is still marked FETCHED below, with whatever children
                    // it has, possibly none.
                    if (!node.isConstraintOnly) {
                        listener?.report(
                            "DependencyResolutionError",
                            Severity.ERROR,
                            "Could not find metadata for ${node.coordinate}:$version in any repository."
                        )
                    }
                }

                // The variant is chosen before the POM is processed, because whether a variant
                // matched decides if the POM's dependency list is used.
                val selectedVariant = moduleInfo?.let { meta ->
                    matchVariant(meta.variants, context, node)
                }

                if (pomInfo != null) {
                    // Support for packaging="pom" and packaging="aar" detection
                    if (pomInfo.packaging == "pom" && node.type != ArtifactType.POM) {
                        // Packaging "pom" always makes the node a POM, while "aar" upgrades only a
                        // node that is currently a JAR.
                        node.type = ArtifactType.POM
                    } else if (pomInfo.packaging == "aar" && node.type == ArtifactType.JAR) {
                        node.type = ArtifactType.AAR
                    }

                    // When a module variant matched, the POM still contributes its
                    // dependencyManagement constraints, but its dependencies are skipped and the
                    // variant supplies the children instead.
                    processPom(
                        pomEntry = pomInfo,
                        node = node,
                        getOrCreateNode = ::getOrCreateNode,
                        queue = queue,
                        context = context,
                        childrenCache = childrenCache,
                        visited = visited,
                        listener = listener,
                        skipDependencies = selectedVariant != null
                    )
                }

                // Uses contains, so a category value of either "platform" or "enforced-platform"
                // marks the node as a platform.
                val isPlatform =
                    selectedVariant?.attributes?.get("org.gradle.category")?.contains("platform") ?: false
                if (isPlatform) {
                    node.isPlatform = true
                } else if (moduleInfo == null && pomInfo != null && pomInfo.packaging == "pom" &&
                    pomInfo.dependencyManagement.isNotEmpty() && pomInfo.dependencies.isEmpty()) {
                    // Fallback: If no Gradle Module Metadata is present and the POM is an empty aggregator
                    // that only manages dependencies, treat it as a platform.
                    node.isPlatform = true
                }

                // A variant with an availableAt target points to another module instead of
                // providing files itself.
                val isRedirection = selectedVariant?.availableAt != null
                // With a variant, artifacts means the variant lists files. Without one, any
                // packaging other than "pom" counts as having artifacts, including a missing POM,
                // whose null packaging is unequal to "pom".
                val hasArtifacts = selectedVariant?.files?.isNotEmpty() ?: (pomInfo?.packaging != "pom")

                // Redirections, and nodes without artifacts that are not platforms, are 'constraint-only'
                node.redirection = isRedirection
                // A platform with no artifacts remains a real node. Example: an aggregator POM
                // with packaging pom gives hasArtifacts false and isPlatform true, so
                // isConstraintOnly is false.
                node.isConstraintOnly = if (isRedirection) {
                    true
                } else {
                    !hasArtifacts && !node.isPlatform
                }

                // Apply capabilities, artifact type and classifier from the selected variant
                if (moduleInfo != null && selectedVariant != null) {
                    // Update capabilities
                    node.capabilities.addAll(selectedVariant.capabilities)

                    // The variant decides the type: AAR if its library elements attribute says aar
                    // or any file ends in .aar, otherwise JAR if it has files, otherwise POM for a
                    // redirection.
                    if (selectedVariant.attributes["org.gradle.libraryelements"] == "aar" ||
                        selectedVariant.files.any { it.name.endsWith(".aar") }) {
                        node.type = ArtifactType.AAR
                    } else if (selectedVariant.files.isNotEmpty()) {
                        node.type = ArtifactType.JAR
                    } else if (isRedirection) {
                        node.type = ArtifactType.POM
                    }

                    // Detect classifier from variant files
                    if (node.coordinate.classifier == null && selectedVariant.files.isNotEmpty()) {
                        // Example: version 1.0 with file "lib-1.0-sources.jar" finds "-1.0", sees
                        // '-' right after it and takes "sources" as the classifier. For
                        // "lib-1.0.jar" the next character is '.', so no classifier is set.
                        val fileName = selectedVariant.files.first().name
                        val v = node.resolvedVersion
                        if (v != null) {
                            val prefix = "-$v"
                            // lastIndexOf matches the last occurrence, so a version-like part
                            // earlier in the file name is ignored.
                            val startIndex = fileName.lastIndexOf(prefix)
                            if (startIndex >= 0) {
                                val endIndex = startIndex + prefix.length
                                if (endIndex < fileName.length && fileName[endIndex] == '-') {
                                    val classifier = fileName.substring(endIndex + 1).substringBeforeLast('.')
                                    if (classifier.isNotEmpty()) {
                                        // Only resolvedCoordinate gets the classifier. The node's
                                        // coordinate, and so its map key and resolver lookups,
                                        // stays unchanged.
                                        node.resolvedCoordinate = node.coordinate.copy(classifier = classifier)
                                    }
                                }
                            }
                        }
                    }

                    val availableAt = selectedVariant.availableAt
                    val availableAtVersion = selectedVariant.availableAtVersion

                    // A redirecting variant without availableAtVersion falls into the branch
                    // below, where its own constraints and dependencies are applied.
                    if (isRedirection && availableAtVersion != null) {
                        // isRedirection was derived from availableAt being non-null, so the !!
                        // holds here.
                        val targetCoord = availableAt!!
                        // The target node shares the source's exclusions and attributes.
                        // redirectionFrom lets the target's dependency processing recognise a
                        // reference back to the source and switch that reference to the common
                        // platform.
                        val targetNode = getOrCreateNode(targetCoord, node.exclusions, node.requestedAttributes).apply {
                            this.redirectionFrom = node.coordinate
                            this.isConstraintOnly = false
                            this.requestedVersions.add(availableAtVersion)
                        }
                        node.dependencies.add(targetNode)
                        queue.add(targetNode)

                        // If another variant provides files directly, also depend on the
                        // common-platform node of this coordinate.
                        val hasJvmVariant = moduleInfo.variants.any {
                            it.availableAt == null && it.files.isNotEmpty()
                        }

                        if (hasJvmVariant) {
                            node.isConstraintOnly = false
                            node.type = ArtifactType.JAR
                            // Adding a pair with an existing key replaces the old value in the
                            // map. For example, "androidJvm" becomes "common", which gives a
                            // differently keyed node for the same coordinate.
                            val commonAttributes = node.requestedAttributes + ("org.jetbrains.kotlin.platform.type" to "common")
                            val commonNode = getOrCreateNode(node.coordinate, node.exclusions, commonAttributes).apply {
                                this.isConstraintOnly = false
                                // The common node requests the same version as this node and is
                                // queued so its own metadata is fetched and matched against the
                                // common variant.
                                this.requestedVersions.add(version)
                            }
                            node.dependencies.add(commonNode)
                            queue.add(commonNode)
                        }
                    } else {
                        // Apply dependencyConstraints from the variant
                        selectedVariant.dependencyConstraints.forEach { vc ->
                            val coord = vc.coordinate
                            // The constrained node is created with no exclusions and inherits this
                            // node's attributes.
                            getOrCreateNode(coord, requestedAttributes = node.requestedAttributes).apply {
                                this.dependencyConstraints.add(vc.constraint)
                                this.requestedCapabilities.addAll(vc.requestedCapabilities)
                                // A constrained node becomes constraint-only only when nothing
                                // else marks it as real: it is not a root, has no requested
                                // versions and has no children.
                                if (!this.forceInclude && this.requestedVersions.isEmpty() && this.dependencies.isEmpty()) {
                                    this.isConstraintOnly = true
                                }
                            }
                            // Constraints are not added as children of the node that declares them.
                            // They only constrain other nodes.
                        }

                        // Add dependencies from the variant
                        selectedVariant.dependencies.forEach { gd ->
                            // If this dependency is excluded by the current node's policy, skip it.
                            if (node.exclusions.any { (it.groupId == gd.coordinate.groupId || it.groupId == "*") && (it.artifactId == gd.coordinate.artifactId || it.artifactId == "*") }) {
                                // Exclusions match on group and artifact, and "*" matches any
                                // value. For example, an exclusion of group "*" with artifact
                                // "foo" drops every dependency whose artifact is "foo".
                                return@forEach
                            }
                            // The combined exclusions are handed to the child's node, so
                            // grandchildren also respect the exclusions of every ancestor.
                            val newExclusions = (node.exclusions + gd.exclusions).toSet()
                            // When a key appears in both maps, the dependency's own attributes
                            // override the inherited ones.
                            val effectiveAttributes = node.requestedAttributes + gd.attributes

                            // Force common platform for redirection targets
                            val finalAttributes = if (gd.coordinate == node.redirectionFrom) {
                                // A dependency pointing back at the coordinate that redirected
                                // here is given "common" attributes. It therefore maps to the
                                // common-platform node, not to the node that redirected here.
                                effectiveAttributes + ("org.jetbrains.kotlin.platform.type" to "common")
                            } else {
                                effectiveAttributes
                            }

                            val targetNode = getOrCreateNode(gd.coordinate, newExclusions, requestedAttributes = finalAttributes).apply {
                                this.isConstraintOnly = false
                                // Example: endorsing with requires "1.2" and no strictly value
                                // adds a constraint whose strictly is "1.2".
                                val vc = if (gd.endorsing && gd.constraint.strictly == null && gd.constraint.requires != null) {
                                    gd.constraint
                                } else {
                                    null
                                }
                                // Endorsed constraints turn the required version into a strict one
                                this.versionConstraints.add(vc?.copy(strictly = gd.constraint.requires) ?: gd.constraint)
                                this.requestedCapabilities.addAll(gd.requestedCapabilities)
                            }
                            node.dependencies.add(targetNode)
                            // requires takes priority. strictly is recorded only when requires is
                            // blank, and if both are blank the child gets no requested version and
                            // relies on constraints.
                            if (!gd.constraint.requires.isNullOrBlank()) {
                                targetNode.requestedVersions.add(gd.constraint.requires)
                            } else if (!gd.constraint.strictly.isNullOrBlank()) {
                                targetNode.requestedVersions.add(gd.constraint.strictly)
                            }
                            // Children are queued without an inQueue check. If a child's key is
                            // already FETCHED, the layer step restores its children from the
                            // cache.
                            queue.add(targetNode)
                        }
                    }
                }

                // Cache processed children so subsequent passes can re-link fast
                visited[VisitKey(node.coordinate, version, node.exclusions, node.requestedAttributes)] = "FETCHED"
                // FETCHED is written even when no repository served metadata, so this key is not
                // fetched again in a later pass.
                val visitKey = VisitKey(node.coordinate, version, node.exclusions, node.requestedAttributes)
                // Stores a copy of the list, so later clearing of the node's dependencies does not
                // change the cached children.
                childrenCache[visitKey] = node.dependencies.toList()

                // Update all other nodes that were waiting for this same metadata
                fetchGroup[visitKey]?.forEach { otherNode ->
                    if (otherNode !== node) {
                        otherNode.dependencies.clear()
                        otherNode.dependencies.addAll(node.dependencies)
                        otherNode.isConstraintOnly = node.isConstraintOnly
                        otherNode.type = node.type
                        otherNode.isPlatform = node.isPlatform
                    }
                }
            }

            // Loop continues if new nodes were added to the queue.
            // The version resolution at the start of the next pass determines the winning versions.
        }

        // The final resolution covers every node created, including ones the pruning below will
        // drop.
        val finalResolved = versionResolver.resolve(allNodesMap.values.toList(), context)

        // Enforce the final version on every single node in the graph
        allNodesMap.values.forEach { node ->
            node.resolvedVersion = finalResolved[node.coordinate] ?: node.resolvedVersion
        }

        // Prune the graph: Only keep nodes that are reachable from roots and nodes marked forceInclude
        val reachableNodes = mutableSetOf<DependencyNode>()
        val todo = ArrayDeque<DependencyNode>()

        // The walk starts from every node marked forceInclude plus the roots.
        val rootsToAdd = allNodesMap.values.filter { it.forceInclude || rootNodes.contains(it) }
        rootsToAdd.forEach { if (reachableNodes.add(it)) todo.add(it) }

        while (todo.isNotEmpty()) {
            // BFS along dependency edges. Nodes created only as BOM or variant constraints are
            // dropped unless some dependency edge reaches them.
            val node = todo.removeFirst()
            node.dependencies.forEach { child ->
                if (reachableNodes.add(child)) {
                    todo.add(child)
                }
            }
        }

        // CONSISTENCY CHECK: All non-constraint-only, non-platform nodes must have a resolved version
        val missingVersions = reachableNodes.filter { !it.isConstraintOnly && !it.isPlatform && !finalResolved.containsKey(it.coordinate) }
        // Each missing node is listed as group:artifact, then any requested versions, then
        // @extension. For example, "com.x:lib@jar" has no requested version, while
        // "com.x:lib:1.0,1.1@jar" has two. distinct merges nodes that differ only in exclusions or
        // attributes.
        if (missingVersions.isNotEmpty()) {
            val coords = missingVersions.map { node ->
                val requested = node.requestedVersions.filter { it.isNotBlank() }
                val reqStr = if (requested.isNotEmpty()) ":${requested.joinToString(",")}" else ""
                "${node.coordinate.groupId}:${node.coordinate.artifactId}$reqStr@${node.coordinate.extension}"
            }.distinct()
            // A single error lists every missing coordinate instead of one report per node.
            listener?.report(
                "DependencyResolutionError",
                Severity.ERROR,
                "Missing version for dependencies: ${coords.joinToString(", ")}. Ensure a version is specified or provided via a BOM."
            )
        }

        // mutableSetOf keeps insertion order, so the start set comes first, followed by nodes in
        // walk order.
        return reachableNodes
    }

    /**
     * Processes dependencies, platforms, and constraints from a POM.
     */
    private suspend fun processPom(
        pomEntry: PomDependencyInfo,
        node: DependencyNode,
        getOrCreateNode: (MavenCoordinate, Set<MavenCoordinate>, Map<String, String>) -> DependencyNode,
        queue: ArrayDeque<DependencyNode>,
        context: ResolutionContext,
        childrenCache: MutableMap<VisitKey, List<DependencyNode>>,
        visited: MutableMap<VisitKey, String>,
        listener: ResolutionListener? = null,
        skipDependencies: Boolean = false
    ) {
        // Without a resolved version there is no visit key, so the POM is ignored.
        val version = node.resolvedVersion ?: return

        // Handle POM-only redirections to the platform artifact
        if (pomEntry.packaging == "pom" && pomEntry.dependencies.isEmpty() && pomEntry.dependencyManagement.isEmpty() && node.dependencies.isEmpty()) {
            // Example: an empty "core" POM on JVM links to "core-jvm", and on Android to
            // "core-android". Other platforms get no suffix.
            val kotlinSuffix = when (context.platform) {
                TargetPlatform.JVM -> "-jvm"
                TargetPlatform.ANDROID -> "-android"
                else -> ""
            }
            val platformArtifactId = node.coordinate.artifactId + kotlinSuffix
            val platformCoord = MavenCoordinate(node.coordinate.groupId, platformArtifactId, node.coordinate.classifier, node.coordinate.extension)
            // The target inherits every version this node requested and is queued for the next
            // layer.
            val targetNode = getOrCreateNode(platformCoord, node.exclusions, node.requestedAttributes).apply {
                this.requestedVersions.addAll(node.requestedVersions)
            }
            node.dependencies.add(targetNode)
            queue.add(targetNode)

            node.redirection = true
            node.isConstraintOnly = true

            // Mark this node as fetched with the redirection as its only child
            val visitKey = VisitKey(node.coordinate, version, node.exclusions, node.requestedAttributes)
            // The redirection target is cached as the only child under this node's key. The caller
            // later writes the same key again with the same list.
            childrenCache[visitKey] = node.dependencies.toList()
            visited[visitKey] = "FETCHED"
            return
        }

        // Resolve imported BOMs
        val allDepMgmt = mutableMapOf<MavenCoordinate, PomDependencyEntry>()
        // Direct entries go in first and BOM imports after, so with putIfAbsent a directly managed
        // entry wins over the same coordinate from a BOM, and an earlier import wins over a later
        // one.
        pomEntry.dependencyManagement.forEach { mgmt ->
            if (!(mgmt.type == "pom" && mgmt.scope == "import")) {
                allDepMgmt.putIfAbsent(MavenCoordinate(mgmt.groupId, mgmt.artifactId, mgmt.classifier, mgmt.type), mgmt)
            }
        }
        pomEntry.dependencyManagement.forEach { mgmt ->
            if (mgmt.type == "pom" && mgmt.scope == "import") {
                // The BOM coordinate keeps only group and artifact. The classifier and type of the
                // import entry are not used.
                val bomCoord = MavenCoordinate(mgmt.groupId, mgmt.artifactId)
                fetchBom(bomCoord, mgmt.version, listener).forEach { (k, v) -> allDepMgmt.putIfAbsent(k, v) }
            }
        }

        // Apply dependencyManagement (BOM imports) to constrain versions
        allDepMgmt.forEach { (_, mgmt) ->
            val type = if (mgmt.type == "aar") ArtifactType.AAR else if (mgmt.type == "pom") ArtifactType.POM else ArtifactType.JAR
            // The artifact type is chosen from the entry type: "aar" gives AAR, "pom" gives POM,
            // and anything else, including a missing type, gives JAR.
            val targetCoord = MavenCoordinate(mgmt.groupId, mgmt.artifactId, mgmt.classifier, type.extension)
            val targetNode = getOrCreateNode(targetCoord, node.exclusions, node.requestedAttributes).apply {
                // A managed entry is constraint-only unless something else already marks it as
                // real.
                if (!this.forceInclude && this.requestedVersions.isEmpty() && this.dependencies.isEmpty()) {
                    this.isConstraintOnly = true
                }
            }
            // A blank managed version adds no constraint, either to the artifact or to its
            // platform-suffixed variant.
            mgmt.version.takeIf { it.isNotBlank() }?.let { version ->
                targetNode.dependencyConstraints.add(VersionConstraint(requires = version))

                // Also constrain the platform-suffixed variant of the managed artifact
                val platformSuffix = when (context.platform) {
                    TargetPlatform.JVM -> "-jvm"
                    TargetPlatform.ANDROID -> "-android"
                    else -> ""
                }
                // The suffix is added only if it is not already there. For example, "core" on
                // Android also constrains "core-android", while "core-jvm" on JVM is not suffixed
                // again.
                if (platformSuffix.isNotEmpty() && !mgmt.artifactId.endsWith(platformSuffix)) {
                    val platformCoord = MavenCoordinate(mgmt.groupId, mgmt.artifactId + platformSuffix, mgmt.classifier, type.extension)
                    getOrCreateNode(platformCoord, node.exclusions, node.requestedAttributes).apply {
                        this.dependencyConstraints.add(VersionConstraint(requires = version))
                        if (!this.forceInclude && this.requestedVersions.isEmpty() && this.dependencies.isEmpty()) {
                            this.isConstraintOnly = true
                        }
                    }
                }
            }
        }

        // When a module variant matched, the POM has supplied only its constraints, and the
        // variant provides the children.
        if (skipDependencies) return

        pomEntry.dependencies.forEach { dep ->
            // Check if the current node excludes this dependency
            if (node.exclusions.any { (it.groupId == dep.groupId || it.groupId == "*") &&
                (it.artifactId == dep.artifactId || it.artifactId == "*") }) {
                return@forEach
            }

            // Dependencies with test or provided scope and optional ones are skipped. Any other
            // scope, including a missing one, becomes a child.
            if (dep.scope != "test" && dep.scope != "provided" && !dep.optional) {
                val type = if (dep.type == "aar") ArtifactType.AAR else if (dep.type == "pom") ArtifactType.POM else ArtifactType.JAR
                // Pass combined exclusions for transitives of this specific dependency
                val newExclusions = (node.exclusions + dep.exclusions).toSet()
                // The child is keyed with the combined exclusions and this node's attributes, so
                // the same artifact reached through different exclusion paths becomes a different
                // node.
                val targetNode = getOrCreateNode(
                    MavenCoordinate(dep.groupId, dep.artifactId, dep.classifier, type.extension),
                    newExclusions,
                    node.requestedAttributes
                ).apply {
                    this.isConstraintOnly = false
                    // A child without a version relies on dependencyManagement constraints or
                    // other requesters for its version.
                    if (!dep.version.isNullOrBlank()) requestedVersions.add(dep.version)
                }
                node.dependencies.add(targetNode)
                queue.add(targetNode)
            }
        }
    }

    /**
     * Finds the best matching variant from a Gradle Module Metadata file.
     */
    private fun matchVariant(
        variants: List<GradleModuleMetadataParser.Variant>,
        context: ResolutionContext,
        node: DependencyNode
    ): GradleModuleMetadataParser.Variant? {
        // If capabilities were requested, a variant must provide each one, matched by group and
        // name. Otherwise every variant is a candidate.
        val requestedCapabilities = node.requestedCapabilities
        val initialCandidates = if (requestedCapabilities.isNotEmpty()) {
            variants.filter { v ->
                requestedCapabilities.all { req ->
                    v.capabilities.any { prov -> prov.group == req.group && prov.name == req.name }
                }
            }
        } else variants

        // Strict platform filtering from node requested attributes
        val requestedPlatform = node.requestedAttributes["org.jetbrains.kotlin.platform.type"]
        // Variants whose Kotlin platform attribute equals the requested one are preferred. If none
        // match exactly, all candidates are kept.
        val platformCandidates = if (requestedPlatform != null) {
            val strictMatches = initialCandidates.filter { v ->
                v.attributes["org.jetbrains.kotlin.platform.type"] == requestedPlatform
            }
            if (strictMatches.isNotEmpty()) strictMatches else initialCandidates
        } else initialCandidates

        // Tries the attribute matcher first, then the first redirecting variant, then the first
        // non-documentation variant, then any first variant.
        return AttributeMatcher.match(node.requestedAttributes, platformCandidates, context.buildTypeFallbacks)
            ?: platformCandidates.firstOrNull { it.availableAt != null }
            ?: platformCandidates.firstOrNull { it.attributes["org.gradle.category"] != "documentation" }
            ?: platformCandidates.firstOrNull()
    }

    /**
     * Fetches a BOM (Bill of Materials) POM and returns its dependency management entries.
     */
    private suspend fun fetchBom(
        bomCoord: MavenCoordinate,
        version: String?,
        listener: ResolutionListener? = null,
        visitedBoms: MutableSet<Pair<MavenCoordinate, String>> = mutableSetOf()
    ): Map<MavenCoordinate, PomDependencyEntry> {
        // An import without a version contributes no entries.
        if (version == null) return emptyMap()

        val request = Pair(bomCoord, version)

        // Fast path: if already cached, return
        val cached = metadataCache.bomCache[request]
        // A completed BOM is served from the shared cache without taking the mutex.
        if (cached != null) return cached

        // Prevent infinite recursion for circular BOM imports
        if (!visitedBoms.add(request)) return emptyMap()

        // A mutex per coordinate and version lets concurrent callers wait for one fetch. The check
        // repeated inside the lock returns what a previous holder stored.
        return metadataCache.getBomMutex(request).withLock {
            // Check cache again inside lock
            metadataCache.bomCache[request]?.let { return@withLock it }

            // Example: group "org.example", artifact "bom" and version "1.0" give
            // "org/example/bom/1.0/bom-1.0.pom".
            val bomFileName = "${bomCoord.artifactId}-$version.pom"
            val bomPath = "${bomCoord.groupId.replace('.', '/')}/${bomCoord.artifactId}/$version/$bomFileName"

            // The first repository that answers with success is used. Errors and not-found results
            // here are passed over without a report.
            for (repo in repositories) {
                when (val bomResult = client.fetchFile(repo, bomPath)) {
                    is RepositoryClient.FetchResult.Success -> {
                        // use closes the stream once parsing ends, whether parsing succeeds or
                        // throws.
                        val currentBom = bomResult.stream.use { PomParser.parse(it) }
                        val allDepMgmt = mutableMapOf<MavenCoordinate, PomDependencyEntry>()
                        currentBom.dependencyManagement.forEach { mgmt ->
                            if (mgmt.type == "pom" && mgmt.scope == "import") {
                                // Nested imports share visitedBoms, so a BOM already on the
                                // current import chain adds nothing.
                                val importCoord = MavenCoordinate(mgmt.groupId, mgmt.artifactId)
                                // Propagate visitedBoms to prevent infinite recursion and redundant fetches
                                fetchBom(importCoord, mgmt.version, listener, visitedBoms).forEach { (k, v) ->
                                    allDepMgmt.putIfAbsent(k, v)
                                }
                            } else {
                                // Entries are inserted in document order with putIfAbsent, so an
                                // import listed before a direct entry for the same coordinate
                                // takes precedence over that entry.
                                allDepMgmt.putIfAbsent(MavenCoordinate(mgmt.groupId, mgmt.artifactId, mgmt.classifier, mgmt.type), mgmt)
                            }
                        }
                        // Only a BOM that was found is cached, with its imports already merged in.
                        metadataCache.bomCache[request] = allDepMgmt
                        return@withLock allDepMgmt
                    }
                    else -> {}
                }
            }
            // Nothing is cached when no repository has the BOM, so a later call tries again.
            emptyMap()
        }
    }

    /**
     * Fetches a POM file, sharing in-flight requests for the same coordinate and version.
     */
    internal suspend fun fetchPomRecursive(
        coord: MavenCoordinate,
        version: String,
        listener: ResolutionListener?,
        repoToTry: MavenRepository? = null,
        visited: MutableSet<MavenCoordinate> = mutableSetOf()
    ): Pair<PomDependencyInfo?, MavenRepository?> {
        // With the default empty set this check always passes. It only stops a coordinate when a
        // caller passes a shared set.
        if (!visited.add(coord)) return null to null

        val request = Pair(coord, version)
        return coroutineScope {
            // Check cache or active requests
            metadataCache.pomCache[request]?.let { return@coroutineScope it }

            // A request already in flight is joined, so the POM is downloaded only once.
            metadataCache.pomRequests[request]?.let { return@coroutineScope it.await() }

            // Starts the download in this scope. It is registered as the in-flight request below.
            val myDeferred = async {
                val pomFileName = "${coord.artifactId}-$version.pom"
                val pomPath = "${coord.groupId.replace('.', '/')}/${coord.artifactId}/$version/$pomFileName"
                // Try the suggested repository first, then the remaining ones
                val reposInOrder = listOfNotNull(repoToTry) + repositories.filter { it != repoToTry }
                var found: Pair<PomDependencyInfo?, MavenRepository?> = null to null
                for (repo in reposInOrder) {
                    // Errors are reported for each repository and the loop continues. A not-found
                    // result moves silently on to the next repository.
                    when (val pomResult = client.fetchFile(repo, pomPath)) {
                        is RepositoryClient.FetchResult.Success -> {
                            found = pomResult.stream.use { PomParser.parse(it) } to repo
                            break
                        }
                        is RepositoryClient.FetchResult.Error -> listener?.reportFetchError(coord, version, pomPath, repo, pomResult.message, pomResult.cause)
                        else -> {}
                    }
                }
                // Only a found POM is cached, so a miss is retried on a later call.
                if (found.first != null) {
                    metadataCache.pomCache[request] = found
                }
                found
            }

            // If another coroutine registered first, its deferred supplies the result. This scope
            // still waits for its own async to finish before returning.
            val actualDeferred = metadataCache.pomRequests.putIfAbsent(request, myDeferred) ?: myDeferred
            val result = actualDeferred.await()
            // Only the coroutine whose deferred was registered removes the entry, once the result
            // is available.
            if(actualDeferred == myDeferred) {
                metadataCache.pomRequests.remove(request)
            }
            result
        }
    }

    /**
     * Fetches both POM and Gradle Module Metadata for a given coordinate.
     */
    internal suspend fun fetchMetadata(
        coord: MavenCoordinate,
        version: String,
        listener: ResolutionListener? = null
    ): DependencyMetadataCache.MetadataResult {
        val request = Pair(coord, version)
        // One mutex per coordinate and version serialises combined POM and module lookups, and the
        // cache check inside the lock returns a result a previous holder stored.
        return metadataCache.getMetadataMutex(request).withLock {
            metadataCache.metadataCache[request]?.let { return@withLock it }

            // Optimization: If we already have the module metadata cached and know it's from a specific repo,
            // try that repo FIRST to avoid re-querying all repositories for the POM.
            val isModuleCached = cache.isCached(coord, version, "module")
            val isPomCached = cache.isCached(coord, version, "pom")
            val isModuleKnownMissing = cache.isNotFound(coord, version, "module")

            // The fast path needs the module file cached, or the POM cached with the module
            // recorded as missing. In both cases the local cache knows which repository served the
            // files.
            if (isModuleCached || (isPomCached && isModuleKnownMissing)) {
                val knownRepoUrl = cache.getCachedRepo(coord, version)
                // The exact URL is tried first, then a match that ignores a trailing slash on
                // either URL.
                val knownRepo = repositories.find { it.url == knownRepoUrl } ?: repositories.find { it.url.removeSuffix("/") == knownRepoUrl?.removeSuffix("/") }

                if (knownRepo != null) {
                    var moduleInfo: GradleModuleMetadataParser.ModuleMetadata? = null
                    if (isModuleCached) {
                        // A module file that fails to parse only produces a warning. moduleInfo
                        // stays null, so the fast path then needs the POM.
                        try {
                            moduleInfo = cache.withFileLock(coord, version, "module") { file ->
                                file.inputStream().use { GradleModuleMetadataParser.parse(it, listener) }
                            }
                        } catch (e: Exception) {
                            listener?.report(
                                "DependencyResolutionError",
                                Severity.WARNING,
                                "Failed to parse cached module metadata for ${coord.groupId}:${coord.artifactId}:$version: ${e.message}"
                            )
                        }
                    }

                    // The known repository is tried first for the POM, and the others follow if it
                    // misses.
                    val (pomInfo, usedRepo) = fetchPomRecursive(coord, version, listener, knownRepo)

                    // If neither source produced anything, control falls through to the full
                    // lookup below.
                    if (pomInfo != null || (isModuleCached && moduleInfo != null)) {
                        // The repository that actually served the POM is preferred over the cached
                        // one.
                        val result = DependencyMetadataCache.MetadataResult(pomInfo, moduleInfo, usedRepo ?: knownRepo)
                        metadataCache.metadataCache[request] = result
                        return@withLock result
                    }
                }
            }

            // The full lookup tries every repository in order.
            val (pomInfo, usedRepo) = fetchPomRecursive(coord, version, listener)

            // If the POM was not found/not reachable, we cannot check for module
            if (pomInfo == null) {
                // A missing POM result is not stored, so later calls look it up again.
                return@withLock DependencyMetadataCache.MetadataResult(null, null, null)
            }

            // A non-null POM always comes paired with the repository that served it, so the !!
            // holds.
            val effectiveRepo = usedRepo!!
            // The module file is looked up only in the repository that served the POM.
            val moduleInfo = fetchModuleMetadata(coord, version, effectiveRepo, listener)
            if(moduleInfo == null) {
                // The missing module is recorded so the check at the top can take the fast path on
                // later calls.
                cache.markNotFound(coord, version, "module")
            }

            val result = DependencyMetadataCache.MetadataResult(pomInfo, moduleInfo, effectiveRepo)
            metadataCache.metadataCache[request] = result
            result
        }
    }

    /**
     * Fetches the .module file (Gradle Module Metadata).
     */
    private suspend fun fetchModuleMetadata(
        coord: MavenCoordinate,
        version: String,
        repo: MavenRepository,
        listener: ResolutionListener?
    ): GradleModuleMetadataParser.ModuleMetadata? {
        val group = coord.groupId.replace('.', '/')

        // Handle SNAPSHOT version for module file
        val (resolvedVersion, _) = SnapshotResolver.resolveSnapshotSuffix(client, coord, version, repositories, repo, listener)

        // The file name uses the version returned by the snapshot resolver, while the directory
        // keeps the requested version.
        val moduleFileName = "${coord.artifactId}-$resolvedVersion.module"
        val modulePath = "$group/${coord.artifactId}/$version/$moduleFileName"
        // The finally block pairs this start event with a completion event on every exit,
        // including early returns and exceptions.
        listener?.onDownloadStarted(coord, version, moduleFileName, repo)
        try {
            val moduleResult = client.fetchFile(repo, modulePath)
            if (moduleResult is RepositoryClient.FetchResult.Success) {
                // Wraps the download so the listener gets progress while cache.store reads the
                // stream.
                val trackingStream = ProgressTrackingInputStream(moduleResult.stream, moduleResult.contentLength, listener, coord, version, moduleFileName)
                // A failure to store the file is reported and ends the lookup with null. Nothing
                // is parsed from the network stream directly.
                val moduleFile = try {
                    cache.store(coord, version, "module", trackingStream, repo.url)
                } catch (e: Exception) {
                    listener?.reportStoreError(coord, version, repo, modulePath, cache.getCachedPath(coord, version, "module"), e.message ?: "", e)
                    null
                } ?: return null

                return try {
                    // The stored file is parsed under the cache's file lock. A parse failure is a
                    // warning and yields null.
                    cache.withFileLock(coord, version, "module") { file ->
                        file.inputStream().use { GradleModuleMetadataParser.parse(it, listener) }
                    }
                } catch (e: Exception) {
                    listener?.report(
                        "DependencyResolutionError",
                        Severity.WARNING,
                        "Failed to parse module metadata for ${coord.groupId}:${coord.artifactId}:$version: ${e.message}"
                    )
                    null
                }
            } else if (moduleResult is RepositoryClient.FetchResult.Error) {
                // Fetch errors are reported, while a not-found result falls through to null
                // without a report.
                listener?.reportFetchError(coord, version, modulePath, repo, moduleResult.message, moduleResult.cause)
            }
        } finally {
            listener?.onDownloadCompleted(coord, version, moduleFileName)
        }
        return null
    }

    /**
     * Resolves dynamic versions (like [1.0, 2.0)) to a list of concrete versions.
     */
    private suspend fun resolveDynamicVersion(coord: MavenCoordinate, listener: ResolutionListener? = null): List<String> {
        // Example: group "org.example" and artifact "lib" give
        // "org/example/lib/maven-metadata.xml".
        val group = coord.groupId.replace('.', '/')
        val metadataPath = "$group/${coord.artifactId}/maven-metadata.xml"

        for (repo in repositories) {
            val result = client.fetchFile(repo, metadataPath)

            when (result) {
                is RepositoryClient.FetchResult.Success -> {
                    // The first repository that serves the metadata decides the result, even if it
                    // lists no versions. Returning inside use still closes the stream.
                    result.stream.use { stream ->
                        return MavenMetadataParser.parse(stream).versions
                    }
                }

                is RepositoryClient.FetchResult.Error -> listener?.reportFetchError(coord, "maven-metadata", metadataPath, repo, result.message, result.cause)
                is RepositoryClient.FetchResult.NotFound -> {
                    // Local repository: list the version directories that physically exist
                    if (repo.isLocal) {
                        // For a local repository without metadata, every subdirectory name under
                        // the artifact directory is taken as a version.
                        val localDir = client.getLocalFile(repo.url)
                        val artifactDir = File(localDir, "$group/${coord.artifactId}")
                        // A missing artifact directory moves on to the next repository.
                        if (!artifactDir.exists() || !artifactDir.isDirectory) continue
                        val versions =
                            artifactDir.listFiles(FileFilter { file -> file.isDirectory })
                                ?.map { it.name }
                        // An empty listing also moves on, so only a non-empty list is returned.
                        if(!versions.isNullOrEmpty()) return versions
                    }
                }
                else -> {}
            }
        }
        // An empty list tells the caller that no repository offered versions, and the range string
        // is kept.
        return emptyList()
    }
}
