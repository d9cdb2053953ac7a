package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.SingleCounterTrack
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.views.utils.Units

/**
 * A CPU's frequency over time: the counter [CpuInfo.Cpu.freqId] names, in kHz, drawn against the
 * CPU's highest frequency.
 */
class CpuFrequencyTrack(qe: QueryEngine, val cpu: CpuInfo.Cpu) :
  SingleCounterTrack(
    qe,
    CounterInfo(
      id = cpu.freqId,
      type = CounterInfo.Type.Cpu,
      ref = cpu.id.toLong(),
      name = "CPU ${cpu.id} Frequency",
      unit = Units.KHZ,
      maximum = cpu.maxFreqKHz.toDouble(),
    ),
  )
