package com.android.tools.sherlock.common.system.views.perfetto.trace.panel

/** The stacked group of track panels that a root panel hosts: the copyable panel group. */
typealias PanelGroup = CopyablePanel.Group
