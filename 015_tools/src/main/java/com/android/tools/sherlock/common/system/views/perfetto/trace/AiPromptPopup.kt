/*
 * Builds and shows a popup where the user types a free-text request, plus helpers that give AI
 * buttons an icon and tie their enabled state to an availability flow. show wraps the panel from
 * createContent in a resizable popup placed under the anchor. Both the submit button and
 * Ctrl+Enter in the text area go through handleSubmit, which passes trimmed, non-blank text to the
 * callback. The button's enabled state follows the text through a document listener.
 */
package com.android.tools.sherlock.common.system.views.perfetto.trace

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.components.JBTextArea
import com.intellij.util.ui.JBFont
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.event.DocumentEvent
import com.android.tools.sherlock.common.system.views.constants.Theme
import com.intellij.openapi.util.IconLoader
import com.intellij.util.ui.launchOnShow
import kotlinx.coroutines.flow.StateFlow

/** Shows a lightweight AI prompt popup where the user can type a request and submit it. */
internal object AiPromptPopup {
  private const val TEXT_ROWS = 10
  private const val TEXT_COLS = 60
  private const val CONTENT_GAP = 5
  private const val PADDING = 8
  private const val GAP = 8

  fun show(
    anchor: JComponent,
    title: String,
    prompt: String,
    warning: String,
    submitText: String,
    onSubmit: (String) -> Unit,
  ) {
    // The submit callback is created before the popup exists, so it reads this reference at submit
    // time. The reference is set before the popup is shown, so any submit the user can make sees
    // it.
    var popupRef: JBPopup? = null
    val content =
      createContent(prompt, warning, submitText) { input ->
        onSubmit(input)
        popupRef?.cancel()
      }
    // The text area is passed as the preferred focus component, so with setRequestFocus the user
    // can type right away.
    val popup =
      JBPopupFactory.getInstance()
        .createComponentPopupBuilder(content.panel, content.textArea)
        .setTitle(title)
        .setResizable(true)
        .setMovable(true)
        .setRequestFocus(true)
        .createPopup()
    popupRef = popup
    popup.showUnderneathOf(anchor)
  }

  internal fun createContent(prompt: String, warning: String, submitText: String, onSubmit: (String) -> Unit): PopupContent {
    val panel =
      JPanel(BorderLayout(GAP, GAP)).apply { border = JBUI.Borders.empty(PADDING) }

    val promptLabel =
      JLabel(prompt).apply {
        foreground = JBColor.GRAY
        font = JBUI.Fonts.smallFont()
      }

    val textArea =
      JBTextArea(TEXT_ROWS, TEXT_COLS).apply {
        font = JBFont.label()
        margin = JBUI.insets(PADDING)
        lineWrap = true
        wrapStyleWord = true
      }

    val submitButton =
      JButton(submitText).apply {
        addActionListener { handleSubmit(textArea, onSubmit) }
      }

    // Whitespace-only text counts as empty: for text made only of spaces and newlines, trim gives
    // an empty string, so the button is disabled.
    val updateSubmitState = {
      val text = textArea.text
      submitButton.isEnabled = text.trim().isNotEmpty()
    }
    // This runs once up front so the button starts disabled for the empty text area, before any
    // document event fires.
    updateSubmitState()

    textArea.document.addDocumentListener(
      object : DocumentAdapter() {
        override fun textChanged(e: DocumentEvent) {
          updateSubmitState()
        }
      }
    )

    // Ctrl+Enter is bound to the text area only and calls handleSubmit directly, without going
    // through the button's enabled state.
    object : DumbAwareAction() {
        override fun actionPerformed(e: AnActionEvent) {
          handleSubmit(textArea, onSubmit)
        }
      }
      .registerCustomShortcutSet(CommonShortcuts.getCtrlEnter(), textArea)

    val warningLabel =
      JLabel(warning).apply {
        font = JBUI.Fonts.smallFont()
        foreground = JBColor.GRAY
      }
    val bottomPanel =
      JPanel(BorderLayout()).apply {
        add(warningLabel, BorderLayout.WEST)
        add(submitButton, BorderLayout.EAST)
      }

    val contentPanel =
      JPanel(BorderLayout(0, CONTENT_GAP)).apply {
        add(promptLabel, BorderLayout.NORTH)
        add(ScrollPaneFactory.createScrollPane(textArea), BorderLayout.CENTER)
      }

    panel.add(contentPanel, BorderLayout.CENTER)
    panel.add(bottomPanel, BorderLayout.SOUTH)

    return PopupContent(panel, textArea, submitButton)
  }

  internal class PopupContent(
    val panel: JPanel,
    val textArea: JBTextArea,
    val submitButton: JButton,
  )

  /**
   * The blank check here is what guards the shortcut path, because that path does not look at the
   * button. The callback receives the trimmed text.
   */
  private fun handleSubmit(textArea: JBTextArea, onSubmit: (String) -> Unit) {
    val userInput = textArea.text.trim()
    if (userInput.isNotEmpty()) {
      onSubmit(userInput)
    }
  }
}

/** Shared helpers for buttons that trigger AI actions. */
const val AI_UNAVAILABLE_TOOLTIP = "Sign in or add a model provider to use AI features"

/**
 * The disabled icon is derived from the same AI icon, so a disabled button still shows a greyed
 * version of it.
 */
fun createAiButton(text: String): JButton {
  val aiIcon = Theme.Icon.AI_ACTION.get()
  val button = JButton(text, aiIcon).apply {
    disabledIcon = IconLoader.getDisabledIcon(aiIcon)
  }
  return button
}

fun JButton.bindToAiAvailability(
  availability: StateFlow<Boolean>,
  availableTooltip: String,
) {
  // The current value is applied at once because collection only starts after the button is shown.
  // Collecting the StateFlow then delivers the current value again, followed by every later
  // change.
  bindToAiAvailabilityUpdate(availableTooltip, availability.value)
  launchOnShow("AiButtonAvailability") {
    availability.collect { available -> bindToAiAvailabilityUpdate(availableTooltip, available) }
  }
}

private fun JButton.bindToAiAvailabilityUpdate(
  availableTooltip: String,
  available: Boolean,
) {
  isEnabled = available
  toolTipText = if (available) availableTooltip else AI_UNAVAILABLE_TOOLTIP
}
