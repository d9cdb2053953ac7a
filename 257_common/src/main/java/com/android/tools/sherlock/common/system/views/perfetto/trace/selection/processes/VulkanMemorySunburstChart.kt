/*
 * Draws a two-ring sunburst chart from a tree whose root children hold category rows and whose
 * grandchildren hold allocation rows. setModel lays the tree out as angular segments, sets the
 * centre label and drops the cached shapes. paintComponent then builds the shapes again, only when
 * the cache is empty or the component size has changed. It fills each shape with a color chosen
 * per category and draws the label in the hole. The layout and color rules live in the companion
 * object, so they can be tested without painting.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.processes

import androidx.compose.runtime.internal.StabilityInferred
import com.android.tools.sherlock.common.system.views.constants.SharedColors
import com.android.tools.sherlock.common.system.views.constants.Theme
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
import java.util.Collections
import javax.swing.JComponent
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.math.abs
import kotlin.math.min
import org.jetbrains.annotations.VisibleForTesting

@StabilityInferred(parameters = 0)
class VulkanMemorySunburstChart : JComponent() {

    /**
     * Angles are in degrees, measured clockwise from twelve o'clock; ring 1 is the inner category
     * ring and ring 2 the outer allocation ring, and an "Other" slice keeps its category's node.
     */
    @VisibleForTesting
    data class Segment(
        val node: DefaultMutableTreeNode,
        val ring: Int,
        val startDegrees: Double,
        val extentDegrees: Double,
        val category: String,
        val isOther: Boolean = false,
    )

    /**
     * Ordered as each category segment followed by its allocation slices and then any "Other"
     * slice; segmentColors relies on this order to restart its shade cycle.
     */
    @VisibleForTesting internal var segments: List<Segment> = emptyList()
        private set

    @VisibleForTesting internal var centerText: String = ""
        private set

    /**
     * Index-aligned with segments; null means the shapes must be rebuilt on the next paint.
     */
    private var shapes: List<Shape>? = null

    private var shapesSize: Dimension? = null

    init {
        preferredSize = JBUI.size(PREFERRED_SIZE, PREFERRED_SIZE)
    }

    fun setModel(root: DefaultMutableTreeNode) {
        segments = layoutSegments(root)
        val total =
            childNodes(root)
                .mapNotNull { it.userObject as? VulkanMemorySnapshotSelectionView.CategoryRow }
                .sumOf { it.group.bytes }
        // The label sums the categories' bytes, while the angles use magnitudes; it stays blank
        // when layout produced nothing, for example when every magnitude is zero.
        centerText = if (segments.isEmpty()) "" else Units.numBytesToMbString(total)
        shapes = null
        repaint()
    }

    override fun updateUI() {
        super.updateUI()
        // A look-and-feel change can alter the scaled padding, so the cached geometry is
        // discarded.
        shapes = null
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        try {
            GraphicsUtil.setupAAPainting(g2)
            val shapes = currentShapes()
            val colors = segmentColors(segments)

            // A background-colored outline separates adjacent segments, including same-colored ones.
            for (i in segments.indices) {
                g2.color = colors[i]
                g2.fill(shapes[i])
                g2.color = UIUtil.getPanelBackground()
                g2.draw(shapes[i])
            }

            val (cx, cy, inner) = geometry()
            g2.color = JBColor.foreground()
            g2.font = JBUI.Fonts.label()
            val metrics = g2.fontMetrics
            // inner is zero when the component is too small to draw any ring, and then no label is
            // drawn.
            if (inner > 0 && centerText.isNotEmpty()) {
                val textWidth = metrics.stringWidth(centerText)
                g2.drawString(
                    centerText,
                    (cx - textWidth / 2.0).toFloat(),
                    (cy + metrics.ascent / 2.0 - 1).toFloat(),
                )
            }
        } finally {
            g2.dispose()
        }
    }

    private fun currentShapes(): List<Shape> {
        val cached = shapes
        // Dimension equality compares width and height, so any resize forces a rebuild.
        if (cached != null && shapesSize == size) return cached

        val (cx, cy, inner, middle, outer) = geometry()
        val result =
            segments.map { segment ->
                val (from, to) = if (segment.ring == 1) inner to middle else middle to outer
                val arc =
                    Arc2D.Double(
                        cx - to, cy - to, 2 * to, 2 * to,
                        90.0 - segment.startDegrees, -segment.extentDegrees,
                        Arc2D.PIE,
                    )
                val hole = Ellipse2D.Double(cx - from, cy - from, 2 * from, 2 * from)
                // Subtracting the inner disc from the pie wedge leaves an annular sector.
                Area(arc).apply { subtract(Area(hole)) }
            }
        shapes = result
        shapesSize = size
        return result
    }

    private data class Geometry(val cx: Double, val cy: Double, val inner: Double, val middle: Double, val outer: Double)

    private fun geometry(): Geometry {
        /**
         * For a 240x240 component at scale 1, outer is 120 - 6 = 114, inner is 34.2 and middle is
         * 72.96.
         */
        val outer = (min(width, height) / 2.0 - JBUI.scale(PADDING)).coerceAtLeast(0.0)
        return Geometry(width / 2.0, height / 2.0, outer * INNER_RADIUS, outer * MIDDLE_RADIUS, outer)
    }

    companion object {
        private const val PREFERRED_SIZE = 240
        private const val PADDING = 6
        private const val INNER_RADIUS = 0.30
        private const val MIDDLE_RADIUS = 0.64

        // Allocation slices narrower than this are folded into the category's "Other" slice.
        @VisibleForTesting const val MIN_SEGMENT_DEGREES = 0.5

        // At most this many allocations per category get their own slice; the remainder is
        // folded into a single "Other" slice.
        @VisibleForTesting const val MAX_SEGMENTS_PER_CATEGORY = 50

        private fun childNodes(node: DefaultMutableTreeNode): List<DefaultMutableTreeNode> =
            Collections.list(node.children()).filterIsInstance<DefaultMutableTreeNode>()

        @VisibleForTesting
        internal fun layoutSegments(root: DefaultMutableTreeNode): List<Segment> {
            val categories =
                childNodes(root).mapNotNull { node ->
                    (node.userObject as? VulkanMemorySnapshotSelectionView.CategoryRow)?.let { node to it }
                }
            // Magnitudes, not signed sizes, divide the full circle; a zero total yields no
            // segments.
            val grandTotal = categories.sumOf { (_, row) -> row.group.magnitude }
            if (grandTotal == 0L) return emptyList()

            val result = mutableListOf<Segment>()
            var startDegrees = 0.0
            for ((categoryNode, categoryRow) in categories) {
                val group = categoryRow.group
                // For example, categories with magnitudes 300 and 100 get 270 and 90 degrees.
                val categoryExtent = 360.0 * group.magnitude / grandTotal
                // Zero-magnitude categories take up no angle and get no slices.
                if (categoryExtent <= 0) continue
                result +=
                    Segment(categoryNode, ring = 1, startDegrees, categoryExtent, category = group.name)

                var allocationStart = startDegrees
                var shown = 0
                var otherExtent = 0.0
                for (child in childNodes(categoryNode)) {
                    val allocation = (child.userObject as? VulkanMemorySnapshotSelectionView.AllocationRow)?.entry?.allocation
                    // Sizes may be negative; use magnitudes so the slices tile the ring.
                    val magnitude = allocation?.size?.let { abs(it) } ?: continue
                    // An allocation's slice is a share of its category's angle: in a 270-degree
                    // category of magnitude 300, a size of -30 gets 27 degrees.
                    val extent = categoryExtent * magnitude / group.magnitude
                    // After 50 slices have been shown, even large allocations go to "Other", as do
                    // any below half a degree.
                    if (shown < MAX_SEGMENTS_PER_CATEGORY && extent >= MIN_SEGMENT_DEGREES) {
                        result += Segment(child, ring = 2, allocationStart, extent, category = group.name)
                        shown += 1
                        // Only shown slices advance the start, so the "Other" slice begins where
                        // the last shown slice ends.
                        allocationStart += extent
                    } else {
                        otherExtent += extent
                    }
                }
                if (otherExtent > 0) {
                    result +=
                        Segment(categoryNode, ring = 2, allocationStart, otherExtent, category = group.name, isOther = true)
                }
                // The next category starts where this one ends, so the inner ring tiles in the
                // tree's order.
                startDegrees += categoryExtent
            }
            return result
        }

        private fun segmentColors(segments: List<Segment>): List<Color> {
            // Category colors come from the stacked counter palette.
            val categoryColorIndex =
                categoryColorIndices(segments.filter { it.ring == 1 }.map { it.category })
            var allocationIndex = 0
            return segments.map { segment ->
                if (segment.ring == 1) {
                    // Each new category restarts its allocation shade cycle.
                    allocationIndex = 0
                }
                // "Other" slices are grey and do not advance the shade cycle.
                if (segment.isOther) SharedColors.GREY
                else {
                    // Every ring 2 segment shares its category name with a ring 1 segment, so the
                    // lookup finds a value.
                    val base = Theme.StackedCounter.counterColors[categoryColorIndex.getValue(segment.category)]
                    if (segment.ring == 1) {
                        base
                    } else {
                        // Cycle allocation slices through four brightness steps of the category color.
                        val shade = withBrightnessOffset(base, ((allocationIndex % 4) * 0.06f) - 0.09f)
                        allocationIndex++
                        shade
                    }
                }
            }
        }

        /**
         * Assigns each category a palette index.
         *
         * A category whose hash slot is already taken moves to the next free slot while free slots
         * remain. Categories are sorted first so the assignment is deterministic.
         */
        @VisibleForTesting
        internal fun categoryColorIndices(categories: List<String>, colorCount: Int = Theme.StackedCounter.counterColors.size): Map<String, Int> {
            val assigned = mutableMapOf<String, Int>()
            val takenIndices = mutableSetOf<Int>()
            for (category in categories.sorted()) {
                // mod keeps the slot non-negative even when hashCode is negative.
                var index = category.hashCode().mod(colorCount)
                // Probing stops once every slot is taken, so with more categories than colors the
                // later ones keep their hash slot and share colors.
                while (index in takenIndices && takenIndices.size < colorCount) {
                    index = (index + 1) % colorCount
                }
                assigned[category] = index
                takenIndices.add(index)
            }
            return assigned
        }

        private fun withBrightnessOffset(color: Color, offset: Float): Color {
            val hsb = Color.RGBtoHSB(color.red, color.green, color.blue, null)
            // Brightness is clamped to [0, 1], and the rebuilt color is opaque.
            return Color(Color.HSBtoRGB(hsb[0], hsb[1], (hsb[2] + offset).coerceIn(0f, 1f)))
        }
    }
}
