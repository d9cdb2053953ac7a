/*
 * Shows one code chunk of a conversation as a read-only, syntax-aware editor, with a toolbar
 * underneath. displayChunk builds a display PsiFile from the chunk and points the editor field at
 * its document. It then splits the chunk's actions between that toolbar and the tag actions panel.
 * The copy action always stays first in the toolbar. Most editor setup waits until CodeTextField
 * first hands out a real editor.
 */
package com.android.studio.ml.bot.ui.timeline

import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.SmlConversation
import com.android.studio.ml.bot.ChunkAction
import com.android.studio.ml.bot.MessageChunk
import com.android.studio.ml.bot.ui.StudioBotUi
import com.android.studio.ml.metrics.isAnalyticsOptedIn
import com.android.studio.ml.util.afterLaFChanges
import com.android.studio.ml.util.registerUiInspectorInfoProvider
import com.android.studio.ml.util.revalidateAndRepaint
import com.android.tools.idea.studiobot.MimeType
import com.android.tools.idea.studiobot.mimetype.getLanguage
import com.intellij.codeInsight.daemon.OutsidersPsiFileSupport
import com.intellij.codeInsight.editorActions.TextBlockTransferable
import com.intellij.codeInsight.folding.CodeFoldingManager
import com.intellij.codeInsight.folding.impl.actions.ExpandAllRegionsAction
import com.intellij.icons.AllIcons
import com.intellij.idea.ActionsBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.actions.CopyAction
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.EditorFontType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileTypes.FileTypes
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.observable.util.whenKeyPressed
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiComment
import com.intellij.psi.PsiFile
import com.intellij.ui.EditorTextField
import com.intellij.ui.components.JBLabel
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.components.BorderLayoutPanel
import java.awt.Font
import java.awt.datatransfer.Transferable
import java.awt.event.KeyEvent

