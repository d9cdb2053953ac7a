package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.models.PerfettoModel
import com.android.tools.sherlock.common.system.utils.MoreFutures
import com.google.common.util.concurrent.ListenableFuture

/** The frame events of the trace's surface layers (SurfaceFlinger). */
data class FrameInfo(val layers: List<Layer>) {
  val layerCount: Int
    get() = layers.size

  /** A surface layer and its phase and buffer events. */
  data class Layer(val layerName: String, val phaseEvents: List<Event>, val bufferEvents: List<Event>) {
    val numEvents: Int
      get() = phaseEvents.size + bufferEvents.size
  }

  /** One event of a layer, on the tracks [trackIds], with the frame rate and frame time it shows. */
  data class Event(
    val name: String,
    val tooltip: String,
    val viewName: String,
    val trackIds: List<Long>,
    val avgIntervalNs: Long = 0,
    val minFps: Double = 0.0,
    val maxFps: Double = 0.0,
    val avgFps: Double = 0.0,
    val minFrameTime: Double = 0.0,
    val maxFrameTime: Double = 0.0,
    val avgFrameTime: Double = 0.0,
    /** The number of slice rows the event's slices use. */
    val maxDepth: Int = 1,
  )

  companion object {
    /** The classifications of the frame event tracks: a layer's phase events and its buffer events (a track per buffer). */
    const val PHASE_TRACKS = "frame_phase"
    const val BUFFER_TRACKS = "frame_buffer"

    /** The events of each layer: an event is the tracks of one name, with the slice rows they use. */
    private const val FRAME_EVENTS_QUERY =
      """
      SELECT layer, kind, name, GROUP_CONCAT(id), MAX(depth) FROM (
        SELECT t.id, EXTRACT_ARG(t.dimension_arg_set_id, 'layer_name') AS layer, t.classification AS kind, t.name,
          MAX(s.depth) + 1 AS depth
        FROM track t JOIN slice s ON s.track_id = t.id
        WHERE t.classification IN ('$PHASE_TRACKS', '$BUFFER_TRACKS') GROUP BY t.id)
      GROUP BY layer, kind, name ORDER BY layer, MIN(id)
      """

    /** The intervals between the frames each layer shows (its "On Display" slices): average, least, most, and the average rate. */
    private const val ON_DISPLAY_QUERY =
      """
      SELECT layer, AVG(iv), MIN(iv), MAX(iv), AVG(1e9 / iv) FROM (
        SELECT layer, LEAD(ts) OVER (PARTITION BY layer ORDER BY ts) - ts AS iv FROM (
          SELECT EXTRACT_ARG(t.dimension_arg_set_id, 'layer_name') AS layer, s.ts FROM slice s JOIN track t ON s.track_id = t.id
          WHERE t.classification = '$PHASE_TRACKS' AND t.name = '${FrameEventsTrack.ON_DISPLAY_EVENT_NAME}'))
      WHERE iv > 0 GROUP BY layer
      """

    /**
     * Lists the layers and their frame events; with none, [PerfettoModel.Data.Builder.frame] stays unset.
     *
     * @return a [ListenableFuture] with the updated data builder.
     */
    fun listFrameInfo(data: PerfettoModel.Data.Builder): ListenableFuture<PerfettoModel.Data.Builder> =
      MoreFutures.transformAsync(data.qe.query(FRAME_EVENTS_QUERY)) { events ->
        MoreFutures.transform(data.qe.query(ON_DISPLAY_QUERY)) { intervals ->
          val onDisplay = mutableMapOf<String, Event>()
          intervals.forEachRow { _, r ->
            val (avg, min, max) = Triple(r.getDouble(1), r.getDouble(2), r.getDouble(3))
            onDisplay[r.getString(0)] =
              Event(FrameEventsTrack.ON_DISPLAY_EVENT_NAME, "", "", emptyList(), avg.toLong(), 1e9 / max, 1e9 / min, r.getDouble(4),
                    min / 1e6, max / 1e6, avg / 1e6)
          }
          val layers = LinkedHashMap<String, Pair<MutableList<Event>, MutableList<Event>>>()
          events.forEachRow { _, r ->
            val (layer, kind, name) = Triple(r.getString(0), r.getString(1), r.getString(2))
            val trackIds = r.getString(3).split(',').map { it.trim().toLong() }
            val stats = onDisplay[layer]?.takeIf { kind == PHASE_TRACKS && name == FrameEventsTrack.ON_DISPLAY_EVENT_NAME } ?: Event(name, "", "", trackIds)
            val event = stats.copy(
              tooltip = "$name (${if (kind == PHASE_TRACKS) "phase" else "buffer"} event of $layer)",
              viewName = "(SELECT id, ts FROM slice WHERE track_id IN (${trackIds.joinToString()}))",
              trackIds = trackIds,
              maxDepth = r.getInt(4),
            )
            val (phase, buffer) = layers.getOrPut(layer) { mutableListOf<Event>() to mutableListOf() }
            (if (kind == PHASE_TRACKS) phase else buffer).add(event)
          }
          if (layers.isNotEmpty()) data.frame = FrameInfo(layers.map { (name, events) -> Layer(name, events.first, events.second) })
          data
        }
      }
  }
}
