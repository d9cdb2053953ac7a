package com.android.tools.sherlock.common.system.views.constants

import java.awt.Color

/** Colours shared by the trace viewer's charts. */
object SharedColors {
  /** The colour of the grouped remainder ("other") of a chart. */
  val GREY = Color(0x9E9E9E)
}
