/*
 * Checks small, self-contained rules behind the trace viewer without loading a trace. They cover
 * time formatting in TimeSpan, the editor state manager's save and restore, counter units, the
 * flag file parser and feature levels, and how the AI button follows an availability flow. Each
 * test builds its own inputs.
 */
package com.android.tools.sherlock

import com.android.tools.sherlock.common.ai.perfetto.PerfettoAiService
import com.android.tools.sherlock.common.system.editor.PerfettoEditorStateManager
import com.android.tools.sherlock.common.system.editor.PerfettoFileEditorState
import com.android.tools.sherlock.common.system.flags.APAFeatureConfiguration
import com.android.tools.sherlock.common.system.flags.StandaloneSherlockFlagProvider
import com.android.tools.sherlock.common.system.perfetto.TimeSpan
import com.android.tools.sherlock.common.system.perfetto.models.tracks.counters.CounterInfo
import com.android.tools.sherlock.common.system.utils.FeatureFlags
import com.android.tools.sherlock.common.system.views.perfetto.trace.AI_UNAVAILABLE_TOOLTIP
import com.android.tools.sherlock.common.system.views.perfetto.trace.bindToAiAvailability
import com.android.tools.sherlock.common.system.views.perfetto.trace.createAiButton
import com.android.tools.sherlock.common.system.views.utils.Units
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.testFramework.LightVirtualFile
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import org.jdom.Element

/** The rules the trace viewer's jobs rest on: time and unit formatting, feature flags, the AI button's service. */
class RulesTest {
  @Test
  fun `times are formatted in the largest unit with the rest as fractions`() {
    // 1_234_567_890 ns is 1 s with 234.567 ms left over; the shortened form keeps the second unit
    // but drops its fraction.
    assertEquals("1s234.567ms", TimeSpan.timeToString(1_234_567_890))
    assertEquals("1s234ms", TimeSpan.timeToString(1_234_567_890, isShortened = true))
    // 1_500 ns is shown in microseconds with three decimals, while 500_000 ns is an exact 500us
    // and gets no fraction.
    assertEquals("1.500us", TimeSpan.timeToString(1_500))
    assertEquals("500us", TimeSpan.timeToString(500_000))
    // A fractional nanosecond stays in nanoseconds rather than being rounded away.
    assertEquals("0.5ns", TimeSpan.timeToString(0.5))
  }

  @Test
  fun `the view state saved for a file reads back as the latest one`() {
    val manager = PerfettoEditorStateManager()
    val file = LightVirtualFile("a.perfetto-trace")
    val saved = PerfettoFileEditorState().apply {
      filePath = file.path
      visibleStartNs = 1_000
      visibleEndNs = 2_000
      pinnedPanelIds = mutableListOf("cpu", "process-10")
      bookmarks = mutableMapOf(1_500L to true)
    }
    // The manager writes the latest state published for the file, not the one handed to it.
    manager.updateState(file, PerfettoFileEditorState().apply { filePath = file.path; visibleStartNs = 1_000; visibleEndNs = 3_000 })
    val element = Element("state")
    manager.writeState(saved, element)
    val restored = manager.readState(element, file) as PerfettoFileEditorState
    assertEquals(3_000, restored.visibleEndNs)

    val direct = Element("state")
    // Once the latest states are cleared, writeState falls back to the state passed in, so pins,
    // bookmarks and the 2_000 end survive the round trip through the XML element.
    manager.clearLatestStatesForTest()
    manager.writeState(saved, direct)
    val read = manager.readState(direct, file) as PerfettoFileEditorState
    assertEquals(listOf("cpu", "process-10"), read.pinnedPanelIds)
    assertEquals(mapOf(1_500L to true), read.bookmarks)
    assertEquals(2_000, read.visibleEndNs)
  }

  @Test
  fun `counter units come from the trace's unit strings`() {
    // With an empty unit string, a process counter gets no unit, while an energy counter gets
    // ENERGY from its type alone.
    assertEquals(Units.NONE, Units.unitFromString("", CounterInfo.Type.Process, "mem.rss.throttle"))
    assertEquals(Units.ENERGY, Units.unitFromString("", CounterInfo.Type.Energy))
    // A negative value formats as the positive one with a leading minus, and negative zero formats
    // exactly like zero.
    assertEquals("-" + Units.BYTE.format(2048L), Units.BYTE.format(-2048L))
    assertEquals(Units.NONE.format(0L), Units.NONE.format(-0.0))
  }

  @Test
  fun `flag file lines give a name and a level, and a level gates the features`() {
    // parseLine trims spaces, drops the trailing comment and keeps only the part of the value
    // before the colon; a line with two equals signs does not parse and yields null.
    assertEquals("gemini.enabled" to "COMPLETE", StandaloneSherlockFlagProvider.parseLine(" gemini.enabled = COMPLETE:2025-01-01 # on"))
    assertNull(StandaloneSherlockFlagProvider.parseLine("a=b=c"))
    // Comment lines are skipped, and when a name repeats the later line wins, so x ends as
    // INTERNAL rather than PREVIEW.
    val values = StandaloneSherlockFlagProvider.loadValues("# c\nx = PREVIEW\nx = INTERNAL\ny = COMPLETE\n".byteInputStream())
    assertEquals(mapOf("x" to APAFeatureConfiguration.INTERNAL, "y" to APAFeatureConfiguration.COMPLETE), values)
    // The default level is INTERNAL, which runs every listed feature; the shipped file turns on the agent tools.
    assertTrue(FeatureFlags.traceProcessorPidCheckEnabled.get())
    assertTrue(StandaloneSherlockFlagProvider().traceViewerAgentToolsEnabled.get())
  }

  @Test
  fun `with the Gemini flag off there is no AI service to ask, and an unavailable AI keeps the button off`() {
    val project = ProjectImpl(createTempDirectory(), ApplicationManager.getApplication() as ApplicationImpl)
    // The override is cleared in finally, so a failed assertion does not leave the flag off for
    // the tests that follow.
    FeatureFlags.geminiEnabled.override(false)
    try {
      assertNull(PerfettoAiService.getInstance(project))
    } finally {
      FeatureFlags.geminiEnabled.clearOverride()
    }

    val button = createAiButton("Ask AI")
    // Binding the same button first to false and then to true shows that each binding sets both
    // the enabled state and the tooltip.
    button.bindToAiAvailability(MutableStateFlow(false), "Ask AI about this trace")
    assertFalse(button.isEnabled)
    assertEquals(AI_UNAVAILABLE_TOOLTIP, button.toolTipText)
    button.bindToAiAvailability(MutableStateFlow(true), "Ask AI about this trace")
    assertTrue(button.isEnabled)
    assertEquals("Ask AI about this trace", button.toolTipText)
  }
}
