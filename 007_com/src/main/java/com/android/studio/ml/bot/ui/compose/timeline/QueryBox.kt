/*
 * Renders the chat query box by turning a QueryBoxController's state, the context drawer's
 * attachment flows and the active model provider into enabled flags and callbacks, then hands them
 * to QueryBoxContent. Over that content it stacks a drag-and-drop overlay and, while the history
 * popup is visible, a history popup. Key-event modifiers route keystrokes in turn:
 * completion-popup keys, history-popup keys, then the basic Enter, Shift+Enter and Tab handling.
 * Consuming a key stops it there. Style helpers derive borderless text area, stop and send button
 * styles from the current Jewel theme, and each is rebuilt only when its inputs change.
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.android.studio.ml.ChatBotEvent
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.ui.compose.StatefulIconActionButton
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerHeaderRow
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsButton
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.delete
import androidx.compose.foundation.text.input.insert
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.DpSize
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopupController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.HistoryPopupController
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.outlinedButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.android.tools.adtui.compose.InfoText
import org.jetbrains.jewel.bridge.regular
import org.jetbrains.jewel.ui.component.Typography

/**
 * In the code shown, this logger is used only by handleBasicHotkeys, to note a Tab press that
 * could not move focus out of the text area.
 */
private val logger = Logger.getInstance("com.android.studio.ml.bot.ui.compose.timeline.QueryBox")

/**
 * Composes the query box and its overlays. It recomputes the submit, recall and attachment
 * availability on every recomposition. Availability is expressed as nullable callbacks, so a null
 * callback means that action is disabled downstream.
 */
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

  // isNotBlank treats whitespace-only text as empty, so a query of "   " cannot be submitted.
  val queryNotEmpty = textFieldState.text.isNotBlank()
  // Submitting needs both a finished response and non-blank text. For example, typing "hi" while a
  // reply is still streaming gives false.
  val isSubmitEnabled = !isBusyReceiving && queryNotEmpty
  // The submit callback is replaced by null when submitting is not allowed. Consumers test for
  // null: the send button disables itself, and plain Enter is not consumed by the basic hotkeys.
  val onSubmitClick =
    if (isSubmitEnabled) {
      onSubmitClick
    } else {
      null
    }

  // Recall depends only on whether any history entries exist. It also closes an already-open
  // history popup below once the history becomes empty.
  val isRecallEnabled = queryBoxState.queryHistory.isNotEmpty()

  // The flow is collected with an initial null, so before the first provider arrives the model
  // counts as not supporting images.
  val modelProviderDelegate = modelProviderFlow.collectAsState(null)
  // Keyed on the provider id, the multimodal check runs again only when the id changes. A provider
  // with the same id keeps the cached answer.
  val modelSupportsImages =
    remember(modelProviderDelegate.value?.id) { modelProviderDelegate.value?.model?.isMultiModal() ?: false }
  // The context drawer starts collapsed, and the callback passed below flips it on each call.
  var contextDrawerCollapsed by remember { mutableStateOf(true) }
  val userFilesDelegate = contextDrawerState.userAttachmentsStateFlow.collectAsState()
  val geminiProvidersDelegate = contextDrawerState.contextProvidersStateFlow.collectAsState()
  // The effect restarts whenever either attachment flow emits a new value. It only ever collapses
  // the drawer, once there are no user files and the provider list is null or empty. It never
  // expands it.
  LaunchedEffect(userFilesDelegate.value, geminiProvidersDelegate.value) {
    if (userFilesDelegate.value.isEmpty() && geminiProvidersDelegate.value.isNullOrEmpty()) {
      contextDrawerCollapsed = true
    }
  }

  val historyPopupController = queryBoxController.historyPopupController
  // The file-picker flag passed to the content is simply the history popup's visibility.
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
    // The overlay is declared after the content in the same Box, so it draws on top of it.
    // matchParentSize makes it cover the whole query box.
    DragAndDropOverlay(queryBoxState.showDragAndDropUi, Modifier.matchParentSize())

    if (historyPopupController.historyPopupVisible) {
      // If the history empties while the popup is open, the popup is dismissed during composition
      // instead of being shown empty.
      if (!isRecallEnabled) {
        historyPopupController.onDismiss()
      } else {
        // The text and inline references are captured once when the popup is shown.
        val currentText = remember { queryBoxState.textFieldState.text.toString() }
        val currentSelections = remember { queryBoxState.inlineReferences.toList() }
        // The captured text and references are pushed into the popup controller on every
        // recomposition of this branch.
        queryBoxController.historyPopupController.updateState(currentText, currentSelections)
        HistoryPopup(
          queryBoxController.historyPopupController,
          modifier = Modifier.height(200.dp).widthIn(min = 200.dp, max = 600.dp),
        )
      }
    }
  }
}

