/*
 * Immutable record joining a begin and end endpoint with an id and delay in nanoseconds.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices

data class Flow(val id: Long,
                val begin: FlowEndpoint,
                val end: FlowEndpoint,
                val delayNs: Long) {



}
