package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

/**
 * Data class representing the outline geometry needed to draw a slice selection.
 *
 * @param x The x-coordinate of the outline.
 * @param y The y-coordinate of the outline.
 * @param width The width of the outline.
 * @param type The shape type of the outline.
 */
data class SliceSelectionOutline(
    val x: Double,
    val y: Double,
    val width: Double,
    val type: OutlineType = OutlineType.RECTANGLE,
)
