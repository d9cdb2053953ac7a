package org.melrator.core.dependencies

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/** Progress and problems of resolving and downloading a dependency graph. */
interface ResolutionListener : ProblemReporter {
  /** Resolution code names the first parameter `problemId`. */
  override fun report(
    problemId: String,
    severity: Severity,
    message: String,
    cause: Throwable?,
    location: ProblemLocation?,
    detail1: Any?,
    detail2: Any?,
  )

  fun onResolutionProgress(changedVersions: Int, totalNodes: Int) {}

  fun onDownloadStarted(coordinate: MavenCoordinate, version: String, fileName: String, repository: MavenRepository) {}

  fun onDownloadProgress(coordinate: MavenCoordinate, version: String, fileName: String, bytesRead: Long, totalBytes: Long?) {}

  fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) {}
}

/** Reports that [path] could not be fetched from [repository]. */
fun ResolutionListener.reportFetchError(
  coordinate: MavenCoordinate,
  version: String,
  path: String,
  repository: MavenRepository,
  message: String,
  cause: Throwable?,
) = report("FetchError", Severity.ERROR, "Failed to fetch $coordinate:$version ($path) from ${repository.url}: $message", cause)

/** Reports that a fetched file could not be written to the cache at [cachePath]. */
fun ResolutionListener.reportStoreError(
  coordinate: MavenCoordinate,
  version: String,
  repository: MavenRepository,
  path: String,
  cachePath: File,
  message: String,
  cause: Throwable?,
) = report("DependencyCacheError", Severity.ERROR, "Failed to store $coordinate:$version ($path from ${repository.url}) in $cachePath: $message", cause)
