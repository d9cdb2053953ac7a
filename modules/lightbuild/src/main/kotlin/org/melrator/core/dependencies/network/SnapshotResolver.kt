package org.melrator.core.dependencies.network

import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.metadata.MavenMetadataParser
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Turns a -SNAPSHOT version into the file-name version of its latest build ("1.0-20240101.120000-3"),
 * read from the version folder's maven-metadata.xml, with the repository that has it. A release
 * version, or a snapshot without metadata (as in a local repository), stays as it is with no
 * repository.
 */
object SnapshotResolver {
  fun resolveSnapshotSuffix(
    client: RepositoryClient,
    coordinate: MavenCoordinate,
    version: String,
    repositories: List<MavenRepository>,
    preferred: MavenRepository?,
    listener: ResolutionListener?,
  ): Pair<String, MavenRepository?> {
    if (!version.endsWith("-SNAPSHOT")) return version to null
    val path = "${coordinate.groupId.replace('.', '/')}/${coordinate.artifactId}/$version/maven-metadata.xml"
    for (repo in listOfNotNull(preferred) + repositories.filter { it != preferred }) {
      val result = client.fetchFile(repo, path)
      if (result is RepositoryClient.FetchResult.Success) {
        val meta = result.stream.use { MavenMetadataParser.parse(it) }
        if (meta.snapshotTimestamp != null && meta.snapshotBuildNumber != null) {
          return version.removeSuffix("SNAPSHOT") + "${meta.snapshotTimestamp}-${meta.snapshotBuildNumber}" to repo
        }
        return version to repo
      }
    }
    return version to null
  }
}
