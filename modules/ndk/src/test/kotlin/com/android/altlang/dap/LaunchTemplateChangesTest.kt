/*
 * Checks LaunchTemplateChanges, which diffs an edited launch map against the defaults into
 * replaced, added and removed parts, writes them as JSON, parses them back and applies them. Also
 * checks composeLaunchArgs, which builds attach arguments from a descriptor, a target, the
 * defaults, the template JSON and a pid. The last test checks that DapConditionalBreakpoint copies
 * a breakpoint's condition only under the matching capability.
 */
package com.android.altlang.dap

import com.android.altlang.dap.androiddebugger.LaunchTemplateChanges
import com.android.altlang.dap.androiddebugger.composeLaunchArgs
import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import com.android.altlang.dap.conditionalbreakpoints.DapConditionalBreakpoint
import com.android.altlang.dap.core.client.DapCapabilities
import com.intellij.xdebugger.XExpression
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import org.eclipse.lsp4j.debug.SourceBreakpoint
import org.junit.jupiter.api.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The launch template's changes against the defaults, and how they compose the launch arguments. */
class LaunchTemplateChangesTest {
  /**
   * A boolean, a list and a number, so the tests cover scalar replacement, list diffing and key
   * removal.
   */
  private val defaults = mapOf("stopOnEntry" to false, "initCommands" to listOf("a", "b"), "timeout" to 30L)

  @Test
  fun `edits round-trip through the template text and apply onto the defaults`() {
    val edited = mapOf("stopOnEntry" to true, "initCommands" to listOf("b", "c"), "pid" to "\$PID")
    // Changed and new keys go to replaced, and a key missing from the edit (timeout) is replaced
    // by null. Lists are diffed by entry instead: going from a, b to b, c gives c added and a
    // removed.
    val changes = LaunchTemplateChanges.between(defaults, edited)
    assertEquals<Map<String, Any?>>(mapOf("stopOnEntry" to true, "pid" to "\$PID", "timeout" to null), changes.replaced)
    assertEquals(mapOf("initCommands" to listOf("c")), changes.added)
    assertEquals(mapOf("initCommands" to listOf("a")), changes.removed)

    // The parsed result must equal the original, so toJson has to keep every part.
    val parsed = LaunchTemplateChanges.parse(changes.toJson()!!)
    assertEquals(changes, parsed)
    // A removed key is dropped, list entries are removed then added, and $PID becomes the pid itself.
    assertEquals<Map<String, Any?>>(
      mapOf("stopOnEntry" to true, "initCommands" to listOf("b", "c"), "pid" to 4321),
      parsed.expand { if (it == "PID") 4321 else null }.applyTo(defaults),
    )
  }

  @Test
  fun `attach arguments are the target pid, then the defaults under the template, then the template values`() {
    val target = DapRequestTarget.ProcessId(4321, "cpp", DapExecutionPlatform.Device("emulator-5554", "adb", "android", "arm64"))
    // Against the full defaults, this edit drops stopOnEntry, adds c to initCommands and sets
    // program to $PID. timeout is unchanged, so the template leaves it out.
    val template = LaunchTemplateChanges.between(defaults, mapOf("initCommands" to listOf("a", "b", "c"), "timeout" to 30L, "program" to "\$PID")).toJson()
    // The defaults passed here lack stopOnEntry. The expected map has pid first, initCommands a,
    // b, c from adding c to a, b, and program expanded from $PID to 4321.
    val args = composeLaunchArgs(LldbBuiltinAdapterDescriptor(), target, defaults - "stopOnEntry", template, 4321)
    assertEquals<Map<String, Any?>>(
      mapOf("pid" to 4321, "initCommands" to listOf("a", "b", "c"), "timeout" to 30L, "program" to 4321, "stopOnEntry" to false), args)
    // An unreadable template is ignored: the defaults stand, and stopOnEntry keeps a value given there.
    assertEquals<Map<String, Any?>>(mapOf("pid" to 4321) + defaults, composeLaunchArgs(LldbBuiltinAdapterDescriptor(), target, defaults, "{", 4321))
  }

  @Test
  fun `no edits give no template`() {
    // Identical maps give no changes, and toJson then answers null.
    assertNull(LaunchTemplateChanges.between(defaults, defaults).toJson())
    // NONE leaves the defaults as they are.
    assertEquals<Map<String, Any?>>(defaults, LaunchTemplateChanges.NONE.applyTo(defaults))
  }

  @Test
  fun `a condition reaches the adapter only when it supports conditions`() {
    val breakpoint = object : XLineBreakpoint<Any> {
      override val fileUrl = "file:///a.c"
      override val line = 3
      override val isEnabled = true
      override val conditionExpression = object : XExpression {
        override val expression = "i == 3"
      }
    }
    // The same SourceBreakpoint goes through both calls. The first assertion therefore shows
    // nothing was written, and the second shows the condition copied verbatim.
    val sent = SourceBreakpoint()
    DapConditionalBreakpoint.decorate(breakpoint, sent, DapCapabilities(supportsConditionalBreakpoints = false))
    assertNull(sent.condition)
    DapConditionalBreakpoint.decorate(breakpoint, sent, DapCapabilities(supportsConditionalBreakpoints = true))
    assertEquals("i == 3", sent.condition)
  }
}
