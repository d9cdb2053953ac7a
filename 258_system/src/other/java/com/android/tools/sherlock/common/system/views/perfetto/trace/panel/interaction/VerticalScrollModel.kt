/*
 * Keeps a vertical scroll offset between zero and a maximum, with both instant and animated
 * scrolling; onScroll fires only when scrollToY changes the offset.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace.panel.interaction

import com.android.tools.sherlock.common.system.views.perfetto.trace.panel.ScrollablePanel
import com.android.tools.sherlock.common.system.views.utils.AnimatableDouble
import kotlin.math.max
import kotlin.math.min

/**
 * A vertical scroll model that handles vertical scrolling and
 * animation state. It notifies the [onScroll] callback when the offset changes.
 */
internal class VerticalScrollModel(private val onScroll: () -> Unit) : ScrollablePanel.VerticalScrollState {

    override var vertScrollOffset: Double = 0.0
        private set

    override var maxVertScrollOffset: Double = 0.0
        set(value) {
            // A negative maximum becomes 0, and a lower maximum pulls the offset down without
            // calling onScroll; for example, offset 300 with max 200 gives 200.
            field = max(0.0, value)
            vertScrollOffset = min(maxVertScrollOffset, vertScrollOffset)
        }

    private val verticalScroller by lazy {
        AnimatableDouble({ vertScrollOffset })
    }

    override fun scrollToY(y: Double): Boolean {
        // Clamps the target into range, so y -5 gives 0; if nothing changes, there is no callback
        // and the result is false.
        val newScrollOffset = max(0.0, min(maxVertScrollOffset, y))
        if (newScrollOffset != vertScrollOffset) {
            vertScrollOffset = newScrollOffset
            onScroll()
            return true
        }
        return false
    }

    fun scrollToYSmooth(y: Double, redraw: () -> Unit): Boolean {
        val targetY = max(0.0, min(maxVertScrollOffset, y))

        // Each animation step goes through scrollToY, so clamping and onScroll still apply, and
        // redraw runs only when a step moved the offset.
        return verticalScroller.animateTo(targetY) { newY ->
            if (scrollToY(newY)) {
                redraw()
            }
        }
    }
}
