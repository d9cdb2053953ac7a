// Stand-in for the IDE's com.android.tools.adtui.workbench.WorkBench: a content component with side panels; this
// stand-in shows the content, with the side panels as tabs beside it.
package com.android.tools.adtui.workbench

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTabbedPane

class WorkBench<T>(val project: Project, workBenchName: String, fileEditor: Any?, parentDisposable: Disposable) : JPanel(BorderLayout()) {
  init {
    name = workBenchName
  }

  var context: T? = null
    private set

  fun init(content: JComponent, context: T, definitions: List<ToolWindowDefinition<T>>, minimizedWindows: Boolean) {
    this.context = context
    add(content, BorderLayout.CENTER)
    if (definitions.isNotEmpty()) {
      add(JTabbedPane().apply { definitions.forEach { addTab(it.title, it.factory()) } }, BorderLayout.EAST)
    }
  }
}
