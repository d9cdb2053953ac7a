/*
 * Draws one frame-events track of a trace timeline and handles pointer interaction on it. A render
 * pass fetches the track data and filters it to slices overlapping the visible time. It then draws
 * duration slices as labelled rectangles and zero-length events as diamonds, lays out per-frame
 * screenshots when expanded, outlines selected items and overlays the current tooltip. Mouse moves
 * either hit-test slices by row to build a text tooltip whose click updates the frame-events
 * selection, or, on an expanded on-display track below the slice row, pick the nearest frame with
 * a screenshot and fetch its full image asynchronously, showing a loading tooltip until a
 * UI-thread callback swaps in the scaled image. The hover handlers write shared mutable state (the
 * tooltip, the active screenshot request and its scaled cache, the hover flag and the pointer
 * position), which the render pass and that callback then read.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.frame

import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selectable
import com.android.tools.sherlock.common.system.perfetto.models.selection.Selection
import com.android.tools.sherlock.common.system.perfetto.models.state.PerfettoTraceState
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameEventsSliceDataHandler
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameEventsTrack
import com.android.tools.sherlock.common.system.perfetto.models.tracks.slices.frames.FrameInfo
import com.android.tools.sherlock.common.system.perfetto.query.ScreenshotData
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Area
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Loading
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Panel
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.RenderContext
import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.Tooltip
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.OutlineType
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common.SliceSelectionOutline
import com.android.tools.sherlock.common.system.views.perfetto.trace.selection.slices.SliceSelectionUtils
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.TrackPanel
import com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices.FixedSliceHeightPanel
import com.android.tools.sherlock.common.system.views.utils.SliceDisplayUtils
import com.google.common.util.concurrent.ListenableFuture
import java.awt.Color
import java.awt.Cursor
import java.awt.image.BufferedImage

/**
 * A [TrackPanel] component used to render a [FrameEventsTrack].
 */
