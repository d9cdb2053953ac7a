package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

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
}
