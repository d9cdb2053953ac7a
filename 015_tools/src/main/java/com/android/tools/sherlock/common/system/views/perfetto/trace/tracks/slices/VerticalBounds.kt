package com.android.tools.sherlock.common.system.views.perfetto.trace.tracks.slices

/** Where a row of slices lies in its panel: its top and its height. */
data class VerticalBounds(val top: Double, val height: Double)
