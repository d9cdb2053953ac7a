/*
 * Opens a trace file through the IDE's editor manager in a bare project and waits until the
 * Perfetto editor's view holds a TraceComponent. It then drives TraceViewerService in two phases.
 * With the data loaded, it lists the viewer and runs a query. After repeated layouts bring the
 * viewer to UI_RENDERED, it selects a slice by id and polls until the selection appears. The
 * viewer is never shown in a real window, so the system property and the manual layout stand in
 * for that.
 */
package com.android.tools.sherlock

import com.android.tools.sherlock.common.perfetto.control.TraceLoadState
import com.android.tools.sherlock.common.perfetto.control.TraceViewChange
import com.android.tools.sherlock.common.perfetto.control.TraceViewerService
import com.android.tools.sherlock.common.system.editor.PerfettoFileEditor
import com.android.tools.sherlock.common.system.views.perfetto.trace.TraceComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import javax.swing.SwingUtilities
import kotlin.io.path.createTempDirectory
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

/** Opens the small trace in the trace editor, as the IDE does for a trace file, and asks the agent facade about it. */
class TraceViewerTest {
  @Test
  fun `the trace viewer service answers queries from the open viewer`() = runBlocking {
    // As in the IDE's tests, the editor hands out its view at once instead of when its tab is first shown.
    System.setProperty("idea.is.unit.test", "true")
    val project = ProjectImpl(createTempDirectory(), ApplicationManager.getApplication() as ApplicationImpl)
    // The trace text comes from TraceQueryTest, so its top-level slices are the three names
    // asserted below.
    val file = createTempDirectory().resolve("small.perfetto-trace").apply { writeText(TraceQueryTest.TRACE) }
    val vfile = LocalFileSystem.getInstance().findFileByNioFile(file)!!

    // single() fails unless exactly one editor opened, and assertIs fails unless that editor is a
    // PerfettoFileEditor.
    val editor = assertIs<PerfettoFileEditor>(FileEditorManager.getInstance(project).openFile(vfile, true).single())
    // The finally block clears the property even when getComponent throws, so it does not leak
    // into later tests in the same JVM.
    try {
      SwingUtilities.invokeAndWait { editor.getComponent() }
    } finally {
      System.clearProperty("idea.is.unit.test")
    }
    // The wait never fails on its own: on timeout the loop just ends, and the assertions below
    // report the failure.
    val deadline = System.currentTimeMillis() + 60_000
    while (editor.perfettoView?.currentContent !is TraceComponent && System.currentTimeMillis() < deadline) Thread.sleep(100)

    val service = TraceViewerService.getInstance(project)
    val viewer = service.listOpenViewers().single()
    assertEquals(file.toString(), viewer.path)
    assertEquals(TraceLoadState.DATA_LOADED, viewer.traceLoadState)
    // Passing null instead of a path relies on the one open viewer being picked; 10 is the row
    // cap, and each row is a list of column values.
    val result = service.resolveViewer(null).runQuery("SELECT name FROM slice WHERE depth = 0 ORDER BY ts", 10)
    assertEquals(listOf(listOf("Choreographer#doFrame"), listOf("binder reply"), listOf("DrawFrame")), result.rows)

    // Laid out at a size, the view counts as shown: the facade then reads and changes it.
    val trace = editor.perfettoView!!.currentContent as TraceComponent
    SwingUtilities.invokeAndWait { layOut(trace, 1200, 800) }
    val until = System.currentTimeMillis() + 30_000
    // A single layout pass may not reach UI_RENDERED, so the layout is repeated every 100 ms for
    // up to 30 s.
    while (service.listOpenViewers().single().traceLoadState != TraceLoadState.UI_RENDERED && System.currentTimeMillis() < until) {
      SwingUtilities.invokeAndWait { layOut(trace, 1200, 800) }
      Thread.sleep(100)
    }
    val controller = service.resolveViewer(null)
    // The query asks for one row of one column, and the value comes back as a nullable string that
    // is turned into the slice id.
    val id = controller.runQuery("SELECT id FROM slice WHERE name = 'DrawFrame'", 1).rows.single().single()!!.toLong()
    assertEquals(emptyList(), controller.applyView(TraceViewChange(selectSliceIds = listOf(id))))
    var selected = emptyList<String>()
    val selectDeadline = System.currentTimeMillis() + 30_000
    // The selection shows up in getState only after some delay, so it is polled until any named
    // item appears.
    while (selected.isEmpty() && System.currentTimeMillis() < selectDeadline) {
      selected = controller.getState().selection.flatMap { items -> items.items.mapNotNull { it.name } }
      Thread.sleep(100)
    }
    assertEquals(listOf("DrawFrame"), selected)
  }

  /**
   * Sizes the component, lets its layout manager place the children, then recurses with each
   * child's own size. A child left at 0 by its layout is bumped to 1, so 0x300 becomes 1x300, and
   * no part of the tree keeps a zero size.
   */
  private fun layOut(component: java.awt.Component, width: Int, height: Int) {
    component.setSize(width, height)
    (component as? java.awt.Container)?.let { container ->
      container.doLayout()
      container.components.forEach { layOut(it, it.width.coerceAtLeast(1), it.height.coerceAtLeast(1)) }
    }
  }
}