/**
 * Lays out the action bar from left to right: an optional attach button, the context drawer header
 * or a filler, the model picker and agent options when enabled, the history button, and either a
 * stop or a send button.
 */
@Composable
private fun ActionsRow(
  attachmentCount: Int,
  geminiContextDisabled: Boolean,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  showAttachmentsUi: Boolean,
  onAttachClick: (() -> Unit)?,
  hasQueryHistory: Boolean,
  onHistoryClick: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  queryState: CancellableQueryState,
  enabled: Boolean,
  metricsReporter: MetricsReporter,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  Row(
    modifier =
      modifier
        .testTag("chat.timeline.content.queryBox.actionsBar.root"),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    if (showAttachmentsUi) {
      // Only wrap the click handler (and log the metric) when attaching is possible at all.
      val onClick =
        onAttachClick?.let { onAttach ->
          remember(onAttach, metricsReporter) {
            {
              onAttach()
              metricsReporter.logChatBotEvent(
                ChatBotEvent.QueryBoxEvent(ChatBotEvent.QueryBoxEventType.IMAGE_ATTACHMENT_CLICKED)
              )
            }
          }
        }
      // With no attach callback, an empty lambda is passed and the button is disabled. The same
      // applies when the whole bar is disabled.
      IconActionButton(
        key = SmlIconsCompose.attachImage,
        contentDescription = SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25),
        onClick = onClick ?: {},
        modifier =
          Modifier
            .testTag("chat.timeline.content.queryBox.actionsBar.attachFileButton")
            .pointerHoverIcon(pointerIcon = PointerIcon.Default),
        enabled = onClick != null && enabled,
        iconClass = SmlIconsCompose.attachImage.iconClass,
        tooltip = { Text(SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25)) },
      )
    }

    if (StudioBot.flags.isContextAttachmentEnabled) {
      // weight(1f) on the header, or on the Spacer in the other branch, fills the free width. This
      // pushes the remaining controls to the right edge.
      ContextDrawerHeaderRow(
        attachmentCount = attachmentCount,
        geminiContextDisabled = geminiContextDisabled,
        isCollapsed = contextDrawerCollapsed,
        onToggleCollapse = onCollapseContextDrawerClick,
        modifier = Modifier.weight(1f),
      )
    } else {
      Spacer(modifier = Modifier.weight(1f))
    }

    Spacer(modifier = Modifier.width(5.dp))

    if (StudioBot.flags.isBringYourOwnKeyEnabled) {
      ModelPicker(projectProvider)
    }

    if (responseMode == ResponseMode.Agent) {
      // Keyless remember builds the dialog controller once each time Agent mode brings this branch
      // into composition. Leaving Agent mode discards it.
      val dialogController = remember {
        AgentOptionsDialogController(service<AgentSettingsService>())
      }

      AgentOptionsButton(dialogController)
    }

    Spacer(modifier = Modifier.width(5.dp))

    // History can be opened only when entries exist and the bar is enabled.
    StatefulIconActionButton(
      key = AllIconsKeys.Vcs.History,
      contentDescription = SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"),
      onClick = onHistoryClick,
      modifier =
        Modifier
          .testTag("chat.timeline.content.queryBox.actionsBar.historyButton")
          .pointerHoverIcon(pointerIcon = PointerIcon.Default),
      enabled = hasQueryHistory && enabled,
      iconClass = AllIconsKeys.Vcs.History.iconClass,
      tooltip = { Text(SmlBundle.message("sml.studiobot.timeline.query.historyAction.title")) },
    )
    Spacer(modifier = Modifier.width(8.dp))

    // While a query is running and the stop-button flag is on, a stop button takes the send
    // button's place. Clicking it invokes the running state's onCancel.
    if (StudioBot.flags.isStopButtonEnabled && queryState is CancellableQueryState.Running) {
      Tooltip(tooltip = {}) {
        OutlinedButton(
          style = rememberStopButtonStyle(),
          onClick = queryState.onCancel,
          modifier =
            Modifier
              .testTag("chat.timeline.content.queryBox.actionsBar.stopButton")
              .pointerHoverIcon(pointerIcon = PointerIcon.Default),
        ) {
          Icon(key = AllIconsKeys.Actions.Suspend, contentDescription = null)
        }
      }
    } else {
      Tooltip(tooltip = {}) {
        // Like the attach button, the send button gets an empty lambda and is disabled whenever
        // the submit callback was nulled upstream.
        DefaultButton(
          style = rememberSendButtonStyle(),
          onClick = onSubmitClick ?: {},
          enabled = onSubmitClick != null && enabled,
          modifier =
            Modifier
              .testTag("chat.timeline.content.queryBox.actionsBar.submitButton")
              .pointerHoverIcon(pointerIcon = PointerIcon.Default),
        ) {
          Icon(key = AllIconsKeys.Actions.Execute, contentDescription = null)
        }
      }
    }
  }
}

