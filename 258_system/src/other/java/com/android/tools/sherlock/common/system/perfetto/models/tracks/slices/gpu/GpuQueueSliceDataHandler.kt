/*
 * Queries the gpu_slice table for a fixed set of track ids and shifts each track's slice depth by
 * that track's offset, so several tracks share one depth space. Seven GPU columns follow the
 * standard slice columns. populateExtraData stores submission ids and retitles slices at an offset
 * depth using render pass and render target names. GpuSlices keeps one RenderStageInfo per row, in
 * row order.
 */
package com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.gpu

import com.android.tools.sherlock.common.system.perfetto.models.tracks.common.Track
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.ArgSet
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceColumn
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceDataHandlerForTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.SliceFlows
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.Slices
import com.android.tools.sherlock.common.system.perfetto.query.QueryEngine

/**
 * Query handler for the gpu_slice table
 *
 * Each track_id is offset such that the depth is [depth + offset'] to provide unique depth values.
 */
open class GpuQueueSliceDataHandler(qe: QueryEngine, private val trackIdOffsets: Map<Long, Int>) :
  SliceDataHandlerForTrack<GpuQueueSliceDataHandler.Data>(
    qe,
    GPU_SLICE_TABLE_NAME,
    trackIdOffsets.keys.toList()) {

  companion object {
    private const val GPU_QUEUE_TITLE = "GPU Queue Events"
    private const val GPU_SLICE_TABLE_NAME = "gpu_slice"
    /**
     * A slice whose title is one of these names is renamed to its render pass name in
     * populateExtraData.
     */
    private val RENDER_PASS_SLICE_NAMES =
      listOf("Surface", "RenderPass", "vertex", "fragment", "non-fragment", "Vertex", "Fragment")
  }

  /**
   * Enum of additional GPU slice columns.
   */
  enum class GpuColumns(override val colName: String) : SliceColumn {
    RENDER_TARGET("render_target"),
    RENDER_TARGET_NAME("render_target_name"),
    RENDER_PASS("render_pass"),
    RENDER_PASS_NAME("render_pass_name"),
    COMMAND_BUFFER("command_buffer"),
    COMMAND_BUFFER_NAME("command_buffer_name"),
    SUBMISSION_ID("submission_id");

    /**
     * Extra columns are numbered after all standard columns: with N standard columns,
     * RENDER_TARGET gets index N and SUBMISSION_ID gets N + 6.
     */
    override val columnIndex: Int
      get() = Slices.StandardSliceColumns.values().size + ordinal
  }

  /**
   * Data class for the GPU Queue table in perfetto. This class provides the
   * [SliceDataHandler.Data] objects with GPU Queue specific columns and additional information
   * based on the [GpuColumns] enum.
   */
  class Data(request: Track.DataRequest, size: Int) : SliceDataHandler.Data(request, size) {
    /**
     * Has one entry per row, indexed by the row index passed to populateExtraData.
     */
    var submissionIds = LongArray(size)
  }

  /** Slices implementation specific for GPU Queue events. */
  inner class GpuSlices : Slices {
    private val renderStageInfos: MutableList<RenderStageInfo> = ArrayList()

    constructor(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows) : super(
      row,
      args,
      flows,
      GPU_QUEUE_TITLE
    ) {
      renderStageInfos.add(extractRenderStageInfo(row))
    }

    constructor(result: QueryEngine.Result) : super(result, GPU_QUEUE_TITLE) {
      // Adds one entry per row in iteration order, so entry i pairs with the i-th row of the
      // result.
      result.forEachRow { _: Int, row: QueryEngine.Row ->
        renderStageInfos.add(extractRenderStageInfo(row))
      }
    }

    private fun extractRenderStageInfo(row: QueryEngine.Row): RenderStageInfo =
      RenderStageInfo(
        row.getLong(selectionQueryColumnIndex(GpuColumns.RENDER_TARGET)),
        row.getString(selectionQueryColumnIndex(GpuColumns.RENDER_TARGET_NAME)),
        row.getLong(selectionQueryColumnIndex(GpuColumns.RENDER_PASS)),
        row.getString(selectionQueryColumnIndex(GpuColumns.RENDER_PASS_NAME)),
        row.getLong(selectionQueryColumnIndex(GpuColumns.COMMAND_BUFFER)),
        row.getString(selectionQueryColumnIndex(GpuColumns.COMMAND_BUFFER_NAME)),
        row.getLong(selectionQueryColumnIndex(GpuColumns.SUBMISSION_ID)))

    /**
     * Indices at or past the list size return EMPTY instead of throwing.
     */
    fun getRenderStageInfoAt(index: Int): RenderStageInfo =
      if (index < renderStageInfos.size) renderStageInfos[index] else RenderStageInfo.EMPTY
  }

  /**
   * Each index is resolved once on first use and then reused for every row; these three match the
   * visualization extra columns.
   */
  private val colRenderTargetNameIdx by lazy { unifiedQueryColumnIndex(GpuColumns.RENDER_TARGET_NAME) }
  private val colRenderPassNameIdx by lazy { unifiedQueryColumnIndex(GpuColumns.RENDER_PASS_NAME) }
  private val colSubmissionIdIdx by lazy { unifiedQueryColumnIndex(GpuColumns.SUBMISSION_ID) }

  override fun getColumnDefinition(col: SliceColumn) =
    when (col) {
      Slices.StandardSliceColumns.DEPTH -> {
        // Builds an SQL CASE that gives each listed track its offset plus the row depth, e.g.
        // offsets {5→0, 7→10} give CASE track_id WHEN 5 THEN 0 + depth WHEN 7 THEN 10 + depth ELSE
        // 0 END; an empty map leaves only ELSE 0.
        val caseStatement = StringBuilder("CASE track_id ")
        for ((id, offset) in trackIdOffsets) {
          caseStatement.append("WHEN $id THEN $offset + depth ")
        }
        caseStatement.append("ELSE 0 END")
        caseStatement.toString()
      }
      // Every row gets the same empty SQL string literal as its category.
      Slices.StandardSliceColumns.CATEGORY -> "''"
      else -> super.getColumnDefinition(col)
    }

  override fun createData(request: Track.DataRequest, size: Int) = Data(request, size)

  override fun getExtraDataColumns(): List<SliceColumn> = GpuColumns.values().asList()

  override fun getVisualizationExtraColumns(): List<SliceColumn> =
    listOf(GpuColumns.RENDER_TARGET_NAME, GpuColumns.SUBMISSION_ID, GpuColumns.RENDER_PASS_NAME)

  override fun populateExtraData(data: Data, row: QueryEngine.Row, idx: Int) {
    data.submissionIds[idx] = row.getLong(colSubmissionIdIdx)

    // Only rows whose computed depth equals some track's offset are retitled, such as a depth-0
    // slice on a track with offset 10 (10 + 0).
    if (trackIdOffsets.containsValue(data.depths[idx])) {
      // Update the slice title if the name of the slice is in an predefined list
      // and if the renderpass name exists.
      val renderPassName = row.getString(colRenderPassNameIdx)
      // The list check runs on the title before the bracketed suffix below is added, so a
      // RenderPass slice with pass name Main becomes Main.
      if (renderPassName!!.isNotEmpty() && RENDER_PASS_SLICE_NAMES.contains(data.titles[idx])) {
        data.titles[idx] = renderPassName
      }

      // Append the render target name to end of the slice if it exists.
      val renderTargetName = row.getString(colRenderTargetNameIdx)
      if (renderTargetName!!.isNotEmpty()) {
        // Continuing the example, render target FB1 gives Main [FB1]; an empty target name leaves
        // the title unchanged.
        data.titles[idx] = "${data.titles[idx]} [$renderTargetName]"
      }
    }
  }

  /**
   * The single-row form keeps exactly one RenderStageInfo, at index 0.
   */
  override fun buildSlices(row: QueryEngine.Row, args: ArgSet, flows: SliceFlows): Slices =
    GpuSlices(row, args, flows)

  override fun buildSlices(result: QueryEngine.Result): Slices = GpuSlices(result)
}
