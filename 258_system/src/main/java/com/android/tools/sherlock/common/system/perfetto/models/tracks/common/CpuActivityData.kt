package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

/** Represents cpu utilization/slices for a CpuActivityTrack */
class CpuActivityData private constructor(request: Track.DataRequest) : Track.Data(request) {

  /** Determines which of the data fields are populated. */
  lateinit var kind: Kind

  /** Length of a bucket in ns. Only used for [Kind.SUMMARY] */
  var bucketDurationNs: Long = 0L

  /** Contains utilization data for buckets within the track. Only used for [Kind.SUMMARY]. */
  var utilizations: DoubleArray? = null

  /**
   * Contains concatenated thread ids for buckets within the track. Only used for [Kind.SUMMARY].
   */
  var concatenatedThreadIds: List<String>? = null

  /**
   * Contains slices ids for a time range within the track. Only used for [Kind.SLICE].
   */
  var sliceIds: LongArray? = null

  /** Contains slice start times for a time range within the track. Only used for [Kind.SLICE]. */
  var starts: LongArray? = null

  /** Contains slice end times for a time range within the track. Only used for [Kind.SLICE]. */
  var ends: LongArray? = null

  /** Contains lane ids for slices within the track. Only used for [Kind.SLICE]. */
  var laneIds: IntArray? = null

  /** Contains utids for slices within the track. Only used for [Kind.SLICE]. */
  var utids: LongArray? = null

  /** Data for the whole Cpu of a plot in the cpu activity track showing utilization over time. */
  constructor(
    request: Track.DataRequest,
    bucketDurationNs: Long,
    utilizations: DoubleArray
  ) : this(request) {
    // The primary constructor is private, so every instance passes through a constructor that sets
    // the lateinit kind; reading it unset would throw.
    this.kind = Kind.SUMMARY
    this.bucketDurationNs = bucketDurationNs
    this.utilizations = utilizations
  }

  /**
   * Data for a plot in the cpu activity track that also carries the thread ids of each bucket.
   */
  constructor(
    request: Track.DataRequest,
    bucketDurationNs: Long,
    concatenatedIds: List<String>,
    utilizations: DoubleArray
  ) : this(request, bucketDurationNs, utilizations) {
    // Delegation first sets the summary fields, then adds the thread ids, so kind stays SUMMARY.
    this.concatenatedThreadIds = concatenatedIds
  }

  /** Data for activity slices under cpu tracks. */
  constructor(
    request: Track.DataRequest,
    ids: LongArray,
    starts: LongArray,
    ends: LongArray,
    laneIds: IntArray?,
    utids: LongArray
  ) : this(request) {
    // The slice arrays describe one slice per index; fields of the other kind stay null.
    this.kind = Kind.SLICE
    this.sliceIds = ids
    this.starts = starts
    this.ends = ends
    // Lane ids are optional and stay null when the overload below is used.
    this.laneIds = laneIds
    this.utids = utids
  }

  /**
   * Slice data without lane ids.
   */
  constructor(
    request: Track.DataRequest,
    ids: LongArray,
    starts: LongArray,
    ends: LongArray,
    utids: LongArray
  ) : this(request, ids, starts, ends, null, utids)

  enum class Kind {
    SUMMARY,
    SLICE,
  }
}
