/*
 * Stores Perfetto track query results, keyed by track identity, sampling interval and time range.
 * Values are held softly, so the garbage collector may drop them under memory pressure. A lookup
 * first tries the exact key. If that misses, it scans every entry for one from the same track
 * whose range covers the request at an equal or finer interval.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

import com.google.common.cache.Cache
import com.google.common.cache.CacheBuilder

/** A simple soft cache to store Perfetto query results. */
class TrackDataCache {
  private val cache: Cache<TrackDataRequest, Track.Data> =
    CacheBuilder.newBuilder().softValues().build()

  fun <D : Track.Data> getIfPresent(track: Track<D>, req: Track.DataRequest): D? {
    cache.getIfPresent(TrackDataRequest(track, req))?.let {
      @Suppress("UNCHECKED_CAST")
      return it as D
    }

    // Loop through the cache to find a request which is not exactly the same, but may be compatible
    for ((key, value) in cache.asMap()) {
      with(key) {
        // For example, data cached at 10ns over 0..1000 can answer a request for 20ns over
        // 100..900.
        if (
          this.track === track &&
            samplingIntervalNs <= req.samplingIntervalNs &&
            start <= req.range.startNs &&
            end >= req.range.endNs
        ) {
          @Suppress("UNCHECKED_CAST")
          return value as D
        }
      }
    }
    return null
  }

  fun <D : Track.Data> put(track: Track<D>, req: Track.DataRequest, data: D) {
    cache.put(TrackDataRequest(track, req), data)
  }

  private inner class TrackDataRequest(
    internal val track: Track<*>,
    req: Track.DataRequest,
  ) {
    /**
     * These values are copied out of the request, so equality depends only on these numbers.
     */
    internal val samplingIntervalNs = req.samplingIntervalNs
    internal val start = req.range.startNs
    internal val end = req.range.endNs

    override fun hashCode(): Int {
      return ((track.hashCode() * 31 + samplingIntervalNs.hashCode()) * 31) + start.hashCode() +
        end.hashCode()
    }

    override fun equals(other: Any?): Boolean {
      if (other === this) {
        return true
      }
      if (other !is TrackDataRequest) {
        return false
      }
      // Tracks are compared by reference, which matches the identity test in the fallback scan.
      return track === other.track &&
        samplingIntervalNs == other.samplingIntervalNs &&
        start == other.start &&
        end == other.end
    }
  }
}