/**
 * Keydown handler for the auto-completion popup. Only active while a completion is selected and a
 * text layout is available.
 *
 * @param textLayoutResult Current layout of the query text field.
 * @param queryBoxController Controller that applies an accepted completion.
 * @param popupController Controller managing the completion popup.
 */
private fun Modifier.handleCompletionPopupHotKeys(
  textLayoutResult: TextLayoutResult?,
  queryBoxController: QueryBoxController,
  popupController: CompletionPopupController,
): Modifier =
  onPreviewKeyEvent { keyEvent ->
    if (textLayoutResult == null) return@onPreviewKeyEvent false
    // With no completion selected, every key falls through, so Enter goes on to the other handlers
    // instead of accepting.
    if (popupController.selectedCompletion == null) return@onPreviewKeyEvent false
    // Only KeyDown events are acted on; KeyUp and other event types pass through untouched.
    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (keyEvent.key) {
      Key.Tab,
      Key.Enter,
      Key.NumPadEnter -> {
        // Returning true consumes the key, so an Enter that accepts a completion is never also
        // seen as a submit.
        queryBoxController.onCompletionAccepted(textLayoutResult)
        true
      }

      Key.DirectionUp -> {
        popupController.onSelectionMovedUp()
        true
      }

      Key.DirectionDown -> {
        popupController.onSelectionMovedDown()
        true
      }

      Key.Escape -> {
        // Escape resets the completion popup and is consumed, so later handlers never see it.
        popupController.reset()
        true
      }

      else -> false
    }
  }

/**
 * Keydown handler for the history popup. Any key it does not handle closes the popup and is passed
 * on.
 *
 * @param controller Controller managing history popup.
 */
private fun Modifier.handleHistoryPopupKeys(
  controller: HistoryPopupController
): Modifier =
  onPreviewKeyEvent { keyEvent ->
    if (!controller.historyPopupVisible) return@onPreviewKeyEvent false
    // Only KeyDown events drive the popup; other event types are not consumed.
    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (keyEvent.key) {
      Key.DirectionUp -> controller.onSelectionMovedUp()
      Key.DirectionDown -> controller.onSelectionMovedDown()
      Key.MoveHome -> controller.onIndexSelected(0)
      // End selects size - 1, so with 5 items index 4 is selected; an empty list passes -1.
      Key.MoveEnd ->
        controller.onIndexSelected(controller.selectableItems.size - 1)
      // Enter with no selected item does nothing, yet still reaches the final true and is
      // consumed.
      Key.Enter ->
        controller.selectedItem?.let {
          controller.onItemChosen(
            it as SelectableListController.Item
          )
        }
      Key.Escape -> controller.onDismiss()
      else -> {
        controller.onDismiss()
        return@onPreviewKeyEvent false
      }
    }
    // Every branch above except the else branch consumes the key.
    true
  }

/**
 * Shift+Enter inserts a line break, Enter submits the query and Tab moves focus out of the text
 * area.
 */
private fun Modifier.handleBasicHotkeys(
  queryFieldState: TextFieldState,
  focusManager: FocusManager,
  onSubmitClick: (() -> Unit)?,
): Modifier =
  onPreviewKeyEvent { event ->
    val isEnter = event.key == Key.Enter && event.type == KeyEventType.KeyDown
    val isTab = event.key == Key.Tab && event.type == KeyEventType.KeyDown
    when {
      // Shift+Enter is tested before plain Enter, so it inserts a newline even when submitting is
      // possible.
      event.isShiftPressed && isEnter -> {
        queryFieldState.edit {
          // A non-empty selection is deleted first and the newline goes at its start. With text
          // "abcdef" and selection 2..5, the result is "ab\nf".
          if (!selection.collapsed) {
            delete(selection.min, selection.max)
          }
          insert(selection.min, "\n")
        }
        true
      }
      // When the submit callback is null, plain Enter matches no branch and returns false, leaving
      // the key to the text area.
      isEnter && onSubmitClick != null -> {
        onSubmitClick()
        true
      }
      // Tab is consumed even when focus cannot advance, so it never reaches the text area.
      // Shift+Tab is not handled here.
      isTab && !event.isShiftPressed -> {
        val didAdvanceFocus: Boolean = focusManager.moveFocus(FocusDirection.Next)
        if (!didAdvanceFocus) {
          logger.info("Unable to move focus from query box text area")
        }
        true
      }
      else -> false
    }
  }

