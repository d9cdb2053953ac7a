package com.android.tools.sherlock.common.system.perfetto.models

/** The CPUs of the trace, in CPU order. */
class CpuInfo(val cpus: List<Cpu>) {
  val count: Int
    get() = cpus.size

  val hasCpus: Boolean
    get() = cpus.isNotEmpty()

  fun getById(id: Int): Cpu? = cpus.firstOrNull { it.id == id }

  /**
   * One CPU: [id] is the CPU number in the trace, [index] its position in [cpus]. [freqId] is the id of
   * its frequency counter track, -1 when it reports no frequency.
   */
  data class Cpu(
    val id: Int,
    val index: Int,
    val clusterType: String,
    val freqId: Long = -1,
    val maxFreqKHz: Long = 0,
  ) {
    val hasFrequency: Boolean
      get() = freqId >= 0
  }

  companion object {
    val EMPTY = CpuInfo(emptyList())
  }
}
