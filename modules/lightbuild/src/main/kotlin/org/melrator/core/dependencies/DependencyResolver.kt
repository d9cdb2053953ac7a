package org.melrator.core.dependencies

import java.io.File
import org.melrator.core.dependencies.cache.LocalCache
import org.melrator.core.dependencies.graph.DependencyGraphBuilder
import org.melrator.core.dependencies.graph.DependencyMetadataCache
import org.melrator.core.dependencies.graph.DependencyNode
import org.melrator.core.dependencies.model.Dependency
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.ResolvedLibrary
import org.melrator.core.dependencies.network.ArtifactDownloader
import org.melrator.core.dependencies.network.RepositoryClient

/**
 * Resolves a dependency graph from [repositories] and downloads it into the cache in [cacheDir]:
 * [DependencyGraphBuilder] builds the graph, [ArtifactDownloader] fetches the chosen versions.
 * Metadata is shared between the resolutions of one resolver.
 */
class DependencyResolver(
  val cacheDir: File,
  val repositories: List<MavenRepository>,
  private val client: RepositoryClient = RepositoryClient(),
) {
  val cache = LocalCache(cacheDir)
  private val metadataCache = DependencyMetadataCache()

  /** The graph, the version chosen for each coordinate, and the downloaded libraries. */
  data class Resolution(
    val nodes: Collection<DependencyNode>,
    val versions: Map<MavenCoordinate, String>,
    val libraries: List<ResolvedLibrary>,
  )

  suspend fun resolve(roots: List<Dependency.Maven>, context: ResolutionContext, listener: ResolutionListener?): Resolution {
    val nodes = DependencyGraphBuilder(client, repositories, metadataCache, cache).build(roots, context, listener)
    val versions = nodes
      .filter { !it.isConstraintOnly || it.isPlatform || it.forceInclude }
      .mapNotNull { node -> node.resolvedVersion?.let { node.coordinate to it } }
      .toMap()
    val libraries = ArtifactDownloader(cache, client, repositories).downloadAll(nodes, versions, listener)
    return Resolution(nodes, versions, libraries)
  }
}
