package com.android.altlang.dap.androiddebugger

import com.android.altlang.dap.core.adapter.DapExecutionPlatform
import com.android.altlang.dap.core.adapter.DapRequestTarget
import com.android.altlang.dap.lldbbuiltin.LldbBuiltinAdapterDescriptor
import com.android.tools.idea.run.AndroidRunConfiguration
import com.android.tools.idea.run.AndroidRunConfigurationType
import com.android.tools.idea.run.editor.AndroidDebuggerPanel
import com.intellij.openapi.project.ProjectManager
import com.intellij.xdebugger.XDebuggerManager
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import kotlin.test.assertEquals

/** An Android App configuration's Debugger tab offers the native kinds; the chosen kind's settings reach its launch. */
class DapDebuggerKindsTest {
  @TempDir lateinit var root: Path

  @Test
  fun `the native kind chosen in a run configuration carries its launch template`() {
    val project = ProjectManager.getInstance().loadAndOpenProject(root.resolve("app").createDirectories().toString())!!
    val configuration = AndroidRunConfigurationType.getInstance().getFactory().createTemplateConfiguration(project) as AndroidRunConfiguration
    val editor = configuration.getConfigurationEditor()
    editor.resetFrom(configuration)
    val panel = editor.component as AndroidDebuggerPanel
    val kinds = (0 until panel.debuggerCombo.itemCount).map { panel.debuggerCombo.getItemAt(it).displayName }
    assertEquals(listOf("Native Only (LLDB-DAP)", "Dual (Java + LLDB-DAP)", "Detect Automatically (LLDB-DAP)", "Java Only"), kinds)

    // Native Only, with the "Stop on entry" card checked and one more post-run command.
    val native = (0 until panel.debuggerCombo.itemCount).map { panel.debuggerCombo.getItemAt(it) }.single { it is DapNativeDebugger }
    panel.debuggerCombo.selectedItem = native
    val form = panel.configurable(native) as DapNativeDebuggerConfigurable
    form.cardsSection.checkBoxes.getValue("lldb.stopOnEntry").doClick()
    form.launchJsonField.text = form.launchJsonField.text.replace("\"postRunCommands\": []", "\"postRunCommands\": [\"bt\"]")
    editor.applyTo(configuration)

    val context = configuration.androidDebuggerContext
    assertEquals("DapNative", context.debuggerType)
    val state = context.androidDebuggerState as DapNativeDebuggerState
    // The configuration keeps only the changes against the defaults; attaching to pid 4321 composes them in.
    val target = DapRequestTarget.ProcessId(4321, "cpp", DapExecutionPlatform.Device("127.0.0.1:5555", "adb", "android", "aarch64"))
    val args = composeLaunchArgs(LldbBuiltinAdapterDescriptor(), target, form.defaultTemplateMap, state.launchTemplateJson, 4321)
    assertEquals(true, args["stopOnEntry"])
    assertEquals(listOf("bt"), args["postRunCommands"])
    assertEquals(4321, args["pid"])
    // Native Only attaches no Java session to a running process, and a hidden one to a process it starts.
    runBlocking {
      assertEquals(LaunchPlan.Native(JavaSessionMode.NONE, null), context.androidDebugger!!.let { (it as DapAndroidDebugger).kind }.plan(project, null, false))
      assertEquals(LaunchPlan.Native(JavaSessionMode.HIDDEN, null), DapDebuggerKind.NATIVE.plan(project, null, true))
    }

    // Detect Automatically attaches natively once a native line breakpoint is set (a Java one does not count).
    val breakpoints = XDebuggerManager.getInstance(project).breakpointManager
    runBlocking {
      assertEquals(LaunchPlan.JavaOnly, DapDebuggerKind.AUTO.plan(project, null, false))
      breakpoints.addLineBreakpoint(root.resolve("app/Main.java").apply { writeText("class Main {}\n") }.toUri().toString(), 0)
      assertEquals(LaunchPlan.JavaOnly, DapDebuggerKind.AUTO.plan(project, null, false))
      breakpoints.addLineBreakpoint(root.resolve("app/native-lib.c").apply { writeText("int f(void) { return 1; }\n") }.toUri().toString(), 0)
      assertEquals(LaunchPlan.Native(JavaSessionMode.VISIBLE, null), DapDebuggerKind.AUTO.plan(project, null, false))
    }

    // Reopening the tab shows the saved choice and the checked card.
    val reopened = configuration.getConfigurationEditor()
    reopened.resetFrom(configuration)
    val reopenedPanel = reopened.component as AndroidDebuggerPanel
    assertEquals(native, reopenedPanel.debuggerCombo.selectedItem)
    val reopenedForm = reopenedPanel.configurable(native) as DapNativeDebuggerConfigurable
    assertEquals(true, reopenedForm.cardsSection.checkBoxes.getValue("lldb.stopOnEntry").isSelected)
    ProjectManager.getInstance().closeProject(project)
  }
}
