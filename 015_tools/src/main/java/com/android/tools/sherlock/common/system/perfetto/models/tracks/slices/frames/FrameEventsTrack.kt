package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.TrackTraceData
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.MipmappedSliceTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.ScreenshotData
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.awt.image.BufferedImage

/** The slices of one Surface Flinger frame event of a layer. */
class FrameEventsTrack(qe: QueryEngine, val layerName: String, val event: FrameInfo.Event) :
  MipmappedSliceTrack<FrameEventsTrack.Data>(qe, "frame_${layerName}_${event.name}") {

  override val sliceDataHandler = FrameEventsSliceDataHandler(qe, event)

  override val managedTrackIds: Set<Long>
    get() = event.trackIds.toSet()

  override val traceData: TrackTraceData
    get() = TrackTraceData.ofTrackIds(managedTrackIds)

  override val selectionType: Selection.Kind
    get() = Selection.Kind.frameEvents

  override fun computeData(request: Track.DataRequest): ListenableFuture<Data> = sliceDataHandler.computeData(request)

  /** The "On Display" event is the one frames are shown by (and the one with screenshots). */
  fun isOnDisplayFrameEvent(): Boolean = event.name == ON_DISPLAY_EVENT_NAME

  /** The trace's screenshots by frame number, drawn with this event's slices. */
  var screenshots: Map<Long, ScreenshotData>
    get() = sliceDataHandler.screenshots
    set(value) {
      sliceDataHandler.screenshots = value
    }

  /** The screenshot of the given frame, or null when the trace has none for it. */
  fun getFullScreenshot(frameNumber: Long): ListenableFuture<BufferedImage?> =
    Futures.immediateFuture(screenshots[frameNumber]?.image)

  /** Slice data with each slice's frame number and args, and the screenshots of the frames. */
  class Data(request: Track.DataRequest, rows: Int, val screenshots: Map<Long, ScreenshotData>) :
    SliceDataHandler.Data(request, rows) {
    val frameNumbers = LongArray(rows) { -1 }
    val args = Array(rows) { ArgSet.EMPTY }

    val originalDursNs: LongArray
      get() = originalDurs
  }

  companion object {
    const val ON_DISPLAY_EVENT_NAME = "On Display"

    fun forFrameEvent(qe: QueryEngine, layerName: String, event: FrameInfo.Event) = FrameEventsTrack(qe, layerName, event)
  }
}