@Composable
private fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
  val baseStyle: TextAreaStyle = JewelTheme.textAreaStyle
  return remember(baseStyle) {
    TextAreaStyle(
      baseStyle.colors,
      TextAreaMetrics(
        borderWidth = baseStyle.metrics.borderWidth,
        contentPadding = PaddingValues(0.dp),
        cornerSize = CornerSize(0f),
        minSize = DpSize.Zero,
      ),
    )
  }
}

@Composable
private fun rememberStopButtonStyle(): ButtonStyle {
  // The hovered color doubles as the focused and pressed background. The border color is used for
  // every enabled state. Disabled colors and all content colors come from the outlined base style.
  val baseStyle: ButtonStyle = JewelTheme.outlinedButtonStyle
  val backgroundColor = StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val backgroundHoveredColor = StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val borderColor = StudioBotComposeUi.Timeline.QueryBox.StopButton.border
  return remember(baseStyle, backgroundColor, backgroundHoveredColor, borderColor) {
    ButtonStyle(
      colors =
        ButtonColors(
          background = SolidColor(backgroundColor),
          backgroundDisabled = baseStyle.colors.backgroundDisabled,
          backgroundFocused = SolidColor(backgroundHoveredColor),
          backgroundPressed = SolidColor(backgroundHoveredColor),
          backgroundHovered = SolidColor(backgroundHoveredColor),
          content = baseStyle.colors.content,
          contentDisabled = baseStyle.colors.contentDisabled,
          contentFocused = baseStyle.colors.contentFocused,
          contentPressed = baseStyle.colors.contentPressed,
          contentHovered = baseStyle.colors.contentHovered,
          border = SolidColor(borderColor),
          borderDisabled = baseStyle.colors.borderDisabled,
          borderFocused = SolidColor(borderColor),
          borderPressed = SolidColor(borderColor),
          borderHovered = SolidColor(borderColor),
        ),
      metrics =
        ButtonMetrics(
          cornerSize = baseStyle.metrics.cornerSize,
          padding = baseStyle.metrics.padding,
          minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = baseStyle.metrics.borderWidth,
          focusOutlineExpand = baseStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment,
    )
  }
}

@Composable
private fun rememberSendButtonStyle(): ButtonStyle {
  // Uses the default button's colors unchanged, altering only the minimum width to 40dp to match
  // the stop button.
  val baseStyle: ButtonStyle = JewelTheme.defaultButtonStyle
  return remember(baseStyle) {
    ButtonStyle(
      colors = baseStyle.colors,
      metrics =
        ButtonMetrics(
          cornerSize = baseStyle.metrics.cornerSize,
          padding = baseStyle.metrics.padding,
          minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
          borderWidth = baseStyle.metrics.borderWidth,
          focusOutlineExpand = baseStyle.metrics.focusOutlineExpand,
        ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment,
    )
  }
}

/** Fades in a highlighted border, a dimmed background and a drop hint while [visible] is true. */
@Composable
private fun DragAndDropOverlay(visible: Boolean, modifier: Modifier = Modifier) {
  // All three values animate toward their targets, so toggling visible fades the overlay in or out
  // instead of switching it instantly.
  val borderColor by
    animateColorAsState(
      targetValue = if (visible) JewelTheme.globalColors.outlines.focused else Color.Transparent,
      label = "d&d-border",
    )
  val backgroundColor by
    animateColorAsState(
      targetValue =
        if (visible) JewelTheme.globalColors.panelBackground.copy(alpha = .65f)
        else Color.Transparent,
      label = "d&d-bg",
    )
  val contentAlpha by
    animateFloatAsState(
      targetValue = if (visible) 1f else 0f,
      label = "d&d-alpha",
    )
  // The early return comes after the animations are read. After visible turns false, the overlay
  // stays composed while the alpha falls from 1 to 0, and disappears only at 0.
  if (contentAlpha <= 0f) return
  // The corner radius comes from the query box's own corner size, so the overlay's border lines up
  // with the box it covers.
  val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.QueryBox.cornerSize)
  Box(
    modifier =
      modifier
        .background(shape = shape, color = backgroundColor)
        .border(width = JewelTheme.globalMetrics.outlineWidth, color = borderColor, shape = shape),
    contentAlignment = Alignment.Center,
  ) {
    InfoText(
      text = SmlBundle.message("sml.studiobot.timeline.queryBox.dragAndDropHint"),
      modifier = Modifier.padding(16.dp).alpha(contentAlpha),
      style = Typography.regular(),
      textAlign = TextAlign.Center,
    )
  }
}
