/*
 * Renders the chat query input and wires its state to its callbacks. QueryBox reads the
 * controller's query box state and derives whether submit is allowed from the text, image load
 * states and the onSubmitClick callback. It drops images whose load failed and chooses whether
 * images may be pasted or dropped from the model and a flag. It also holds the context drawer's
 * collapsed flag and shows the history popup over QueryBoxContent. The private Modifier extensions
 * turn key events into actions for the changes drawer, the completion popup, the history popup,
 * and submit, stop, newline and focus moves.
 */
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
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.delete
import androidx.compose.foundation.text.input.edit
import androidx.compose.foundation.text.input.insert
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextLayoutResult
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController

/**
 * Formats the platform's text for the Enter keystroke with the keymap utilities, so the shown hint
 * follows the IDE's shortcut formatting.
 */
val submitHotkeyText: String = KeymapUtil.getShortcutText(KeyboardShortcut(KeyStroke.getKeyStroke("ENTER"), null))
/**
 * Matches the Escape key that handleBasicHotkeys sends to the stop callback.
 */
val stopHotkeyText: String = "Esc"
/**
 * Used only by handleBasicHotkeys to record a failed focus move on Tab.
 */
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
  // The Box lets DragAndDropOverlay use matchParentSize to cover the same area as the content.
  Box(modifier = modifier.testTag("chat.timeline.content.queryBox.root")) {
    val queryBoxState = queryBoxController.queryBoxState

    // Listen for load state updates
    val textFieldState = queryBoxState.textFieldState
    // Each attachment's painter flow is collected, so a change in any image's load state
    // recomposes this function with a new list.
    val imageStates = queryBoxState.imageAttachments.map { image ->
      image.painter.collectAsState().value
    }
    // Keyed on the collected list, so the flag is rebuilt whenever any load state changes. For
    // example, two images with one still Loading give true, which turns submit off.
    val isAnyImageLoading by remember(imageStates) {
      derivedStateOf {
        imageStates.any { it is LoadablePainter.Loading }
      }
    }
    // Filters the attachments by their painter's current value rather than by imageStates, so it
    // gets the attachment objects it must remove and then report.
    LaunchedEffect(imageStates) {
      val failedImageAttachments = queryBoxState.imageAttachments
        .filter { it.painter.value is LoadablePainter.Failed }
      if (failedImageAttachments.isNotEmpty()) {
        queryBoxState.imageAttachments.removeAll(failedImageAttachments)
        showImageAttachFailedError(failedImageAttachments, projectProvider.project)
      }
    }

    // Submit needs every image loaded and either non-blank text or at least one image. Text "   "
    // with no images gives false, while empty text with one loaded image gives true.
    val isSubmitEnabled = !isAnyImageLoading &&
      (textFieldState.text.isNotBlank() || queryBoxState.imageAttachments.isNotEmpty())
    // A null onSubmitClick turns submit off whatever the input holds. QueryBoxContent then gets
    // null instead of the callback.
    val submitEnabled = onSubmitClick != null && isSubmitEnabled
    val isQueryHistoryVisible = queryBoxState.queryHistory.isNotEmpty()

    // Re-read the current model whenever the available models change
    val allModels = remember {
      // Built once because remember has no keys. Each emission of availableModels is mapped to the
      // current model by asking the manager again, and the list it emitted is not used.
      chatModelManager().availableModels.map { chatModelManager().getCurrentChatModelOrDefault() }
    }
    // The initial value is read at once, so the first frame already has a model before the flow
    // emits.
    val model by allModels.collectAsState(chatModelManager().getCurrentChatModelOrDefault())
    // A missing model counts as not multimodal, which turns image attachments off.
    val modelSupportsImagesAttachment = model?.isMultiModal() ?: false

    // Starts collapsed. Only toggleContextDraw opens it, and the effect below only closes it.
    var contextDrawerCollapsed by remember { mutableStateOf(true) }

    val userFiles by contextDrawerState.userAttachmentsStateFlow.collectAsState()
    val geminiProviders by contextDrawerState.contextProvidersStateFlow.collectAsState()

    val coroutineScope = rememberCoroutineScope()

    // Close drawer if all attachments are removed
    LaunchedEffect(userFiles, geminiProviders) {
      // Collapses the drawer once there are no user files and no providers, where null providers
      // count as empty. Adding attachments never expands it here.
      if (userFiles.isEmpty() && geminiProviders.isNullOrEmpty()) {
        contextDrawerCollapsed = true
      }
    }

    val historyPopupController = queryBoxController.historyPopupController

    // Pasting or dropping attachments needs both the global flag and a multimodal model.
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
          // Clears every selected flag so the popup opens with no item preselected. Focus goes
          // back to the query field first.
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
          // A paste shortcut with an empty clipboard, or with contents canDropOrPaste rejects,
          // returns false so the normal text paste still runs.
          val contents = CopyPasteManager.getInstance().contents ?: return@onPreviewKeyEvent false
          if (!canDropOrPaste(contents)) return@onPreviewKeyEvent false
          // When attachments aren't supported this is false and the text field pastes as usual.
          // Otherwise the result of addAttachments decides whether the event is consumed.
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

    // The history popup can be marked visible while no history exists, and then it is dismissed
    // during composition instead of shown.
    if (historyPopupController.historyPopupVisible) {
      if (!isQueryHistoryVisible) {
        historyPopupController.onDismiss()
      } else {
        // Capture the input once while the popup is shown
        val currentText = remember { queryBoxState.textFieldState.text.toString() }
        val currentInlineReferences = remember { queryBoxState.inlineReferences.toList() }
        // Called on every recomposition, but always with the captured snapshot rather than the
        // live field text.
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

/**
 * With no drawer state every key passes through. On key down, Ctrl+Shift with Enter or NumPadEnter
 * accepts all changes, and Ctrl+Shift+Z rolls them all back. The accept check runs first.
 */
private fun Modifier.handleChangesDrawerHotKeys(
  changesDrawerState: AgentChangesDrawerState?
): Modifier {
  return onPreviewKeyEvent {
    if (changesDrawerState == null) {
      return@onPreviewKeyEvent false
    }

    if (
      it.type == KeyEventType.KeyDown &&
        (it.key == Key.Enter || it.key == Key.NumPadEnter) &&
        it.isShiftPressed &&
        it.isCtrlPressed
    ) {
      changesDrawerState.acceptAllChanges()
      return@onPreviewKeyEvent true
    }

    if (
      it.type == KeyEventType.KeyDown &&
        (it.key == Key.Z || it.key == Key.NumPadEnter) &&
        it.isShiftPressed &&
        it.isCtrlPressed
    ) {
      changesDrawerState.rollbackAllChanges()
      return@onPreviewKeyEvent true
    }

    return@onPreviewKeyEvent false
  }
}

/**
 * Acts only when a text layout exists, a completion is selected and the key is going down. Tab,
 * Enter or NumPadEnter accepts the completion using the layout, the arrows move the selection and
 * Escape resets the popup. Other keys pass through to the field.
 */
private fun Modifier.handleCompletionPopupHotKeys(
  textLayoutResult: TextLayoutResult?,
  queryBoxController: QueryBoxController,
  popupController: CompletionPopupController,
): Modifier {
  return onPreviewKeyEvent {
    if (textLayoutResult == null) {
      return@onPreviewKeyEvent false
    }

    if (popupController.selectedCompletion == null) {
      return@onPreviewKeyEvent false
    }

    if (it.type != KeyEventType.KeyDown) {
      return@onPreviewKeyEvent false
    }

    when (it.key) {
      (Key.Tab),
      (Key.Enter),
      (Key.NumPadEnter) -> {
        queryBoxController.onCompletionAccepted(textLayoutResult)
        return@onPreviewKeyEvent true
      }
      (Key.DirectionUp) -> {
        popupController.onSelectionMovedUp()
        return@onPreviewKeyEvent true
      }
      (Key.DirectionDown) -> {
        popupController.onSelectionMovedDown()
        return@onPreviewKeyEvent true
      }
      (Key.Escape) -> {
        popupController.reset()
        return@onPreviewKeyEvent true
      }
      else -> {
        return@onPreviewKeyEvent false
      }
    }
  }
}

/**
 * Acts only on key down while the popup is visible. Every key listed below is consumed, including
 * Enter when no item is selected.
 */
private fun Modifier.handleHistoryPopupKeys(controller: HistoryPopupController): Modifier {
  return onPreviewKeyEvent {
    if (!controller.historyPopupVisible) {
      return@onPreviewKeyEvent false
    }

    if (it.type != KeyEventType.KeyDown) {
      return@onPreviewKeyEvent false
    }

    when (it.key) {
      Key.DirectionUp -> controller.onSelectionMovedUp()
      Key.DirectionDown -> controller.onSelectionMovedDown()
      Key.MoveHome -> controller.onIndexSelected(0)
      // Selects the last index, so five selectable items give index 4.
      Key.MoveEnd -> controller.onIndexSelected(controller.selectableItems.size - 1)
      Key.Enter ->
        controller.selectedItem?.let { controller.onItemChosen(it) }
      Key.Escape -> controller.onDismiss()
      else -> {
        // Any other key closes the popup but returns false, so a typed letter both dismisses it
        // and still reaches the text field.
        controller.onDismiss()
        return@onPreviewKeyEvent false
      }
    }

    return@onPreviewKeyEvent true
  }
}

/**
 * The order of the branches matters: Shift+Enter is checked before plain Enter, so it never
 * submits. Only Key.Enter counts here, not NumPadEnter. Enter or Esc with a null callback falls to
 * the else branch and is left to the field.
 */
private fun Modifier.handleBasicHotkeys(
  queryFieldState: TextFieldState,
  focusManager: FocusManager,
  onSubmitHotKeyPressed: (() -> Unit)?,
  onStopHotKeyPressed: (() -> Unit)?,
): Modifier {
  return onPreviewKeyEvent { event ->
    val isEnterAction = event.key == Key.Enter && event.type == KeyEventType.KeyDown
    val isTabAction = event.key == Key.Tab && event.type == KeyEventType.KeyDown
    val isEscAction = event.key == Key.Escape && event.type == KeyEventType.KeyDown

    when {
      // Shift + Enter inserts newline
      event.isShiftPressed && isEnterAction -> {
        // Replaces any selection with a newline. For "abc" with 1..2 selected, "b" is deleted and
        // "\n" is inserted at 1, giving "a\nc".
        queryFieldState.edit {
          if (!selection.collapsed) {
            delete(selection.min, selection.max)
          }
          insert(selection.min, "\n")
        }
        true
      }

      // Enter submits the text field
      isEnterAction && onSubmitHotKeyPressed != null -> {
        onSubmitHotKeyPressed()
        true
      }

      // Esc triggers the stop callback
      isEscAction && onStopHotKeyPressed != null -> {
        onStopHotKeyPressed()
        true
      }

      // Tab moves focus to the next element
      isTabAction && !event.isShiftPressed -> {
        // Tab is consumed even when the focus move fails, so no tab character is inserted.
        // Shift+Tab isn't matched and passes through.
        val success = focusManager.moveFocus(FocusDirection.Next)
        if (!success) {
          logger.info("Unable to move focus from query box text area")
        }
        true
      }

      else -> {
        false
      }
    }
  }
}
