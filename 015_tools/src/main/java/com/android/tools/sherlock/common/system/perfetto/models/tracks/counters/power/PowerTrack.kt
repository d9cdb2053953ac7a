package com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.power

import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/** One power rail's counter, read from the counter table like any single counter. */
class PowerTrack(qe: QueryEngine, counter: CounterInfo) : SingleCounterTrack(qe, counter)
