package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandlerForTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine
import com.android.tools.sherlock.common.system.perfetto.query.ScreenshotData

/**
 * The slices of one frame event: rows of the slice table on the event's tracks, each with the
 * frame number it belongs to (its `frame_number` arg, else its name read as a number, else -1).
 */
class FrameEventsSliceDataHandler(qe: QueryEngine, event: FrameInfo.Event) :
  SliceDataHandlerForTrack<FrameEventsTrack.Data>(qe, "slice", event.trackIds) {

  enum class FrameEventsColumns(override val colName: String) : SliceColumn {
    FRAME_NUMBER("frame_number");

    /** Extra columns follow the standard ones in the result set. */
    override val columnIndex: Int
      get() = Slices.StandardSliceColumns.entries.size + ordinal
  }

  /** The screenshots of the trace's frames by frame number; new data carries the current map. */
  @Volatile var screenshots: Map<Long, ScreenshotData> = emptyMap()

  override val extraDataColumns: List<SliceColumn>
    get() = FrameEventsColumns.entries

  override val visualizationExtraColumns: List<SliceColumn>
    get() = FrameEventsColumns.entries

  override fun getColumnDefinition(column: SliceColumn): String =
    if (column == FrameEventsColumns.FRAME_NUMBER) {
      "COALESCE(EXTRACT_ARG(arg_set_id, 'frame_number'), CASE WHEN name GLOB '[0-9]*' AND name NOT GLOB '*[^0-9]*' THEN CAST(name AS INT) END, -1)"
    } else super.getColumnDefinition(column)

  override fun createData(request: Track.DataRequest, rows: Int) = FrameEventsTrack.Data(request, rows, screenshots)

  override fun populateExtraData(data: FrameEventsTrack.Data, row: QueryEngine.Row, idx: Int) {
    data.frameNumbers[idx] = if (row.isNull(6)) -1 else row.getLong(6)
  }

  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices = FrameEventsSlices(row, args, flows)

  override fun buildSlices(result: QueryEngine.Result): Slices = FrameEventsSlices(result)

  /** Frame event slices; [selectedFrameNumbers] are the frames they belong to. */
  class FrameEventsSlices : Slices {
    val selectedFrameNumbers: Set<Long>

    constructor(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows) : super(row, args, flows, "Frame event") {
      selectedFrameNumbers = setOf(row.getLong(FrameEventsColumns.FRAME_NUMBER.columnIndex))
    }

    constructor(result: QueryEngine.Result) : super(result, "Frame events") {
      val numbers = mutableSetOf<Long>()
      result.forEachRow { _, row -> numbers.add(row.getLong(FrameEventsColumns.FRAME_NUMBER.columnIndex)) }
      selectedFrameNumbers = numbers
    }
  }
}
