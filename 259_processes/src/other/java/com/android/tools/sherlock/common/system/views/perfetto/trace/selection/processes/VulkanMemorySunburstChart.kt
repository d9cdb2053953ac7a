package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

import com.android.tools.sherlock.common.system.views.constants.Theme
import com.android.tools.sherlock.common.system.views.constants.withAlpha
import com.android.tools.sherlock.common.system.views.utils.Units
import com.intellij.ui.JBColor
import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Color
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Shape
import java.awt.geom.Arc2D
import java.awt.geom.Area
import java.awt.geom.Ellipse2D
import javax.swing.JComponent
import kotlin.math.abs
import kotlin.math.min
import org.jetbrains.annotations.VisibleForTesting

/**
 * Two-ring sunburst summarising the selected [state] `Tab`: the inner ring
 * partitions by category, the outer ring by individual allocation (capped
 * per category, smallest grouped into each category's "Other"), coloured from
 * the `Theme.VulkanMemory` palette. The center shows the tab total.
 *
 * Segment bookkeeping lives in pure, EDT-independent functions
 * ([layoutSegments], [segmentColors]) so it can be unit-tested without
 * rendering.
 */
class VulkanMemorySunburstChart(private val state: VulkanMemorySnapshotState) : JComponent() {

  @VisibleForTesting
  internal var segments: List<Segment> = emptyList()
    private set

  @VisibleForTesting
  internal var centerText: String = ""
    private set

  init {
    preferredSize = JBUI.size(PREFERRED_SIZE, PREFERRED_SIZE)
    state.addListener(
      object : VulkanMemorySnapshotState.Listener {
        override fun onSelectedTabChanged(tab: VulkanMemorySnapshotState.Tab) = showSelectedTab()
      }
    )
    showSelectedTab()
  }

  private val isChanges get() = state.selectedTab == VulkanMemorySnapshotState.Tab.CHANGES

  private fun showSelectedTab() {
    val contents = state.selectedContents
    segments = layoutSegments(contents.groups)
    centerText =
      if (segments.isEmpty()) "" else Units.numBytesToMbString(contents.bytes, isDelta = isChanges)
    shapes = null  // Layout is stale; rebuild lazily on the next paint.
    repaint()
  }

  override fun updateUI() {
    super.updateUI()
    // JBUI.scale(PADDING) can change with the UI, so cached shapes are dropped.
    shapes = null
  }

  override fun paintComponent(g: Graphics) {
    // Drawing on a copy keeps the antialiasing, colour and font changes away from the caller's
    // Graphics; the finally block releases it.
    val g2 = g.create() as Graphics2D
    try {
      GraphicsUtil.setupAAPainting(g2)
      val shapes = currentShapes()
      val colors = segmentColors(segments, isChanges)
      for (i in segments.indices) {
        g2.color = colors[i]
        g2.fill(shapes[i])
        // Outline each wedge in the panel background so neighbouring wedges stay separable.
        g2.color = UIUtil.getPanelBackground()
        g2.draw(shapes[i])
      }
      val (cx, cy, inner, _, _) = geometry()
      g2.color = JBColor.foreground()
      g2.font = JBUI.Fonts.label()
      val metrics = g2.fontMetrics
      if (inner > 0 && centerText.isNotEmpty()) {
        g2.drawString(
          centerText,
          (cx - metrics.stringWidth(centerText) / 2.0).toFloat(),
          (cy + metrics.ascent / 2.0 - 1).toFloat(),
        )
      }
    } finally {
      g2.dispose()
    }
  }

  // Centre (cx,cy), inner/middle/outer ring radii, in local component coordinates.
  private data class Geometry(
    val cx: Double,
    val cy: Double,
    val inner: Double,
    val middle: Double,
    val outer: Double,
  )

  private fun geometry(): Geometry {
    /**
     * Clamped at zero so a component smaller than the padding gets empty shapes instead of
     * negative radii.
     */
    val outer = (min(width, height) / 2.0 - JBUI.scale(PADDING)).coerceAtLeast(0.0)
    return Geometry(width / 2.0, height / 2.0, outer * INNER_RADIUS, outer * MIDDLE_RADIUS, outer)
  }

  private var shapes: List<Shape>? = null
  private var shapesSize: Dimension? = null

