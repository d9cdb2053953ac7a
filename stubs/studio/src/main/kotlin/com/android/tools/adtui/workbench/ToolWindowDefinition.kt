// Stand-in for the IDE's com.android.tools.adtui.workbench.ToolWindowDefinition: a side panel of a WorkBench.
package com.android.tools.adtui.workbench

import javax.swing.JComponent

class ToolWindowDefinition<T>(val title: String, val factory: () -> JComponent)
