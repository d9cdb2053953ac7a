package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.util.SimpleMouseListener
import com.android.studio.ml.util.createTimelineCss
import com.intellij.ide.CopyProvider
import com.intellij.ide.ui.AntialiasingType
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.ui.BrowserHyperlinkListener
import com.intellij.ui.DisabledTraversalPolicy
import com.intellij.ui.components.panels.NonOpaquePanel
import com.intellij.util.ui.GraphicsUtil
import com.intellij.util.ui.HTMLEditorKitBuilder
import com.intellij.util.ui.StartupUiUtil
import com.intellij.util.ui.TextTransferable
import java.awt.datatransfer.Transferable
import java.io.StringWriter
import javax.swing.JEditorPane
import javax.swing.text.DefaultCaret
import javax.swing.text.Position
import javax.swing.text.html.StyleSheet
import org.jsoup.Jsoup

/**
 * A read-only HTML text pane that provides:
 * 1. HTML-aware copy. The selection is copied with its formatting/links as well as a plain text version.
 * 2. Selectable text with clickable hyperlinks.
 * 3. A transparent background, so it blends into the timeline.
 * 4. A right-click menu to copy messages, or add them to the prompt library.
 */
class SelectableTextPane(
  private val onCopyWithoutSelection: () -> Unit = {},
  internal val addToLibraryContext: AddToPromptLibraryActionContext = AddToPromptLibraryActionContext(),
) : JEditorPane(), SimpleMouseListener, DataProvider, CopyProvider {

  // Antialiasing follows the IDE setting for Swing components, so text matches the rest of the UI.
  init {
    GraphicsUtil.setAntialiasingType(this, AntialiasingType.getAAHintForSwingComponent())
    font = StartupUiUtil.getLabelFont()
    setEditorKit(HTMLEditorKitBuilder.simple())
    isEditable = false
    NonOpaquePanel.setTransparent(this)
    border = null
    foreground = StudioBotUi.Colors.Timeline.Chunk.foreground()
    addHyperlinkListener(BrowserHyperlinkListener.INSTANCE)

    // Auto scroll would be on by default, which means as more text is appended, the text pane would scroll, with the
    // text cursor always in the last position. We do not want a cursor in the text pane, nor the scroll bar to move
    // as text is added to the timeline.
    val caret = caret
    if (caret is DefaultCaret) {
      caret.updatePolicy = DefaultCaret.NEVER_UPDATE
    }
    caretPosition = 0

    // Standard scheme to allow traversing to elements of the tab sequence.
    isFocusTraversalPolicyProvider = true
    focusTraversalPolicy = DisabledTraversalPolicy()

    // Right click copy-paste options
    val actionManager = ActionManager.getInstance()
    // Drops any actions already registered on this component before the popup menu is installed.
    ActionUtil.clearActions(this)
    componentPopupMenu = actionManager.createActionPopupMenu("SelectableTextPaneContextMenu", actionGroup()).component
  }

  private fun actionGroup(): DefaultActionGroup {
    val copyAction = ActionManager.getInstance().getAction("EditorCopy")
    // The menu is built only once, in init, so [enabled] is read only when the pane is
    // constructed.
    return if (addToLibraryContext.enabled) {
      val addToLibraryAction = object : AnAction(SmlBundle.message("sml.studiobot.prompt.templates.add.action.name")) {
        override fun actionPerformed(e: AnActionEvent) {
          // Uses the selection if there is one, otherwise the whole message
          val promptText = this@SelectableTextPane.selectedText ?: Jsoup.parse(this@SelectableTextPane.text).text()
          addToLibraryContext.addToLibrary(promptText)
        }
      }
      DefaultActionGroup(copyAction, addToLibraryAction)
    } else {
      DefaultActionGroup(copyAction)
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  // Only the copy provider is answered, so copy actions, including "EditorCopy" in the popup, end
  // up in performCopy.
  override fun getData(dataId: String): Any? = if (PlatformDataKeys.COPY_PROVIDER.`is`(dataId)) this else null

  // Copy stays enabled without a selection; performCopy then defers to onCopyWithoutSelection,
  // which by default does nothing.
  override fun isCopyEnabled(dataContext: DataContext): Boolean = true

  override fun isCopyVisible(dataContext: DataContext): Boolean = true

  override fun performCopy(dataContext: DataContext) {
    if (selectedText == null) {
      onCopyWithoutSelection()
    }
    else {
      val transferable = createSelectionTransferable()
      CopyPasteManager.getInstance().setContents(transferable)
    }
  }

  private fun createSelectionTransferable(): Transferable {
    // Offsets are read back from the positions, e.g. a selection from 5 to 12 gives a length of 7.
    val startPos: Position = document.createPosition(selectionStart)
    val endPos: Position = document.createPosition(selectionEnd)
    val richTextLength: Int = endPos.offset - startPos.offset

    // Using the HTML editor kit to obtain a valid rich-text representation of the selected content
    val htmlSelection = StringWriter(richTextLength).use {
      // Writes only the selected range of the document, as HTML markup.
      editorKit.write(it, document, startPos.offset, richTextLength)
      it.toString()
    }.replace("<wbr>", "") // Drop the <wbr> break markers from the copied html

    // Plain text version of the selection, for environments that do not accept rich text.
    val plainText = Jsoup.parse(htmlSelection).text()
    // Offers both the HTML and the plain text, so the paste target picks the flavor it accepts.
    return TextTransferable(htmlSelection, plainText)
  }

  override fun updateUI() {
    super.updateUI()
    // updateUI runs on look-and-feel changes, so the stylesheet is rebuilt with the current
    // foreground and font.
    resetEditorKit(createTimelineCss(foreground, font))
  }

  /**
   * Recreates the HTML kit to provide a stylesheet. Sets the same text originally set in the text pane.
   */
  fun resetEditorKit(styleSheet: StyleSheet?) {
    val htmlKit = HTMLEditorKitBuilder.simple()
    if (styleSheet != null)
      htmlKit.styleSheet = styleSheet
    // setEditorKit installs a new empty document, so the text must be read before and set again
    // after.
    val currentText = text
    setEditorKit(htmlKit)
    text = currentText
  }
}
