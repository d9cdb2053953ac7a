package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.tools.idea.studiobot.isMultiModal
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager

import kotlinx.coroutines.flow.Flow

internal val logger: Logger =
  Logger.getInstance("com.android.studio.ml.bot.ui.compose.timeline.QueryBox")

/**
 * Chat input area with context drawer, paste and drag-and-drop attachments, and a query history
 * popup.
 */
@Composable
fun QueryBox(
  timeline: NavDestination.Timeline,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  responseMode: ResponseMode,
  isBusyReceiving: Boolean,
  focusRequester: FocusRequester,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  queryState: CancellableQueryState,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  modelProviderFlow: Flow<ModelProvider?> =
    service<ActiveModelProvider>().modelProvider,
  enabled: Boolean = true,
  metricsReporter: MetricsReporter? = MetricsReporter.getInstance(),
  productBrandingProvider: ProductBrandingProvider,
) {
  val queryBoxState = queryBoxController.queryBoxState
  val textFieldState = queryBoxState.textFieldState
  // Null whenever a reply is still arriving or the text is blank, which leaves submit with no
  // handler.
  val onSubmitClickAllowed =
    onSubmitClick.takeUnless { isBusyReceiving || textFieldState.text.isBlank() }
  val hasQueryHistory = queryBoxState.queryHistory.isNotEmpty()
  Box(
    modifier = modifier.testTag("chat.timeline.content.queryBox.root"),
    contentAlignment = Alignment.TopStart,
  ) {
    val currentModel by modelProviderFlow.collectAsState(initial = null)

    // Recalculate only when the model provider id changes
    val modelSupportsImagesAttachment =
      remember(currentModel?.id) {
        // Stays false until the flow emits a model, because collection starts from null.
        currentModel?.model?.let { isMultiModal(it) } ?: false
      }

    var contextDrawerCollapsed by remember { mutableStateOf(true) }
    val userFiles by contextDrawerState.userAttachmentsStateFlow.collectAsState()
    val geminiProviders by contextDrawerState.contextProvidersStateFlow.collectAsState()

    // Revert to collapsed state whenever no context providers/user attachments exist
    LaunchedEffect(userFiles, geminiProviders) {
      // Only ever collapses the drawer; expanding is left to the user's toggle.
      if (userFiles.isEmpty() && geminiProviders.isNullOrEmpty()) {
        contextDrawerCollapsed = true
      }
    }

    val historyPopupController = queryBoxController.historyPopupController
    QueryBoxContent(
      timeline,
      queryBoxController,
      contextDrawerState,
      agentChangesDrawerState,
      contextDrawerCollapsed,
      { contextDrawerCollapsed = !contextDrawerCollapsed },
      focusRequester,
      historyPopupController.historyPopupVisible,
      onSubmitClickAllowed,
      onAttachClick,
      { queryBoxState.imageAttachments.removeAt(index = it) },
      hasQueryHistory,
      {
        // Clears any earlier selection so the reopened popup starts with nothing highlighted.
        queryBoxState.queryHistory.onEach { it.isSelected = false }
        focusRequester.requestFocus()
        historyPopupController.historyPopupVisible = true
      },
      StudioBot.getFlags().isAttachmentSupportEnabled && modelSupportsImagesAttachment,
      enabled,
      metricsReporter,
      projectProvider,
      responseMode,
      queryState,
      productBrandingProvider,
      modifier =
        Modifier.fillMaxWidth()
          .onPreviewKeyEvent {
            // Returning false leaves the key event to the text field, so a paste that can't become
            // an attachment is still handled as ordinary text.
            if (!it.isPasteShortcutPressed) return@onPreviewKeyEvent false
            val clipboardContent = CopyPasteManager.getInstance().contents
            return@onPreviewKeyEvent when {
              clipboardContent != null &&
                clipboardContent.canDropOrPaste() -> {
                // Whether addAttachments reports success decides if the paste is consumed here or
                // passed on to the text field.
                queryBoxState.addAttachments(clipboardContent, projectProvider)
              }
              else -> false
            }
          }
          .dragAndDropTarget(
            shouldStartDragAndDrop = { true },
            target =
              rememberDragAndDropTarget(
                queryBoxController,
                projectProvider,
              ),
          ),
    )

    // Drawn after the content and sized to the whole box so it covers the query box during a drag.
    DragAndDropOverlay(
      showDragAndDropUi = queryBoxState.showDragAndDropUi,
      modifier = Modifier.matchParentSize(),
    )

    if (historyPopupController.historyPopupVisible) {
      if (hasQueryHistory) {
        val minWidth = 200.dp
        val maxWidth = 600.dp
        val minHeight = 200.dp

        // Remembered only while the popup branch is composed, so this is the text at the moment
        // the popup opened; closing and reopening the popup takes a fresh snapshot.
        val currentText = remember { queryBoxState.textFieldState.text.toString() }
        val currentAttachments = remember {
          queryBoxState.inlineReferences.toList()
        }
        queryBoxController.historyPopupController.updateState(currentText, currentAttachments)

        HistoryPopup(
          controller = queryBoxController.historyPopupController,
          modifier = Modifier.height(minHeight).widthIn(minWidth, maxWidth),
        )
      } else {
        // A popup requested while there is no history is dismissed at once instead of showing an
        // empty list.
        historyPopupController.onDismiss()
      }
    }
  }
}

/**
 * Shift+Enter and plain Enter both act on key release and are told apart only by Shift.
 */
private fun KeyEvent.isAddNewLineShortcutPressed() =
  type == KeyEventType.KeyUp && isShiftPressed && key == Key.Enter

private fun KeyEvent.isSubmitShortcutPressed() =
  type == KeyEventType.KeyUp &&
    !isShiftPressed &&
    key == Key.Enter
