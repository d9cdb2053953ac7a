package com.android.tools.sherlock.common.system.perfetto.models.tracks.common

/**
 * Defines mappings for the different grouping / formation of [Track]s.
 *
 * @param flattenGpuGroup Default false - disables flattening of GPU grouping.
 * @param flattenGpuCountersGroup Default false - by default, GPU counter and GPU work periods are
 *   grouped into their own subheaders. If another component has already split GPU counters from GPU
 *   work periods, then this value should be set to true in order to "flatten out" the GPU counters
 *   tracks into direct descendants of the ROOT trace node.
 * @param expandGpuCounters Default false - by default, all gpu counters are grouped under an
 *   expandable header. Setting this value to true will move all counter tracks to a root-level
 *   child of the timeline (alongside other groups like GPU counters).
 */
data class TrackBuilderConfig(
    val flattenGpuGroup: Boolean = false,
    val flattenGpuCountersGroup: Boolean = false,
    val expandGpuCounters: Boolean = false,
)
