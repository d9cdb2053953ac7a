package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ChatModelManager
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.isPasteShortcutPressed
import com.android.studio.ml.bot.showImageAttachFailedError
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.LoadablePainter
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.localStudioBotFlags
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.tools.idea.studiobot.isMultiModal
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.keymap.KeymapUtil
import javax.swing.KeyStroke
import kotlinx.coroutines.flow.map

val submitHotkeyText: String = KeymapUtil.getShortcutText(KeyboardShortcut(KeyStroke.getKeyStroke("ENTER"), null))
val stopHotkeyText: String = "Esc"
private val logger = Logger.getInstance("com.android.studio.ml.bot.ui.compose.timeline.QueryBox")

/**
 * Displays an input field for a user query. Supports submitting queries, attaching context
 * providers, and other user input features such as file attachments, images, cancellation, etc.
 */
@Composable
fun QueryBox(
  timeline: NavDestination.Timeline,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  responseMode: ResponseMode,
  focusRequester: FocusRequester,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: (() -> Unit)?,
  queryState: CancellableQueryState,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
  chatModelManager: () -> ChatModelManager = { ChatModelManager.getInstance() },
  enabled: Boolean = true,
  metricsReporter: MetricsReporter? = MetricsReporter.getInstance(),
  productBrandingProvider: ProductBrandingProvider,
) {
  Box(modifier = modifier.testTag("chat.timeline.content.queryBox.root")) {
    val queryBoxState = queryBoxController.queryBoxState

    // Listen for load state updates
    val textFieldState = queryBoxState.textFieldState
    // Collecting every painter here recomposes the box whenever any image changes load state. The
    // resulting list then serves as the key for the effects below.
    val imageStates = queryBoxState.imageAttachments.map { image ->
      image.painter.collectAsState().value
    }
    val isAnyImageLoading by remember(imageStates) {
      derivedStateOf {
        imageStates.any { it is LoadablePainter.Loading }
      }
    }
    // Reruns whenever any image's load state changes. Failed images are removed from the
    // attachments before the error is shown, so a failed image is never submitted.
    LaunchedEffect(imageStates) {
      val failedImageAttachments = queryBoxState.imageAttachments
        .filter { it.painter.value is LoadablePainter.Failed }
      if (failedImageAttachments.isNotEmpty()) {
        queryBoxState.imageAttachments.removeAll(failedImageAttachments)
        showImageAttachFailedError(failedImageAttachments, projectProvider.project)
      }
    }

    // Submitting needs every image to have finished loading, plus either non-blank text or at
    // least one image. Whitespace-only text with no images stays disabled.
    val isSubmitEnabled = !isAnyImageLoading &&
      (textFieldState.text.isNotBlank() || queryBoxState.imageAttachments.isNotEmpty())
    // When this is false, null is passed down as the submit callback, which is how the content is
    // told that submitting is disabled.
    val submitEnabled = onSubmitClick != null && isSubmitEnabled
    val isQueryHistoryVisible = queryBoxState.queryHistory.isNotEmpty()

    // Re-read the current model whenever the available models change
    val allModels = remember {
      // Each emission of the available models is mapped to a fresh read of the current model, so
      // the emitted list itself is ignored. The unkeyed remember builds this flow only once per
      // composition.
      chatModelManager().availableModels.map { chatModelManager().getCurrentChatModelOrDefault() }
    }
    // Seeded with the current model so the first frame has a value before the flow emits. The
    // model may be null, and a null model counts as not multimodal.
    val model by allModels.collectAsState(chatModelManager().getCurrentChatModelOrDefault())
    val modelSupportsImagesAttachment = model?.isMultiModal() ?: false

    // The drawer starts collapsed.
    var contextDrawerCollapsed by remember { mutableStateOf(true) }

    val userFiles by contextDrawerState.userAttachmentsStateFlow.collectAsState()
    val geminiProviders by contextDrawerState.contextProvidersStateFlow.collectAsState()

    val coroutineScope = rememberCoroutineScope()

    // Close drawer if all attachments are removed
    LaunchedEffect(userFiles, geminiProviders) {
      // The providers may be null, and null is treated like an empty list.
      if (userFiles.isEmpty() && geminiProviders.isNullOrEmpty()) {
        contextDrawerCollapsed = true
      }
    }

    val historyPopupController = queryBoxController.historyPopupController

    val isAttachmentSupported = StudioBot.getFlags().isAttachmentSupportEnabled && modelSupportsImagesAttachment
    val isMultiSessionChatEnabled = localStudioBotFlags.current.isMultiSessionChatEnabled
    QueryBoxContent(
      timeline = timeline,
      queryBoxController = queryBoxController,
      contextDrawerState = contextDrawerState,
      agentChangesDrawerState = agentChangesDrawerState,
      contextDrawerCollapsed = contextDrawerCollapsed,
      toggleContextDraw = {
        contextDrawerCollapsed = !contextDrawerCollapsed
      },
      focusRequester = focusRequester,
      isHistoryPopupVisible = historyPopupController.historyPopupVisible,
      onSubmitClick = if (!submitEnabled) null else onSubmitClick,
      onAttachClick = onAttachClick,
      onRemoveAttachmentIndex = {
        queryBoxState.imageAttachments.removeAt(it)
      },
      isQueryHistoryVisible = isQueryHistoryVisible,
      onHistoryClick = {
        // The history popup is only used when multi session chat is disabled
        if (!isMultiSessionChatEnabled) {
          // Clears any earlier selection so the popup opens with no entry selected.
          queryBoxState.queryHistory.onEach { it.isSelected = false }
          focusRequester.requestFocus()
          historyPopupController.historyPopupVisible = true
        }
      },
      isImageAttachmentsSupported = isAttachmentSupported,
      enabled = enabled,
      metricsReporter = metricsReporter,
      projectProvider = projectProvider,
      responseMode = responseMode,
      queryState = queryState,
      productBrandingProvider = productBrandingProvider,
      modifier = Modifier.fillMaxWidth()
        .onPreviewKeyEvent { keyEvent ->
          if (!isPasteShortcutPressed(keyEvent)) return@onPreviewKeyEvent false
          // An empty clipboard leaves the event unconsumed.
          val contents = CopyPasteManager.getInstance().contents ?: return@onPreviewKeyEvent false
          if (!canDropOrPaste(contents)) return@onPreviewKeyEvent false
          // Attachments require the flag and a multimodal model. If they are unsupported, false is
          // returned and the event goes on to the default paste. Otherwise the result of
          // addAttachments decides whether the key event is consumed.
          isAttachmentSupported &&
            addAttachments(
              queryBoxState = queryBoxState,
              transferable = contents,
              projectProvider = projectProvider,
              coroutineScope = coroutineScope,
            )
        }
        .dragAndDropTarget(
          shouldStartDragAndDrop = {
            isAttachmentSupported &&
              canDropOrPaste(it.awtTransferable)
          },
          target = rememberDragAndDropTarget(queryBoxController, projectProvider, coroutineScope),
        ),
    )

    // Overlay shown when users drag files to the input box.
    DragAndDropOverlay(
      show = queryBoxState.showDragAndDropUi,
      modifier = Modifier.matchParentSize(),
    )

    if (historyPopupController.historyPopupVisible) {
      // If the history becomes empty while the popup is open, the popup is dismissed instead of
      // being shown empty.
      if (!isQueryHistoryVisible) {
        historyPopupController.onDismiss()
      } else {
        // Capture the input once while the popup is shown
        val currentText = remember { queryBoxState.textFieldState.text.toString() }
        val currentInlineReferences = remember { queryBoxState.inlineReferences.toList() }
        // Called on every recomposition while the popup is visible, always with the captured
        // values.
        queryBoxController.historyPopupController.updateState(currentText, currentInlineReferences)
        HistoryPopup(
          historyPopupController = queryBoxController.historyPopupController,
          modifier = Modifier
            .height(200.dp)
            .widthIn(min = 200.dp, max = 600.dp),
        )
      }
    }
  }
}
