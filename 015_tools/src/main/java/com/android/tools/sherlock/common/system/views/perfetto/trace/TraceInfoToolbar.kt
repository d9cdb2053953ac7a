/*
 * A centered, transparent row of controls shown with an opened trace. Which controls appear is
 * decided once, in init. A VSync highlights checkbox is added only when the trace has VSync data,
 * and an Ask AI button only when the feature flag is on and an AI service exists. Two
 * single-action toolbars for trace metadata and shortcuts are always added. The checkbox and
 * VsyncHighlightsState keep each other current through a pair of listeners.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.android.tools.sherlock.common.ai.perfetto.PerfettoAiService
import com.android.tools.sherlock.common.system.perfetto.models.state.VsyncHighlightsState
import com.android.tools.sherlock.common.system.utils.FeatureFlags
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.ViewKeyboardShortcutsAction
import com.android.tools.sherlock.common.system.views.perfetto.trace.info.ViewTraceMetadataAction
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBCheckBox
import com.intellij.util.ui.JBUI
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * supportsAiFeatures decides whether the Ask AI button, when present, is enabled.
 */
class TraceInfoToolbar(
  private val vsyncHighlightsState: VsyncHighlightsState,
  private val project: Project,
  private val traceFile: VirtualFile,
  private val supportsAiFeatures: Boolean,
) : JPanel(FlowLayout(FlowLayout.CENTER, 8, 0)) {

  init {
    border = JBUI.Borders.empty(0, 5)
    isOpaque = false
    if (vsyncHighlightsState.hasVsync) {
      add(createVsyncToggle())
    }
    val aiService = PerfettoAiService.getInstance(project)
    // The flag and the service are checked only at construction, so a later change does not add or
    // remove the button on this instance.
    if (FeatureFlags.aiTraceAnalysisEnabled.get() && aiService != null) {
      add(createAskAiButton(aiService))
    }
    add(createSingleActionToolbar("TraceInfo", createTraceInfoAction()))
    add(createSingleActionToolbar("KeyboardShortcuts", createKeyboardShortcutsAction()))
  }

  /**
   * Width is fixed at a scaled 80 px while height follows the preferred size, letting a parent
   * layout shrink the row horizontally; at a 2x UI scale the minimum is 160 px.
   */
  override fun getMinimumSize(): Dimension {
    val pref = preferredSize
    return Dimension(JBUI.scale(MIN_TOOLBAR_WIDTH_PX), pref.height)
  }

  private fun createVsyncToggle(): JComponent {
    val checkBox = JBCheckBox("VSync Highlights", vsyncHighlightsState.showVsyncHighlights).apply {
      isOpaque = false
      // User clicks write to the shared state; setting isSelected from code in the state listener
      // below does not fire this ActionListener, so the two updates do not loop.
      addActionListener { vsyncHighlightsState.showVsyncHighlights = isSelected }
    }
    // Keeps the checkbox in sync when the state is changed elsewhere.
    vsyncHighlightsState.addListener(object : VsyncHighlightsState.Listener {
      override fun onShowVsyncHighlightsChanged(show: Boolean) {
        checkBox.isSelected = show
      }
    })
    val helpLabel = JLabel(AllIcons.General.ContextHelp).apply {
      toolTipText = "<html>\n" +
        "<b>VSync Highlights</b><br>\n" +
        "Alternating vertical bands represent display frame boundaries, helping you correlate trace slices\n" +
        "with individual display frames.<br>\n" +
        "<br>\n" +
        "\u26a0\ufe0f <b>Warning:</b> These highlights are data-driven by the VSync counter in the trace. When the screen\n" +
        "is not updating (e.g., during idle periods), the counter stays at its last value, resulting in wide shaded blocks.\n" +
        "</html>"
    }
    return JPanel(FlowLayout(FlowLayout.LEADING, 4, 0)).apply {
      isOpaque = false
      add(checkBox)
      add(helpLabel)
    }
  }

  private fun createAskAiButton(service: PerfettoAiService): JComponent {
    val button = createAiButton(ASK_AI_TEXT)
    // On an unsupported trace the button is returned disabled with an explanation, before any
    // click handler or availability binding is attached.
    if (!supportsAiFeatures) {
      button.isEnabled = false
      button.toolTipText = ASK_AI_TOOLTIP_NOT_SUPPORTED
      return button
    }
    button.addActionListener {
      // The prompt the user submits is sent to the service together with the trace file's path on
      // disk.
      AiPromptPopup.show(button, ASK_AI_TEXT, ASK_AI_PROMPT, ASK_AI_WARNING, ASK_AI_SUBMIT) { prompt ->
        service.analyzeTrace(prompt, traceFile.toNioPath().toString())
      }
    }
    button.bindToAiAvailability(service.availability, ASK_AI_TOOLTIP)
    return button
  }

  /**
   * Wraps one action in its own horizontal toolbar so it renders as an IDE toolbar button inside
   * this Swing panel.
   */
  private fun createSingleActionToolbar(id: String, action: AnAction): JComponent {
    val group = DefaultActionGroup(action)
    val toolbar = ActionManager.getInstance().createActionToolbar(id, group, true)
    // Using this panel as target gives the action its data context from the trace view instead of
    // whatever component has focus.
    toolbar.targetComponent = this
    toolbar.component.isOpaque = false
    toolbar.component.border = JBUI.Borders.empty()
    return toolbar.component
  }

  private fun createTraceInfoAction(): AnAction {
    // The icon, text and description are set on the template presentation, so each presentation
    // derived from it starts with these values.
    val toolbarAction = ViewTraceMetadataAction()
    toolbarAction.templatePresentation.icon = AllIcons.General.ShowInfos
    toolbarAction.templatePresentation.text = TRACE_METADATA_TEXT
    toolbarAction.templatePresentation.description = TRACE_METADATA_TEXT
    return toolbarAction
  }

  private fun createKeyboardShortcutsAction(): AnAction {
    val toolbarAction = ViewKeyboardShortcutsAction()
    toolbarAction.templatePresentation.icon = AllIcons.Actions.Help
    toolbarAction.templatePresentation.text = KEYBOARD_SHORTCUTS_TEXT
    toolbarAction.templatePresentation.description = KEYBOARD_SHORTCUTS_TEXT
    return toolbarAction
  }

  private companion object {
    private const val MIN_TOOLBAR_WIDTH_PX = 80
    private const val ASK_AI_TEXT = "Ask AI"
    private const val ASK_AI_TOOLTIP = "Ask AI to analyze the trace"
    private const val ASK_AI_TOOLTIP_NOT_SUPPORTED = "Ask AI is currently only supported for System Traces"
    private const val ASK_AI_SUBMIT = "Submit"
    private const val ASK_AI_PROMPT =
      "Enter description of what you want to analyze (e.g., 'Find frozen frames and explain why they occurred'):"
    private const val ASK_AI_WARNING = "Experimental: AI analysis may need verification."
    private const val TRACE_METADATA_TEXT = "View Trace Metadata"
    private const val KEYBOARD_SHORTCUTS_TEXT = "View Keyboard & Mouse Shortcuts"
  }
}
