/*
 * Checks the rules under the native debugger's launch-template form. LldbSymbolDirectories
 * rewrites the LLDB command lines that set debug-file search paths. The form's cards write LLDB
 * commands into the Launch JSON text and are disabled while that text does not parse.
 */
package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.lldbcards.LldbSymbolDirectories
import com.android.altlang.dap.runkit.cards.DapCardResolver
import com.android.altlang.dap.runkit.model.DapLaunchJson
import com.intellij.openapi.project.ProjectManager
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules the native debugger's launch-template form rests on: cards, symbol directories, invalid JSON. */
class LaunchTemplateEditorRulesTest {
  @TempDir lateinit var root: Path

  @Test
  fun `symbol directories replace only their own lines, quoted, and read back`() {
    // Two search-path lines, one append and one set, placed around unrelated commands.
    val lines = listOf("settings set auto-confirm true", "settings append target.debug-file-search-paths /old", "bt",
      "settings set target.debug-file-search-paths /older")
    // Both search-path lines are removed, and one set line carrying every directory takes the
    // place of the first. A directory with a space is quoted.
    val rewritten = LldbSymbolDirectories.rewrite(lines, listOf("/sym dir", "/b"))
    assertEquals(listOf("settings set auto-confirm true", "settings set target.debug-file-search-paths \"/sym dir\" /b", "bt"), rewritten)
    assertEquals(listOf("/sym dir", "/b"), LldbSymbolDirectories.parseDirectories(rewritten))
    // An empty list drops the search-path line entirely; the other commands keep their order.
    assertEquals(listOf("settings set auto-confirm true", "bt"), LldbSymbolDirectories.rewrite(rewritten, emptyList()))
  }

  @Test
  fun `cards write their entries, and invalid Launch JSON leaves the template and disables the cards`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(root.resolve("app").createDirectories().toString())!!
    val form = DapNativeDebuggerConfigurable()
    form.resetFrom(DapNativeDebuggerState())
    // Re-parses the field's current text on each call, so it sees every card click.
    val template = { DapCardResolver.phaseList(DapLaunchJson.parse(form.launchJsonField.text), "initCommands") }
    val autoConfirm = form.cardsSection.checkBoxes.getValue("lldb.autoConfirm")
    val initBefore = template()
    autoConfirm.doClick()
    // Checking auto-confirm appends its command after the existing initCommands.
    assertEquals(initBefore + "settings set auto-confirm true", template())
    // Two clicks leave stopOnEntry unchecked, so the state below holds no change from it.
    form.cardsSection.checkBoxes.getValue("lldb.stopOnEntry").doClick()
    form.cardsSection.checkBoxes.getValue("lldb.stopOnEntry").doClick()
    form.cardsSection.checkBoxes.getValue("lldb.autoConfirm").doClick()
    // Unchecked again: the command is gone, the other lines stay, and the template is the defaults once more.
    assertEquals(initBefore, template())
    val state = DapNativeDebuggerState().also(form::applyTo)
    // With the form back at the defaults there is nothing to save, and the reset link stays
    // hidden.
    assertNull(state.launchTemplateJson)
    assertFalse(form.resetToDefaultsLink.isVisible)

    // JSON cut off after a key, so the text cannot parse.
    form.launchJsonField.text = "{ \"stopOnEntry\": "
    assertFalse(form.launchJsonField.isTextValid)
    assertTrue(form.resetToDefaultsLink.isVisible)
    // The cards are disabled because they cannot edit text that does not parse.
    assertFalse(form.cardsSection.checkBoxes.getValue("lldb.autoConfirm").isEnabled)
    // Applying the invalid form keeps the state's earlier template, which is null here.
    form.applyTo(state)
    assertNull(state.launchTemplateJson)
    ProjectManager.getInstance().closeProject(project)
  }
}
