/*
 * Holds the parsed POMs, BOM entries and combined metadata of one session in concurrent maps keyed
 * by the same (coordinate, version) pair, next to one coroutine Mutex per key for BOM and for
 * metadata work. The maps are public and carry no locking of their own; the mutexes exist so that
 * work on one key can be serialised while other keys proceed.
 */
package org.melrator.core.dependencies.graph

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Mutex
import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser
import org.melrator.core.dependencies.metadata.PomDependencyEntry
import org.melrator.core.dependencies.metadata.PomDependencyInfo
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/** Parsed metadata of one resolution session, keyed by (coordinate, version), shared between concurrent fetches. */
class DependencyMetadataCache {
  data class MetadataResult(
    val pomInfo: PomDependencyInfo?,
    val moduleInfo: GradleModuleMetadataParser.ModuleMetadata?,
    val repository: MavenRepository?,
  )

  val pomCache = ConcurrentHashMap<Pair<MavenCoordinate, String>, Pair<PomDependencyInfo?, MavenRepository?>>()
  /**
   * Each value is a Deferred: a POM result that may still be pending, which any number of
   * coroutines can await.
   */
  val pomRequests = ConcurrentHashMap<Pair<MavenCoordinate, String>, Deferred<Pair<PomDependencyInfo?, MavenRepository?>>>()
  val bomCache = ConcurrentHashMap<Pair<MavenCoordinate, String>, Map<MavenCoordinate, PomDependencyEntry>>()
  val metadataCache = ConcurrentHashMap<Pair<MavenCoordinate, String>, MetadataResult>()
  private val bomMutexes = ConcurrentHashMap<Pair<MavenCoordinate, String>, Mutex>()
  private val metadataMutexes = ConcurrentHashMap<Pair<MavenCoordinate, String>, Mutex>()

  /**
   * computeIfAbsent creates at most one Mutex per key, so concurrent callers asking for the same
   * pair always get the same instance. Mutexes are never removed, so the map grows with every key
   * requested.
   */
  fun getBomMutex(request: Pair<MavenCoordinate, String>): Mutex = bomMutexes.computeIfAbsent(request) { Mutex() }

  fun getMetadataMutex(request: Pair<MavenCoordinate, String>): Mutex = metadataMutexes.computeIfAbsent(request) { Mutex() }
}
