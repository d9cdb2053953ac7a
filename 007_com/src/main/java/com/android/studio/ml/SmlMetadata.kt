/*
 * Holds tracing and experiment data for one model response; every field has a default, so NONE and
 * the shorter constructors leave the unset fields empty or null.
 */
package com.android.studio.ml

import com.google.labs.aida.proto.ResponseMetadata

/** Metadata for a Studio ML model response. */
data class SmlMetadata(
  val traceId: Long = 0,
  val experimentIds: List<Int> = emptyList(),
  val backendSpecificData: Any? = null,
  val agentTaskId: String? = null,
  val modelProviderId: String? = null,
  val modelId: String? = null,
) {

  /**
   * Copies only the RPC global id and the server experiment ids; the other fields stay null.
   */
  constructor(
    metadata: ResponseMetadata
  ) : this(metadata.rpcGlobalId, metadata.serverExperimentIdsList)

  constructor (traceId: Long) : this(traceId, emptyList())

  companion object {
    @JvmField
    val NONE: SmlMetadata = SmlMetadata()
  }
}
