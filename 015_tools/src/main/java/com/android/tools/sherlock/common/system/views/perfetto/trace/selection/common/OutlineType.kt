package com.android.tools.sherlock.common.system.views.perfetto.trace.selection.common

/** The shape of a selected slice's outline: a box, or a diamond for an instant. */
enum class OutlineType {
  RECTANGLE,
  DIAMOND,
}