class CodeChunkPanel(private val project: Project, disposable: Disposable) :
  ChunkPanel<MessageChunk.CodeMessageChunk>(disposable) {
  private val logger = Logger.getInstance(CodeChunkPanel::class.java)
  /**
   * Field setup is tied to the same disposable as the panel, so both are released together.
   */
  private val editorTextField = CodeTextField(project, disposable)

  private val copyAction =
    object : AnAction() {
      init {
        this.templatePresentation.text = ActionsBundle.message("action.EditorCopy.text")
        this.templatePresentation.icon = AllIcons.Actions.Copy
      }

      // Every copy goes to MetricsReporter, but the active model provider receives the event only
      // when analytics are opted in.
      private fun logCopyAction() {
        val editor = editorTextField.editor
        val event =
          ChatBotEvent.ActionInvoked(chunk.metadata, ChatBotEvent.FollowUpAction.COPY_BUTTON, editor?.getLanguage())
        MetricsReporter.instance.logChatBotEvent(event)
        if (isAnalyticsOptedIn()) {
          ModelProvider.activeModelProvider().reportClientEvent(event)
        }
      }

      override fun actionPerformed(e: AnActionEvent) {
        // Nothing is copied or logged while the field has no editor yet. If copying the editor
        // selection yields no Transferable, a text block is built from the chunk itself instead.
        val editor = editorTextField.editor ?: return
        logCopyAction()
        CopyPasteManager.getInstance().setContents(
          getTransferableByCopyAction(editor)
          ?: getTransferableByChunk()
        )
      }

      // Temporarily selects the whole document so the standard editor copy path produces the
      // Transferable. Because the restore is in finally, the user's carets and selections come
      // back even if getSelection throws.
      private fun getTransferableByCopyAction(editor: Editor): Transferable? {
        val caretsToRestore = editor.caretModel.caretsAndSelections
        try {
          editor.selectionModel.setSelection(0, editor.document.textLength)
          return CopyAction.getSelection(editor)
        } finally {
          editor.caretModel.caretsAndSelections = caretsToRestore
        }
      }

      // Carries the raw chunk text, plus CodeChunkTransferableData when forCodeChunk returns one;
      // otherwise the extra-data list is empty.
      private fun getTransferableByChunk(): Transferable {
        return TextBlockTransferable(chunk.code.text,
                                     listOfNotNull(CodeChunkTransferableData.forCodeChunk(chunk.code)),
                                     null)
      }
    }

  private val toolbarActionGroup = DefaultActionGroup(copyAction)
  /**
   * The toolbar's target component is the editor field, so its actions get their data context from
   * that field.
   */
  private val toolbar =
    ActionManager.getInstance()
      .createActionToolbar("StudioBotCodeChunkToolbar", toolbarActionGroup, true)
      .apply { targetComponent = editorTextField }

  init {
    border = JBUI.Borders.empty()
    isOpaque = false
    setContent(
      BorderLayoutPanel().apply {
        addToCenter(editorTextField)
        addToBottom(toolbar.component.apply {
          isOpaque = false
          // The toolbar stays hidden until setToolbarActions first runs from displayChunk.
          isVisible = false
          border = JBUI.Borders.emptyTop(8)
        })
        isOpaque = false
      }
    )
    // Exposes the current chunk to the UI inspector for debugging.
    registerUiInspectorInfoProvider(this) { mapOf("chunk" to chunk) }

    // Add top spacing to the actions panel
    actionsPanel.border = JBUI.Borders.emptyTop(4)
  }

  private fun createFileForDisplay(
    project: Project,
    codeBlock: SmlConversation.CodeChunk,
  ): PsiFile {
    // A chunk with no language falls back to MimeType.TEXT when choosing the provider.
    val provider = DisplayFileProvider.getInstance(codeBlock.language ?: MimeType.TEXT)
    val displayFile = provider.getDisplayFile(project, codeBlock)
    // The file is tagged with its source chunk and made read-only, so the displayed code cannot be
    // edited through it.
    displayFile.viewProvider.virtualFile.apply {
      originalCodeChunk = codeBlock
      OutsidersPsiFileSupport.markFile(this, null)
      isWritable = false
    }
    return displayFile
  }

  @RequiresEdt
  override fun displayChunk() {
    logger.trace("Displaying code chunk: $chunk")
    val file = createFileForDisplay(project, chunk.code)
    editorTextField.psiFile = file
    editorTextField.document =
      file.viewProvider.document
      ?: EditorFactory.getInstance().createDocument(chunk.code.text)
    editorTextField.setFileType(chunk.fileType)
    // For example, the list [InsertAtCursor, some other action] gives [InsertAtCursor] for the
    // toolbar and the other action for the tags.
    val (toolbarActions, tagActions) = chunk.actions.splitActionsByLocation()
    setToolbarActions(toolbarActions)
    setActions(tagActions)
    revalidateAndRepaint()
  }

  /**
   * Only the four listed action types go to the toolbar; any other action goes to the tag list.
   * Order within each list follows the input.
   */
  private fun List<ChunkAction>.splitActionsByLocation(): Pair<List<ChunkAction>, List<ChunkAction>> {
    val toolbarActions = mutableListOf<ChunkAction>()
    val tagActions = mutableListOf<ChunkAction>()

    for (action in this) {
      when (action) {
        is ChunkAction.InsertAtCursor,
        is ChunkAction.InsertIntoNewFile,
        is ChunkAction.ScratchFile,
        is ChunkAction.InsertDependencies, -> toolbarActions.add(action)
        else -> tagActions.add(action)
      }
    }

    return Pair(toolbarActions, tagActions)
  }

  /**
   * Clearing the group first keeps actions from a previous displayChunk from piling up. Re-adding
   * copyAction keeps it first, so the toolbar is shown even when the list is empty.
   */
  private fun setToolbarActions(actions: List<ChunkAction>) {
    toolbarActionGroup.run {
      removeAll()
      addAction(copyAction)
      addAll(actions)
    }
    toolbar.component.isVisible = true
  }

  /**
   * An EditorTextField set up as a borderless, soft-wrapping code viewer without a gutter or
   * scrollbars. Its font uses the editor scheme's family at the default label size.
   */
  private class CodeTextField(project: Project, disposable: Disposable) :
    EditorTextField(project, FileTypes.PLAIN_TEXT) {
    var initialized = false
    var psiFile: PsiFile? = null

    init {
      setDisposedWith(disposable)
      isViewer = false
      setOneLineMode(false)
      updateColors()
      // Tab and Shift+Tab are consumed and move focus forward or backward, so they never reach the
      // editor as input.
      whenKeyPressed {
        if (it.keyCode == KeyEvent.VK_TAB) {
          it.consume()
          if (it.modifiersEx and KeyEvent.SHIFT_DOWN_MASK != 0) {
            transferFocusBackward()
          } else {
            transferFocus()
          }
        }
      }
      val editorScheme = EditorColorsManager.getInstance().globalScheme
      font = editorScheme.getFont(EditorFontType.PLAIN).deriveFont(Font.PLAIN, JBLabel().font.size.toFloat())
      // The settings provider runs for each editor the field creates. The border is drawn in the
      // field's own background colour, which gives 4px of padding that matches the background.
      addSettingsProvider { editor ->
        editor.apply {
          setHorizontalScrollbarVisible(false)
          setVerticalScrollbarVisible(false)
          setBorder(JBUI.Borders.customLine(this@CodeTextField.background, 4))
          settings.apply {
            isLineNumbersShown = false
            isLineMarkerAreaShown = false
            isFoldingOutlineShown = false
            additionalColumnsCount = 0
            additionalLinesCount = 0
            isRightMarginShown = false
            isCaretRowShown = false
            isUseSoftWraps = true
            isPaintSoftWraps = true
          }
        }
      }
      // After a look-and-feel change the colours are recomputed and the padding border is redrawn,
      // since the background may have changed.
      afterLaFChanges(disposable) {
        updateColors()
        editor?.run {
          setBorder(JBUI.Borders.customLine(this@CodeTextField.background, 4))
        }
      }
    }

    /**
     * The one-time setup runs on the first call that returns a non-null editor. The synchronized
     * check-and-set on initialized makes later calls skip it: they do not disable the caret again,
     * make the editor a viewer again, or recompute folding. When the file starts with a comment,
     * fold regions are built and then all of them are expanded, so the code shows unfolded.
     */
    override fun getEditor(): Editor? {
      return super.getEditor()?.also { editor ->
        synchronized(this) {
          if (!initialized) {
            initialized = true
          } else {
            return@also
          }
        }
        (editor as? EditorEx)?.setCaretEnabled(false)
        (editor as? EditorEx)?.isViewer = true
        psiFile?.also {
          if (it.firstChild is PsiComment) {
            CodeFoldingManager.getInstance(project).updateFoldRegions(editor)
            ExpandAllRegionsAction().actionPerformed(editor, DataContext.EMPTY_CONTEXT)
          }
        }
      }
    }

    /**
     * The background comes from the global editor colour scheme, and the 1px outline uses the
     * timeline's code chunk border colour.
     */
    private fun updateColors() {
      background = EditorColorsManager.getInstance().globalScheme.defaultBackground
      border = JBUI.Borders.customLine(StudioBotUi.Colors.Timeline.Chunk.codeChunkBorder(), 1)
    }
  }

}
