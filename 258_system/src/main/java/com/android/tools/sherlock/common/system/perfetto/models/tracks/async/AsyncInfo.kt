package com.android.tools.sherlock.common.system.perfetto.models.tracks.async

/**
 * The async slices of one process under one name. Each process track with that name is a [Layer],
 * drawn below the layers before it: its slice depths start at [Layer.depthOffset].
 */
data class AsyncInfo(val upid: Long, val name: String, val layers: List<Layer>) {
  data class Layer(val trackId: Long, val depthOffset: Int)
}
