/*
 * Registers a trace's CPU tracks with the model builder. It adds one scheduling track per CPU, a
 * frequency track for each CPU that reports frequency, and utilization tracks grouped by cluster,
 * each set under a titled label group. buildTracks returns without adding anything when there is
 * no CPU info or no CPUs. Child tracks name their parent group by id before that group itself is
 * added.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.cpu

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.perfetto.models.CpuInfo
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackBuilder
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackKind
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.TitlePanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackUiFactory
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuFrequencyPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuSchedPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuUtilPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.cpu.CpuUtilSummaryPanel

import org.jetbrains.annotations.VisibleForTesting

object CpuTrackBuilder : TrackBuilder {
  private const val CPU_SCHED_LABEL_GROUP_NAME = "CPU Scheduling"

  @VisibleForTesting
  const val CPU_SCHED_LABEL_GROUP_ID = "cpu_sched_group"

  @VisibleForTesting
  const val CPU_UTIL_LABEL_GROUP_ID = "cpu_util_group"

  @VisibleForTesting
  const val CPU_UTIL_LABEL_GROUP_NAME = "CPU Utilization"

  @VisibleForTesting
  const val CPU_FREQ_LABEL_GROUP_ID = "cpu_freq_group"

  private const val CPU_FREQ_LABEL_GROUP_NAME = "CPU Frequency"

  override fun buildTracks(data: PerfettoModel.Data.Builder) {
    val cpuInfo = data.cpuInfo ?: return
    if (!cpuInfo.hasCpus) {
      return
    }
    // This is set once any CPU gets a frequency track, so the frequency label group is created
    // only when it will have children.
    var hasAnyFrequency = false

    // Track(s) for CPU Sched
    for (cpu in cpuInfo.cpus) {
      // Each CPU gets its own sched track; the track's id becomes the row id, and the panel lambda
      // captures the track.
      val schedTrack = CpuSchedTrack(data.qe, cpu)
      data.tracks.addTrack(
        parent = CPU_SCHED_LABEL_GROUP_ID,
        id = schedTrack.id,
        name = "CPU ${cpu.id}",
        TrackUiFactory.single(
          { state ->
            CpuSchedPanel(
              state,
              schedTrack,
            )
          },
          false,
          RenderContext.Truncate.LEFT,
        ),
        kind = TrackKind.CPU_SCHED,
      )

      if (cpu.hasFrequency) {
        val freqTrack = CpuFrequencyTrack(data.qe, cpu)
        data.tracks.addTrack(
          parent = CPU_FREQ_LABEL_GROUP_ID,
          id = freqTrack.id,
          name = "CPU ${cpu.id} Frequency",
          TrackUiFactory.single(
            { state ->
              CpuFrequencyPanel(
                state,
                freqTrack,
              )
            },
            false,
            RenderContext.Truncate.LEFT,
          ),
          kind = TrackKind.CPU_FREQ,
        )
        hasAnyFrequency = true
      }
    }
    // CPUs with an empty clusterType share one "unknown" bucket; groupBy keeps keys in first-seen
    // order, which sets the order of the cluster groups.
    val cpusByCluster = cpuInfo.cpus.groupBy { cpu: CpuInfo.Cpu ->
      if (cpu.clusterType.isEmpty()
      ) {
        "unknown"
      } else {
        cpu.clusterType
      }
    }
    // Track(s) for CPU Utilization
    // Add Utilization Label Group
    data.tracks.addLabelGroup(
      parent = null,
      id = CPU_UTIL_LABEL_GROUP_ID,
      CPU_UTIL_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(CPU_UTIL_LABEL_GROUP_NAME) }, true),
      TrackKind.CPU_UTIL_SUMMARY,
    )

    // Generate summary tracks and track + group
    for ((key, cpus) in cpusByCluster) {
      // There is one summary track per cluster key, built over only that cluster's CPUs; for
      // example, key "big" gives cpu_util_summary_big.
      val summaryTrackId = "cpu_util_summary_$key"
      val summary = CpuUtilSummaryTrack(data.qe, summaryTrackId, cpus)

      // The per-CPU utilization tracks take summary.id as their parent; the matching label group
      // is added just below.
      addCpuUtilTracks(data, summary.id, cpus)

      // The "unknown" bucket is labelled "All CPUs", and any other key is labelled "Cluster
      // 'key'".
      val labelGroupName = if (key == "unknown") "All CPUs" else "Cluster '${key}'"
      // This group is nested under the top-level utilization group and reuses the summary track's
      // id, so the per-CPU tracks added above fall inside it.
      data.tracks.addLabelGroup(
        CPU_UTIL_LABEL_GROUP_ID,
        summary.id,
        labelGroupName,
        TrackUiFactory.group({ state, _, _ -> CpuUtilSummaryPanel(state, summary) }, false),
        TrackKind.CPU_UTIL_SUMMARY,
      )
    }

    // Add Sched Label Group
    data.tracks.addLabelGroup(
      // Nothing above the cpu sched track group
      parent = null,
      id = CPU_SCHED_LABEL_GROUP_ID,
      CPU_SCHED_LABEL_GROUP_NAME,
      TrackUiFactory.group({ TitlePanel(CPU_SCHED_LABEL_GROUP_NAME) }, true),
      TrackKind.CPU_SCHED,
    )

    // Add Frequency Label Group
    if (hasAnyFrequency
    ) {
      // Nothing above the cpu freq track group
      data.tracks.addLabelGroup(
        null,
        CPU_FREQ_LABEL_GROUP_ID,
        CPU_FREQ_LABEL_GROUP_NAME,
        TrackUiFactory.group({ TitlePanel(CPU_FREQ_LABEL_GROUP_NAME) }, true),
        TrackKind.CPU_FREQ,
      )
    }
  }

  /**
   * Adds one utilization track under summaryId for each CPU in the list, which is a single
   * cluster's CPUs from the groupBy.
   */
  private fun addCpuUtilTracks(data: PerfettoModel.Data.Builder, summaryId: String, cpus: List<CpuInfo.Cpu>) {
    for (cpu in cpus) {
      val usageTrack = CpuUtilTrack(data.qe, cpu)
      data.tracks.addTrack(
        parent = summaryId,
        id = usageTrack.id,
        name = "CPU ${cpu.id}",
        TrackUiFactory.single(
          { state ->
            CpuUtilPanel(
              state,
              usageTrack,
            )
          },
          false,
          RenderContext.Truncate.LEFT,
        ),
        kind = TrackKind.CPU_UTIL,
      )
    }
  }
}
