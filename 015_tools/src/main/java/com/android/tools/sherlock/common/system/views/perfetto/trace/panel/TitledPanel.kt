package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/** A panel shown with a title, and possibly a second line. */
interface TitledPanel : Panel {
  val title: String

  val subtitle: String?
    get() = null
}
