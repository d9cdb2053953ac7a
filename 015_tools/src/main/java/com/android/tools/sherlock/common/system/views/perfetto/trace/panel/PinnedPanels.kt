package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/**
 * The trace's pinned panels. Which tracks are pinned is kept by
 * [com.android.tools.sherlock.common.system.perfetto.models.state.PinnedPanelsState].
 */
class PinnedPanels
