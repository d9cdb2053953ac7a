/*
 * Checks that a table model made from a SystemProcessChooserModel writes its selection straight
 * into the chooser's selectedProcess and leaves preferredProcess untouched.
 */
package com.android.tools.asfp.debug.attach

import com.android.tools.asfp.debug.attach.ProcessTableModel.Companion.createProcessTableModel
import com.android.tools.asfp.process.ProcessInfo
import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.junit.jupiter.api.Test

/** The table model made from a chooser model selects and prefers through the chooser's own properties. */
class ProcessTableModelTest {
  @Test
  fun `a process selected in the table is the chooser's selection, not its preferred process`() {
    val chooser = SystemProcessChooserModel()
    // createProcessTableModel is an extension imported from ProcessTableModel's companion, and it
    // is bound to this chooser.
    val table = chooser.createProcessTableModel()
    val process = ProcessInfo(mapOf(ProcessInfo.Field.PID to "42", ProcessInfo.Field.NAME to "surfaceflinger"), isSystemProcess = true)
    // Setting the table's property is the only write; the chooser's value is read back from it.
    table.selectedProcess.set(process)
    assertEquals(process, chooser.selectedProcess.get())
    // Selecting a process does not make it preferred, so preferredProcess stays null.
    assertNull(chooser.preferredProcess.get())
  }
}
