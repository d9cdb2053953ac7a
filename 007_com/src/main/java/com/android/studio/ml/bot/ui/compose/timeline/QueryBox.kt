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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.ActiveModelProvider
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ModelProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.tools.idea.studiobot.isMultiModal
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import kotlinx.coroutines.flow.Flow

private val logger = Logger.getInstance("com.android.studio.ml.bot.ui.compose.timeline.QueryBox")

@Composable
internal fun QueryBox(
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  responseMode: ResponseMode,
  isBusyReceiving: Boolean,
  focusRequester: FocusRequester,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  queryState: CancellableQueryState,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  modelProviderFlow: Flow<ModelProvider> = service<ActiveModelProvider>().modelProvider,
  enabled: Boolean = true,
  metricsReporter: MetricsReporter? = MetricsReporter.getInstance(),
) {
  val queryBoxState = queryBoxController.queryBoxState
  val textFieldState = queryBoxState.textFieldState

  val queryNotEmpty = textFieldState.text.isNotBlank()
  val isSubmitEnabled = !isBusyReceiving && queryNotEmpty
  // A null submit handler is passed whenever submitting isn't allowed: while a response is still
  // arriving, or while the text is blank (whitespace-only counts as blank).
  val onSubmitClick =
    if (isSubmitEnabled) {
      onSubmitClick
    } else {
      null
    }

  val isRecallEnabled = queryBoxState.queryHistory.isNotEmpty()

  val modelProviderDelegate = modelProviderFlow.collectAsState(null)
  val modelSupportsImages =
    remember(modelProviderDelegate.value?.id) { modelProviderDelegate.value?.model?.isMultiModal() ?: false }
  var contextDrawerCollapsed by remember { mutableStateOf(true) }
  val userFilesDelegate = contextDrawerState.userAttachmentsStateFlow.collectAsState()
  val geminiProvidersDelegate = contextDrawerState.contextProvidersStateFlow.collectAsState()
  // Re-runs whenever either list changes. Once both are empty (a null provider list counts as
  // empty), the drawer is forced collapsed so it doesn't stay open with nothing in it.
  LaunchedEffect(userFilesDelegate.value, geminiProvidersDelegate.value) {
    if (userFilesDelegate.value.isEmpty() && geminiProvidersDelegate.value.isNullOrEmpty()) {
      contextDrawerCollapsed = true
    }
  }

  val historyPopupController = queryBoxController.historyPopupController
  val isFilePickerVisible = historyPopupController.historyPopupVisible

  val dndTarget = rememberDragAndDropTarget(queryBoxController, projectProvider)
  Box(modifier = modifier.testTag("chat.timeline.content.queryBox.root")) {
    QueryBoxContent(
      queryBoxController,
      contextDrawerState,
      contextDrawerCollapsed = contextDrawerCollapsed,
      onContextDrawerCollapsedChange = { contextDrawerCollapsed = !contextDrawerCollapsed },
      focusRequester,
      filePickerActive = isFilePickerVisible,
      onSubmitClick,
      onAttachClick,
      onRemoveImageClick = { queryBoxState.imageAttachments.removeAt(it) },
      isRecallEnabled,
      onRecallClick = {
        // Clear the selection of the history entries.
        queryBoxState.queryHistory.forEach { it.selected = false }

        focusRequester.requestFocus()
        historyPopupController.historyPopupVisible = true
      },
      isAttachmentEnabled = StudioBot.flags.isAttachmentSupportEnabled && modelSupportsImages,
      enabled = enabled,
      metricsReporter = metricsReporter,
      projectProvider = projectProvider,
      responseMode,
      queryState,
      modifier = Modifier.fillMaxWidth().dragAndDropTarget(shouldStartDragAndDrop = { true }, target = dndTarget),
    )
    // Drawn after the content so it sits on top. matchParentSize keeps it from affecting the Box's
    // measured size.
    DragAndDropOverlay(queryBoxState.showDragAndDropUi, Modifier.matchParentSize())

    if (historyPopupController.historyPopupVisible) {
      // The popup may be flagged visible while there is no history to recall. In that case it is
      // dismissed instead of shown.
      if (!isRecallEnabled) {
        historyPopupController.onDismiss()
      } else {
        // The text and inline references are captured once when the popup is shown.
        val currentText = remember { queryBoxState.textFieldState.text.toString() }
        val currentSelections = remember { queryBoxState.inlineReferences.toList() }
        // Runs on every recomposition while the popup is open, but always with the values captured
        // when it opened, not the live text.
        queryBoxController.historyPopupController.updateState(currentText, currentSelections)
        HistoryPopup(
          queryBoxController.historyPopupController,
          modifier = Modifier.height(200.dp).widthIn(min = 200.dp, max = 600.dp),
        )
      }
    }
  }
}