  private fun currentShapes(): List<Shape> {
    val cached = shapes
    // Shapes depend only on size and segments; segment changes and updateUI clear the cache, so a
    // size match is enough to reuse it.
    if (cached != null && shapesSize == size) return cached
    val (cx, cy, inner, middle, outer) = geometry()
    return segments
      .map { segment ->
        val (r0, r1) = if (segment.ring == 1) inner to middle else middle to outer
        // Arc2D measures angles counter-clockwise from +x, with y down the screen: 90° is the top.
        Area(
          Arc2D.Double(
            cx - r1,
            cy - r1,
            2 * r1,
            2 * r1,
            90.0 - segment.startDegrees,
            -segment.extentDegrees,
            Arc2D.PIE,
          )
        ).also { it.subtract(Area(Ellipse2D.Double(cx - r0, cy - r0, 2 * r0, 2 * r0))) }
      }
      .also {
        shapes = it
        shapesSize = size
      }
  }

  @VisibleForTesting
  internal class Segment(
    val group: CategoryGroup,
    val entry: AllocationEntry?,
    val ring: Int,
    val startDegrees: Double,
    val extentDegrees: Double,
    val bytes: Long,
    val isOther: Boolean = false,
  ) {
    val category: String
      get() = group.name
  }

  companion object {
    private const val PREFERRED_SIZE = 240
    private const val PADDING = 6

    // Ring boundaries as fractions of the outer radius (center disk = inner radius).
    private const val INNER_RADIUS = 0.30
    private const val MIDDLE_RADIUS = 0.64

    @VisibleForTesting internal const val MAX_SEGMENTS_PER_CATEGORY = 50

    @VisibleForTesting internal const val MIN_SEGMENT_DEGREES = 0.5

    /**
     * Ordered, angle-sized segments for the sunburst. Categories are laid out
     * proportionally to their magnitude on the inner ring. The outer ring splits each
     * category into per-allocation sectors sized proportionally to the
     * *allocation's magnitude*, capping the sectors per category at
     * [MAX_SEGMENTS_PER_CATEGORY] and dropping those below [MIN_SEGMENT_DEGREES];
     * the remaining allocations merge into an "Other" sector, which is omitted
     * entirely when its extent would be zero. Pure and EDT-independent so it can be
     * unit-tested without rendering.
     */
    @VisibleForTesting
    internal fun layoutSegments(groups: List<CategoryGroup>): List<Segment> {
      val totalMagnitude = groups.sumOf { it.magnitude }
      // A zero total yields no segments, which also avoids dividing by zero below and leaves the
      // center text empty.
      if (totalMagnitude == 0L) return emptyList()
      val segments = mutableListOf<Segment>()
      var cursor = 0.0
      for (group in groups) {
        val extent = 360.0 * group.magnitude / totalMagnitude
        // Categories that get no angle emit no segments and do not move the cursor.
        if (extent <= 0) continue
        segments +=
          Segment(group, entry = null, ring = 1, startDegrees = cursor, extentDegrees = extent,
                  bytes = group.bytes)
        var sub = cursor
        var shown = 0
        var dropped = 0.0
        var droppedBytes = 0L
        // Scale each allocation's extent by its magnitude relative to the group's
        // magnitude. The per-category cap and MIN_SEGMENT_DEGREES limit how many
        // sectors are emitted; anything beyond those thresholds is grouped into
        // an "Other" sector.
        for (entry in group.entries) {
          // extent > 0 here, so group.magnitude is non-zero and the division is defined. The angle
          // uses the absolute size because CHANGES sizes are signed deltas; bytes below keep the
          // sign.
          val angle = extent * abs(entry.allocation.size) / group.magnitude
          // Once the cap is hit every later entry is dropped, so which entries get their own
          // sector depends on the order of group.entries.
          if (shown >= MAX_SEGMENTS_PER_CATEGORY || angle < MIN_SEGMENT_DEGREES) {
            dropped += angle
            droppedBytes += entry.allocation.size
            continue
          }
          segments +=
            Segment(group, entry, ring = 2, startDegrees = sub, extentDegrees = angle,
                    bytes = entry.allocation.size)
          sub += angle
          shown++
        }
        // Only emit an "Other" sector when something actually gets grouped into
        // it — otherwise the category is already fully represented by its
        // individual entries.
        if (dropped > 0) {
          segments +=
            Segment(
              group,
              entry = null,
              ring = 2,
              startDegrees = sub,
              extentDegrees = dropped,
              bytes = droppedBytes,
              isOther = true,
            )
        }
        cursor += extent
      }
      return segments
    }

    /**
     * Fill colours aligned 1:1 with [segments]. The inner ring uses one
     * categorical palette color per category; the outer ring uses the same
     * color for each allocation in that category, with a brightness stepping
     * by position so adjacent same-colored sectors stay visually separable.
     * The "Other" sector uses the neutral `OTHER` colour.
     *
     * In CHANGES mode the magnitudes are deltas: growth and shrinkage use the
     * `GROWTH`/`SHRINK` colours by sign, with an alpha scaled by each segment's
     * `|delta|` relative to the largest one at its ring (a 4 KB change reads
     * lighter than a 40 KB one), and an entry with no change (`delta == 0`)
     * falls back to the neutral colour.
     */
    @VisibleForTesting
    internal fun segmentColors(segments: List<Segment>, isChanges: Boolean): List<Color> {
      // Categories are coloured by their own name so every snapshot of the same
      // process shares one colour mapping. Collision-free assignment spreads
      // categories over distinct palette slots (amount permitting); the mapping
      // depends only on the sorted category set.
      val categoryColorIndex = categoryColorIndices(segments.filter { it.ring == 1 }.map { it.category })
      // Per-ring Changes-mode magnitude scale, so a 4 KB change is visibly
      // lighter than a 40 KB one and the biggest segment reads at full intensity.
      val maxChange =
        segments.filter { !it.isOther }.groupBy { it.ring }.mapValues { (_, ring) ->
          ring.maxOf { abs(it.bytes) }.coerceAtLeast(1)
        }
      var outerIndex = 0
      return segments.map { segment ->
        // Brightness stepping restarts with each category.
        if (segment.ring == 1) outerIndex = 0
        when {
          segment.isOther -> Theme.VulkanMemory.OTHER
          isChanges && segment.bytes == 0L -> Theme.VulkanMemory.OTHER
          isChanges -> {
            // getValue cannot miss: "Other" segments return earlier, so every ring reaching here
            // has an entry in maxChange, and coerceAtLeast(1) keeps the divisor non-zero.
            val magnitude = abs(segment.bytes).toFloat() / maxChange.getValue(segment.ring)
            val base = if (segment.bytes > 0) Theme.VulkanMemory.GROWTH else Theme.VulkanMemory.SHRINK
            // Alpha runs linearly from MIN_CHANGE_ALPHA at magnitude 0 to 1 at the ring's largest
            // change.
            base.withAlpha(Theme.VulkanMemory.MIN_CHANGE_ALPHA + (1f - Theme.VulkanMemory.MIN_CHANGE_ALPHA) * magnitude)
          }
          else -> {
            val base = Theme.VulkanMemory.categoryColors[categoryColorIndex.getValue(segment.category)]
            if (segment.ring == 1) base
            else withBrightnessOffset(base, (outerIndex++ % 4) * 0.06f - 0.09f)
          }
        }
      }
    }

    /**
     * Assigns a collision-free palette index (of [colorCount] slots) to each
     * category name. Starting from `hash mod colorCount`, names displaced by
     * their neighbours probe forward to the next free slot; once the palette
     * is full, further names keep their hash slot and repeat colours. The
     * mapping depends only on the sorted category set, never on presentation
     * order, so a process keeps its colours while allocation sizes change.
     */
    @VisibleForTesting
    internal fun categoryColorIndices(
      categories: List<String>,
      colorCount: Int = Theme.VulkanMemory.categoryColors.size,
    ): Map<String, Int> {
      val assigned = mutableMapOf<String, Int>()
      val used = mutableSetOf<Int>()
      // Sorting first makes the result independent of the order categories arrive in.
      for (category in categories.sorted()) {
        // mod, unlike %, keeps the slot non-negative when hashCode() is negative.
        var index = category.hashCode().mod(colorCount)
        // Probe for a free slot; once every slot is used repeats are
        // unavoidable and the probe stops.
        while (index in used && used.size < colorCount) {
          // Without the used.size check this loop would never end once every slot is taken; with
          // it, later names keep their hash slot and share a colour.
          index = (index + 1) % colorCount
        }
        assigned[category] = index
        used += index
      }
      return assigned
    }

    private fun withBrightnessOffset(color: Color, offset: Float): Color {
      val hsb = Color.RGBtoHSB(color.red, color.green, color.blue, null)
      return Color(Color.HSBtoRGB(hsb[0], hsb[1], (hsb[2] + offset).coerceIn(0f, 1f)))
    }
  }
}