class FrameEventsPanel(state: PerfettoTraceState,
                       private val event: FrameInfo.Event,
                       private val track: FrameEventsTrack,
                       private var isExpanded: Boolean) :
    TrackPanel<FrameEventsPanel>(state), FixedSliceHeightPanel<FrameEventsTrack>, Selectable {
  companion object {

    /**
     * Slices narrower than this many pixels are filled but left unlabelled.
     */
    private const val MIN_SLICE_WIDTH_PX = 20.0
    /**
     * Width of a zero-length event's diamond; it also sizes the diamond's outline box and is the
     * largest pixel gap at which a frame's screenshot still counts as hovered.
     */
    private const val INSTANT_EVENT_WIDTH_PX = 20.0
    private const val EVENT_HEIGHT_PX = 30.0
    private const val HOVER_MARGIN_PX = 10.0
    /**
     * Inset taken from a slice's visible width and height around its label, with half applied on
     * each side.
     */
    private const val HOVER_PADDING_PX = 4.0
    private const val EVENT_PADDING_PX = 4.0
    /**
     * Total hit width given to zero-length events, split evenly on both sides of their position.
     */
    private const val HOVER_HITBOX_MIN_WIDTH_PX = 24.0
    /**
     * Screenshots sit this far below their row's top, and a pointer y at or beyond it routes
     * hovering to screenshots on an expanded on-display track.
     */
    private const val SCREENSHOT_VERTICAL_OFFSET_PX = 34.0
    /**
     * Expanded on-display height is 34 + 44 = 78 px, covering the row plus the screenshot strip.
     */
    private const val ON_DISPLAY_EXPANDED_HEIGHT_PX = SCREENSHOT_VERTICAL_OFFSET_PX + 44.0
    /**
     * Square placeholder size for the loading tooltip when no cached screenshot supplies an aspect
     * ratio.
     */
    private const val UNLOADED_SCREENSHOT_DIMENSION_PX = 72.0
    private const val EXPECTED_FULL_SCREENSHOT_MAX_DIMENSION_PX = 242.0

    /**
     * Fits an aspect ratio (width / height) into a 242 px box along its longer side: ratio 2.0
     * gives 242 x 121, ratio 0.5 gives 121 x 242, and ratio 1.0 takes the tall branch and gives
     * 242 x 242.
     */
    private fun getExpectedTooltipDimensions(aspectRatio: Double): Pair<Double, Double> {
      return if (aspectRatio > 1.0) {
        // Wide screenshot: limit by width
        val expectedWidth = EXPECTED_FULL_SCREENSHOT_MAX_DIMENSION_PX
        expectedWidth to (expectedWidth / aspectRatio)
      } else {
        // Tall/square screenshot: limit by height
        val expectedHeight = EXPECTED_FULL_SCREENSHOT_MAX_DIMENSION_PX
        (expectedHeight * aspectRatio) to expectedHeight
      }
    }

    /**
     * Extracts the selected frame numbers from the [Selection.Kind.frameEvents] selection of the given
     * [PerfettoTraceState] if it is a [FrameEventsSliceDataHandler.FrameEventsSlices]. Returns an empty set otherwise.
     */
    private fun getSelectedFrameNumbers(state: PerfettoTraceState): Set<Long> {
      // Any other selection value yields an empty set, so frame-number matching in the render pass
      // never fires.
      return when (val selection = state.getSelection(Selection.Kind.frameEvents)) {
        is FrameEventsSliceDataHandler.FrameEventsSlices -> selection.selectedFrameNumbers
        else -> emptySet()
      }
    }
  }

  /**
   * Per-render snapshot of the slice indices overlapping the visible time, the screenshots of
   * their frames and the narrowest positive slice width in pixels.
   */
  private data class VisibleFrameRenderInfo(
    val sliceIndices: List<Int>,
    val screenshots: Map<Long, ScreenshotData>,
    val minSliceWidth: Double,
  )

  /**
   * Last pointer position recorded by a hover handler; eventHover snaps y to the top of the
   * hovered row before using it to anchor the tooltip.
   */
  private var mouseXpos: Double = 0.0
  private var mouseYpos: Double = 0.0

  /**
   * Tooltip currently shown. It is set by the hover handlers and the async screenshot callback,
   * cleared by each hover's stop, and drawn as an overlay by the render pass.
   */
  private var sliceTooltip: Tooltip? = null

  /**
   * Frame number paired with its pending full-screenshot future; when the hovered frame changes,
   * this is replaced and the old future is cancelled.
   */
  private var activeScreenshotRequest: Pair<Long, ListenableFuture<BufferedImage?>>? = null
  /**
   * Scaled copy of the active request's screenshot, cached so repeated moves over the same frame
   * scale it only once; reset whenever the request is replaced.
   */
  private var activeScaledScreenshot: BufferedImage? = null

  /**
   * True while a screenshot hover is live; the late screenshot callback does nothing once stop has
   * cleared it.
   */
  private var isHovering: Boolean = false

  override val title: String
    get() = event.name

  override val subtitle: String?
    get() = "\\b${event.name}"

  override val tooltipText: String
    get() = "\\b${event.tooltip}"

  override val sliceTrack: FrameEventsTrack
    get() = track

  override val sliceHeight: Double
    get() = EVENT_HEIGHT_PX

  override val trackHeight: Double
    get() {
      // Only the on-display track grows when expanded, to a fixed 78 px; otherwise each depth
      // level gets 30 px, so a maxDepth of 2 gives 60 px.
      return if (track.isOnDisplayFrameEvent() && isExpanded)
        ON_DISPLAY_EXPANDED_HEIGHT_PX
      else
        event.maxDepth * EVENT_HEIGHT_PX
    }

  /**
   * Changes only the flag; it takes effect on the next read of trackHeight and the next render.
   */
  fun setExpanded(isExpanded: Boolean) {
    this.isExpanded = isExpanded
  }

  override fun renderTrack(ctx: RenderContext,
                           repainter: Panel.Repainter,
                           width: Double,
                           height: Double) {
    // Data may be null while loading; the loading indicator is drawn either way, and nothing else
    // is drawn until at least one frame number exists.
    val data = track.getData(state.toRequest(), repainter.onUiThread())
    Loading.drawLoading(ctx, data, state, height)
    if (data == null || data.frameNumbers.isEmpty()) return

    renderFrameEvents(ctx, data)
  }

  private fun renderFrameEvents(ctx: RenderContext, data: FrameEventsTrack.Data) {
    // Visible slices are computed once and shared by the slice, screenshot and outline passes.
    val renderInfo = prepareVisibleFrameData(data)
    if (renderInfo.sliceIndices.isEmpty()) return

    val selectedFrameNumbers = getSelectedFrameNumbers(state)

    // Passes run as slices, screenshots, outlines, then tooltip, so each later pass draws after
    // the earlier ones; outlines are gathered during the slice pass but drawn only after the
    // screenshots.
    val selectionOutlines = renderVisibleFramesAndCollectOutlines(
      ctx,
      data,
      renderInfo,
      selectedFrameNumbers
    )

    renderScreenshots(ctx, data, renderInfo)

    drawSelectedSliceOutlines(
      ctx = ctx,
      sliceOutlines = selectionOutlines,
      height = EVENT_HEIGHT_PX,
    )
    val currentTooltip = sliceTooltip
    if (currentTooltip != null) {
      ctx.addOverlay(currentTooltip.area) { c -> sliceTooltip!!.render(c) }
    }
  }

  /**
   * Keeps only slices that strictly overlap the visible window, so one ending exactly at the
   * window start or starting exactly at its end is dropped; screenshots are then narrowed to the
   * frames of the kept slices.
   */
  private fun prepareVisibleFrameData(data: FrameEventsTrack.Data): VisibleFrameRenderInfo {
    val visible = state.visibleTime
    val visibleSliceIndices = mutableListOf<Int>()
    val visibleFrameNumbers = mutableSetOf<Long>()
    var minSliceWidth = Double.MAX_VALUE

    for (i in data.starts.indices) {
      val tStart = data.starts[i]
      val tEnd = data.ends[i]

      if (tEnd <= visible.startNs || tStart >= visible.endNs) {
        continue
      }

      visibleSliceIndices.add(i)
      visibleFrameNumbers.add(data.frameNumbers[i])

      // Zero-length events are skipped here, so minSliceWidth stays Double.MAX_VALUE when only
      // instant events are visible.
      if (tEnd > tStart) {
        minSliceWidth = minOf(minSliceWidth, state.timeToPx(tEnd) - state.timeToPx(tStart))
      }
    }

    val visibleScreenshots = data.screenshots.filterKeys { it in visibleFrameNumbers }

    return VisibleFrameRenderInfo(
      sliceIndices = visibleSliceIndices,
      screenshots = visibleScreenshots,
      minSliceWidth = minSliceWidth
    )
  }

  private fun renderVisibleFramesAndCollectOutlines(
    ctx: RenderContext,
    data: FrameEventsTrack.Data,
    renderInfo: VisibleFrameRenderInfo,
    selectedFrameNumbers: Set<Long>,
  ): List<SliceSelectionOutline> {
    val selected = state.getSelection(Selection.Kind.frameEvents)
    val selectionOutlines = mutableListOf<SliceSelectionOutline>()

    for (i in renderInfo.sliceIndices) {
      val tStart = data.starts[i]
      val tEnd = data.ends[i]
      val id = data.ids[i]
      val title = SliceDisplayUtils.buildSliceTitle(data.titles[i], data.args[i])
      val depth = data.depths[i]
      val frameNumber = data.frameNumbers[i]

      val y = depth * EVENT_HEIGHT_PX
      val eventStartPx = state.timeToPx(tStart)
      val color = Theme.Frame.getSliceColorForFrame(data.titles[i], frameNumber, selectedFrameNumbers)

      // An event is outlined if its own id is selected or its frame number is among the selected
      // frame numbers, so a selected frame highlights all of its events.
      val isSelected = selected.contains(id) || selectedFrameNumbers.contains(frameNumber)

      // Duration slices are labelled with the frame number and the duration from originalDursNs
      // rather than the drawn end minus start; the drawn width is floored at 1 px so very short
      // slices stay visible.
      if (tEnd > tStart) {
        val durationStr = TimeSpan.timeToString(data.originalDursNs[i])
        val displayTitle = "Frame $frameNumber ($durationStr)"
        val sliceWidth = kotlin.math.max(1.0, state.timeToPx(tEnd) - eventStartPx)
        
        renderSlice(ctx, displayTitle, y, eventStartPx, sliceWidth, color)
        
        if (isSelected) {
          selectionOutlines.add(SliceSelectionOutline(eventStartPx, y, sliceWidth))
        }
      } else {
        // Zero-length events use the title built from titles and args; their outline is a 20 px
        // diamond box centred on the event, so x 300 gives a box from 290 to 310.
        renderInstantEvent(ctx, title, y, eventStartPx, color)
        if (isSelected) {
          selectionOutlines.add(
            SliceSelectionOutline(
              eventStartPx - (INSTANT_EVENT_WIDTH_PX / 2),
              y,
              INSTANT_EVENT_WIDTH_PX,
              OutlineType.DIAMOND
            )
          )
        }
      }
    }
    return selectionOutlines
  }

  private fun renderScreenshots(
    ctx: RenderContext,
    data: FrameEventsTrack.Data,
    renderInfo: VisibleFrameRenderInfo,
  ) {
    // Screenshots need the expanded flag and at least one visible screenshot; unlike trackHeight,
    // this does not check for the on-display track.
    if (!isExpanded || renderInfo.screenshots.isEmpty()) return
    renderCenteredScreenshots(ctx, data, renderInfo)
  }

  private fun renderCenteredScreenshots(
    ctx: RenderContext,
    data: FrameEventsTrack.Data,
    renderInfo: VisibleFrameRenderInfo
  ) {
    // Greedy two-layer packing in slice order: each screenshot goes to the foreground if it starts
    // at or after the previous foreground one ended, else to the background under the same rule,
    // else it is dropped.
    var prevFgScreenshotEndPx = Double.NEGATIVE_INFINITY
    var prevBgScreenshotEndPx = Double.NEGATIVE_INFINITY
    val fgLayer = mutableListOf<Triple<BufferedImage, Double, Double>>()
    val bgLayer = mutableListOf<Triple<BufferedImage, Double, Double>>()

    for (i in renderInfo.sliceIndices) {
      val frameNumber = data.frameNumbers[i]
      val screenshotData = renderInfo.screenshots[frameNumber] ?: continue
      val screenshot = screenshotData.image

      val tStart = data.starts[i]
      val tEnd = data.ends[i]
      val depth = data.depths[i]

      val startPx = state.timeToPx(tStart)
      val endPx = state.timeToPx(tEnd)
      val sliceWidth = endPx - startPx
      val screenshotWidth = screenshot.width.toDouble()
      // Centred over its slice: start 100 and end 140 (width 40) with a 60 px screenshot give x =
      // 100 + (40 - 60) / 2 = 90.
      val screenshotX = startPx + (sliceWidth - screenshotWidth) / 2
      val y = depth * EVENT_HEIGHT_PX + SCREENSHOT_VERTICAL_OFFSET_PX
      // With a foreground image ending at 150, a next image at x 130 falls to the background and
      // ends at 190, and a third at 140 overlaps both and is skipped.
      if (screenshotX >= prevFgScreenshotEndPx) {
        fgLayer.add(Triple(screenshot, screenshotX, y))
        prevFgScreenshotEndPx = screenshotX + screenshotWidth
      } else if (screenshotX >= prevBgScreenshotEndPx) {
        bgLayer.add(Triple(screenshot, screenshotX, y))
        prevBgScreenshotEndPx = screenshotX + screenshotWidth
      }
    }

    // Background images are drawn first, so foreground images drawn afterwards land on top where
    // they overlap.
    for ((screenshot, x, y) in bgLayer) {
      ctx.drawImage(screenshot, x, y, screenshot.width.toDouble())
    }
    for ((screenshot, x, y) in fgLayer) {
      ctx.drawImage(screenshot, x, y, screenshot.width.toDouble())
    }
  }

  private fun renderSlice(ctx: RenderContext, title: String, y: Double, x: Double, width: Double, color: Color) {
    ctx.fillSliceRect(x, y, width, EVENT_HEIGHT_PX, color)
    // The label is clipped to the part of the slice inside 0..state.width: x -50 and width 100
    // give a visible span of 0 to 50, and the text gets 46 px starting at x 2.
    if (width >= MIN_SLICE_WIDTH_PX) {
      val visibleRectStart = maxOf(x, 0.0)
      val visibleRectEnd = minOf(x + width, state.width)
      val visibleWidth = maxOf(0.0, visibleRectEnd - visibleRectStart)

      if (visibleWidth > HOVER_PADDING_PX) {
        ctx.drawTextRightTruncateCenter(
          title,
          visibleRectStart + HOVER_PADDING_PX / 2,
          y + HOVER_PADDING_PX / 2,
          visibleWidth - HOVER_PADDING_PX,
          EVENT_HEIGHT_PX - HOVER_PADDING_PX,
          Theme.Color.getTrackEventTextColor(color)
        )
      }
    }
  }

  private fun renderInstantEvent(ctx: RenderContext, title: String, y: Double, centerX: Double, color: Color) {
    ctx.fillDiamond(centerX, y + EVENT_HEIGHT_PX / 2, INSTANT_EVENT_WIDTH_PX, EVENT_HEIGHT_PX, color)
    // Only the first character of the title is passed for drawing inside the diamond's box, at
    // size 11.
    if (title.isNotEmpty()) {
      ctx.drawTextIfFits(
        title.substring(0, title.indices.first + 1),
        centerX - INSTANT_EVENT_WIDTH_PX / 2,
        y,
        INSTANT_EVENT_WIDTH_PX,
        EVENT_HEIGHT_PX,
        Theme.Color.getTrackEventTextColor(color),
        11.0f,
      )
    }
  }

  override fun onTrackMouseMove(repainter: Panel.Repainter, x: Double, y: Double, mods: Int): Panel.Hover {
    val data = track.getData(state.toRequest(), repainter.onUiThread()) ?: return Panel.Hover.NONE
    // Screenshot hovering applies only to an expanded on-display track with the pointer at or
    // below the screenshot offset; everything else hit-tests slices.
    return if (track.isOnDisplayFrameEvent() && isExpanded && y >= SCREENSHOT_VERTICAL_OFFSET_PX) {
      screenshotHover(data, x, y, repainter)
    } else {
      eventHover(data, x, y, mods)
    }
  }

  private fun eventHover(data: FrameEventsTrack.Data, x: Double, y: Double, mods: Int): Panel.Hover {
    // Depths outside 0..event.maxDepth end the hover at once, without touching the stored pointer
    // position.
    val depth = depthFromY(y)
    if (depth < 0 || depth > event.maxDepth) {
      return Panel.Hover.NONE
    }

    mouseXpos = x
    mouseYpos = depth * EVENT_HEIGHT_PX

    // Scans from the last index backwards, so where slices overlap at one depth the later index
    // wins; the first match ends the search, even when its title is empty.
    for (i in data.starts.indices.reversed()) {
      var startTs = state.timeToPx(data.starts[i])
      var endTs = state.timeToPx(data.ends[i])

      // Instant events get a minimum hitbox centered on their position
      if (startTs == endTs) {
        // An event at 200 px is therefore hit anywhere from 188 to 212.
        endTs += HOVER_HITBOX_MIN_WIDTH_PX / 2
        startTs -= HOVER_HITBOX_MIN_WIDTH_PX / 2
      }

      if (data.depths[i] == depth && x in startTs..endTs) {
        val title = data.titles[i]
        if (title.isNullOrEmpty()) return Panel.Hover.NONE

        val textForToolTip = if (data.ends[i] > data.starts[i]) {
          // Duration event
          val durationFormatted = TimeSpan.timeToString(data.originalDursNs[i])
          "\\b$title ($durationFormatted)"
        } else {
          // Instant event
          "\\b$title"
        }

        sliceTooltip = createBoundsAwareTooltip(
          textForToolTip,
          mouseXpos,
          mouseYpos,
          HOVER_MARGIN_PX,
        )

        val area = sliceTooltip!!.area
        val id = data.ids[i]
        // The redraw area is fixed to the tooltip's area at creation, and stop clears the tooltip.
        return object : Panel.Hover {
          override val isOverlay: Boolean = true

          override val redraw: Area get() {
            return area
          }

          override fun stop() {
            sliceTooltip = null
          }

          override fun click(): Boolean {
            // Selects the hovered frame event, combined with the current selection per the modifier keys
            return SliceSelectionUtils.onSliceClick(id, Selection.Kind.frameEvents, track, state, mods)
          }
        }
      }
    }

    return Panel.Hover.NONE
  }

  /**
   * Finds the frame with a screenshot nearest the pointer in time and keeps it only if its nearest
   * edge lies within 20 px. binarySearch needs data.starts sorted ascending; a miss result of -3
   * gives insertion point 2, so the left scan starts at index 1 and the right scan at 2.
   */
  private fun findClosestFrameWithScreenshot(data: FrameEventsTrack.Data, x: Double): Long? {
    val hoverTime = state.pxToTime(x)
    val searchResult = data.starts.binarySearch(hoverTime)
    val insertionPoint = if (searchResult >= 0) searchResult else -searchResult - 1

    val leftCandidateIndex = (insertionPoint - 1 downTo 0)
      .firstOrNull { data.frameNumbers[it] in data.screenshots }
    val rightCandidateIndex = (insertionPoint until data.starts.size)
      .firstOrNull { data.frameNumbers[it] in data.screenshots }

    return if (leftCandidateIndex != null && rightCandidateIndex != null) {
      // Left distance is measured from the left frame's end and right distance to the right
      // frame's start, with ties going left; only the chosen side is then checked against 20 px,
      // so it can yield null even if the other side would fit.
      val leftTimeDistance = hoverTime - data.ends[leftCandidateIndex]
      val rightTimeDistance = data.starts[rightCandidateIndex] - hoverTime
      if (leftTimeDistance <= rightTimeDistance) {
        val leftEdgePx = state.timeToPx(data.ends[leftCandidateIndex])
        if (x - leftEdgePx <= INSTANT_EVENT_WIDTH_PX) data.frameNumbers[leftCandidateIndex] else null
      } else {
        val rightEdgePx = state.timeToPx(data.starts[rightCandidateIndex])
        if (rightEdgePx - x <= INSTANT_EVENT_WIDTH_PX) data.frameNumbers[rightCandidateIndex] else null
      }
    } else if (leftCandidateIndex != null) {
      val leftEdgePx = state.timeToPx(data.ends[leftCandidateIndex])
      if (x - leftEdgePx <= INSTANT_EVENT_WIDTH_PX) data.frameNumbers[leftCandidateIndex] else null
    } else if (rightCandidateIndex != null) {
      val rightEdgePx = state.timeToPx(data.starts[rightCandidateIndex])
      if (rightEdgePx - x <= INSTANT_EVENT_WIDTH_PX) data.frameNumbers[rightCandidateIndex] else null
    } else {
      null
    }
  }

  private fun screenshotHover(
    data: FrameEventsTrack.Data,
    x: Double,
    y: Double,
    repainter: Panel.Repainter,
  ): Panel.Hover {
    isHovering = true
    mouseXpos = x
    mouseYpos = y

    val hoveredFrameNumber = findClosestFrameWithScreenshot(data, x)

    val previousRequest = activeScreenshotRequest
    // A different frame, or a switch between a frame and none, cancels the old future and starts a
    // new fetch; staying on the same frame keeps the request and its scaled image.
    if (previousRequest?.first != hoveredFrameNumber) {
      previousRequest?.second?.cancel(true)
      activeScreenshotRequest = hoveredFrameNumber?.let {
        it to track.getFullScreenshot(it)
      }
      activeScaledScreenshot = null
    }

    val activeRequest = activeScreenshotRequest
    // No frame in range: clear the tooltip and report no hover.
    if (activeRequest == null) {
      sliceTooltip = null
      return Panel.Hover.NONE
    }

    val (frameNumber, screenshotFuture) = activeRequest

    // If already finished, the image tooltip is built directly. A null image yields no hover, and
    // a failed or cancelled future clears the request, so the next move fetches again.
    if (screenshotFuture.isDone) {
      return try {
        val screenshot = screenshotFuture.get()
        if (screenshot != null) {
          val scaled = activeScaledScreenshot ?: getScaledTooltipScreenshot(screenshot).also {
            activeScaledScreenshot = it
          }
          val screenshotWidth = scaled.width.toDouble()
          // Flips the tooltip to the pointer's left when it would reach the right edge: x 900,
          // width 242 and a 1000 px panel give x 658.
          val clampedX = if (x + screenshotWidth >= state.width) {
            x - screenshotWidth
          } else {
            x
          }

          sliceTooltip = Tooltip.forImage(scaled, clampedX, y)
          val area = sliceTooltip!!.area
          return object : Panel.Hover {
            override val isOverlay: Boolean = true

            override val redraw: Area get() {
              return area
            }

            override fun stop() {
              sliceTooltip = null
              isHovering = false
            }
          }
        } else {
          Panel.Hover.NONE
        }
      } catch (e: Exception) {
        activeScreenshotRequest = null
        Panel.Hover.NONE
      }
    }

    // Not loaded yet: swap in the screenshot once it arrives
    state.thenOnUiThread(screenshotFuture) { rawScreenshot ->
      if (activeScreenshotRequest?.first == frameNumber && isHovering) {
        // Reached only while this frame is still the active request and the hover is live. The
        // repaint covers the loading tooltip's area combined with the image tooltip's area so the
        // placeholder is erased; a null image clears the tooltip and repaints everything.
        if (rawScreenshot != null) {
          val scaled = activeScaledScreenshot ?: getScaledTooltipScreenshot(rawScreenshot).also {
            activeScaledScreenshot = it
          }

          val screenshotWidth = scaled.width.toDouble()
          val clampedX = if (x + screenshotWidth >= state.width) {
            x - screenshotWidth
          } else {
            x
          }

          val loadingArea = sliceTooltip?.area
          sliceTooltip = Tooltip.forImage(scaled, clampedX, y)
          val fullArea = loadingArea?.combine(sliceTooltip!!.area) ?: sliceTooltip!!.area

          repainter.repaint(fullArea)
        } else {
          sliceTooltip = null
          repainter.repaint(Area.FULL)
        }
      }
    }

    // Show loading state for the tooltip
    val hoveredScreenshotData = hoveredFrameNumber?.let { data.screenshots[it] }
    // Sizes the loading placeholder from the cached screenshot's aspect ratio when one exists,
    // matching the size the full image will be scaled to; otherwise it uses a 72 px square.
    val cachedScreenshot = hoveredScreenshotData?.image
    
    val (expectedWidth, expectedHeight) = if (cachedScreenshot != null) {
      val aspectRatio = cachedScreenshot.width.toDouble() / cachedScreenshot.height.toDouble()
      getExpectedTooltipDimensions(aspectRatio)
    } else {
      UNLOADED_SCREENSHOT_DIMENSION_PX to UNLOADED_SCREENSHOT_DIMENSION_PX
    }

    val clampedX = if (x + expectedWidth >= state.width) {
      x - expectedWidth
    } else {
      x
    }

    sliceTooltip = Tooltip.forLoading(clampedX, y, expectedWidth, expectedHeight)

    // Shown while the fetch is pending, with a wait cursor; redraw follows whatever sliceTooltip
    // currently holds and falls back to the full area once it is cleared.
    return object : Panel.Hover {
      override val isOverlay: Boolean = true

      override val cursor: Cursor get() {
        return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)
      }

      override val redraw: Area get() {
        return sliceTooltip?.area ?: Area.FULL
      }

      override fun stop() {
        sliceTooltip = null
        isHovering = false
      }
    }
  }

  /**
   * Copies carry the current expansion flag but start with fresh hover, tooltip and screenshot
   * state.
   */
  override fun copy(): FrameEventsPanel {
    return FrameEventsPanel(state, event, track, isExpanded)
  }

  /**
   * Adds the track's slices for the given time range to the builder under the frameEvents
   * selection kind.
   */
  override fun computeSelection(builder: Selection.CombiningBuilder, range: TimeSpan) {
    builder.add(Selection.Kind.frameEvents, track.getSlices(range, 0, Int.MAX_VALUE))
  }

  /**
   * Returns a scaled screenshot suitable for tooltip rendering based on the original resolution.
   */
  private fun getScaledTooltipScreenshot(screenshot: BufferedImage): BufferedImage {
    // Targets the same box as the loading tooltip: a 1080 x 2400 image (ratio 0.45) targets 109 x
    // 242 after rounding, each side at least 1, while a 100 x 200 image targets 121 x 242 and is
    // returned unscaled.
    val aspectRatio = screenshot.width.toDouble() / screenshot.height.toDouble()
    val (targetWidthD, targetHeightD) = getExpectedTooltipDimensions(aspectRatio)

    val targetW = kotlin.math.max(1, Math.round(targetWidthD).toInt())
    val targetH = kotlin.math.max(1, Math.round(targetHeightD).toInt())

    // If the original already fits within the target, just use it directly
    return if (screenshot.width <= targetW && screenshot.height <= targetH) {
      screenshot
    } else {
      RenderContext.scaleImage(screenshot, targetW, targetH)
    }
  }
}
