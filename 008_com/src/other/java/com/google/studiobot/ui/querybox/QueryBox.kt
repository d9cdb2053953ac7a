/*
 * Builds the chat query input: a rounded box holding an optional changes drawer, an editable text
 * area, image attachments and a row of attach, model picker and submit-or-stop actions, with a
 * drag-and-drop overlay on top. QueryBox wraps QueryBoxContent, which stacks those parts and hands
 * text editing to QueryTextArea. All data is read from QueryBoxState, and every user action leaves
 * as a QueryBoxEvent, CompletionPopupEvent or ModelPickerEvent callback rather than changing state
 * here, except Shift+Enter, which edits the text field directly. Keys are handled by chained
 * preview key modifiers, where earlier modifiers see an event first and can consume it. The
 * completion popup is placed from the last text layout, above the nearest "@" at or before the
 * caret.
 */
package com.google.studiobot.ui.querybox

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.input.OutputTransformation
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.text.input.delete
import androidx.compose.foundation.text.input.edit
import androidx.compose.foundation.text.input.insert
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.UndecoratedTextArea
import com.android.studio.ml.bot.ui.compose.modifiers.animateContentHeight
import com.google.studiobot.ui.ModelPickerEvent
import com.google.studiobot.ui.ModelPickerUiState
import com.google.studiobot.ui.V2Bundle
import com.google.studiobot.ui.components.ReferenceChipDefaults
import com.google.studiobot.ui.components.ReferenceChipsOverlay
import com.google.studiobot.ui.trajectory.ModelPicker

import icons.SmlIconsCompose

import kotlin.math.max

import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.focusOutline
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle
import org.jetbrains.jewel.ui.theme.textAreaStyle
import org.jetbrains.jewel.ui.typography

/**
 * Displays the currently input user query to the language model.
 *
 * @param onSubmit Called when the user confirms their query by submitting it. Can be null, in which
 *   case the submit button is disabled.
 * @param onStop Called if user prematurely cancels a task. When present, a stop button is displayed.
 * @param onAttach Called if user wants to attach a context file. Can be null if no files can be
 *   attached.
 * @param modelPickerState State of model picker.
 */
@Composable
fun QueryBox(
  queryBoxState: QueryBoxState,
  focusRequester: FocusRequester,
  onSubmit: (() -> Unit)?,
  onStop: (() -> Unit)?,
  onAttach: (() -> Unit)?,
  modelPickerState: ModelPickerUiState,
  onModelPickerEvent: (ModelPickerEvent) -> Unit,
  onQueryBoxEvent: (QueryBoxEvent) -> Unit,
  onCompletionPopupEvent: (CompletionPopupEvent) -> Unit,
  changesDrawer: @Composable () -> Unit,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
) {
  // The Box lets the drag-and-drop overlay be drawn over the whole query box content, matching its
  // size.
  Box(modifier.testTag("trajectory.timeline.content.queryBox.root")) {
    QueryBoxContent(
      queryBoxState = queryBoxState,
      focusRequester = focusRequester,
      onSubmit = onSubmit,
      onStop = onStop,
      onAttach = onAttach,
      onPaste = {
        queryBoxState.getClipboardContent()?.let { clipboardContent ->
          if (queryBoxState.transferableTarget.canDropOrPaste(clipboardContent)) {
            onQueryBoxEvent(QueryBoxEvent.PasteTransferable(clipboardContent))
            return@QueryBoxContent true // Consume paste event
          }
        }
        return@QueryBoxContent false
      },
      enabled = enabled,
      modelPickerState = modelPickerState,
      onModelPickerEvent = onModelPickerEvent,
      onCompletionPopupEvent = onCompletionPopupEvent,
      onQueryBoxEvent = onQueryBoxEvent,
      changesDrawer = changesDrawer,
      modifier =
        Modifier.fillMaxWidth().dragAndDropTarget(
          shouldStartDragAndDrop = { event ->
            queryBoxState.transferableTarget.canDropOrPaste(event.awtTransferable)
          },
          target = queryBoxState.transferableTarget,
        ),
    )
    // Drawn after the content so it sits on top; matchParentSize keeps it exactly over the box
    // without changing the box's measured size.
    DragAndDropOverlay(
      queryBoxState.showDragAndDropUi,
      Modifier.matchParentSize(),
    )
  }
}

/**
 * Lays out the bordered column and owns the text area's focus flag, which drives the focus
 * outline. It wraps onSubmit once so that the hotkey path and the button path call the same
 * lambda.
 */
@Composable private fun QueryBoxContent(
  queryBoxState: QueryBoxState,
  focusRequester: FocusRequester,
  onSubmit: (() -> Unit)?,
  onStop: (() -> Unit)?,
  onAttach: (() -> Unit)?,
  onPaste: () -> Boolean,
  enabled: Boolean,
  modelPickerState: ModelPickerUiState,
  onModelPickerEvent: (ModelPickerEvent) -> Unit,
  onCompletionPopupEvent: (CompletionPopupEvent) -> Unit,
  onQueryBoxEvent: (QueryBoxEvent) -> Unit,
  changesDrawer: @Composable () -> Unit,
  modifier: Modifier = Modifier,
) {
  // One shape is shared by the background, focus outline and border so their rounded corners line
  // up.
  val shape = RoundedCornerShape(12.dp)

  // Track focus via state
  var isTextAreaFocused by remember { mutableStateOf(false) }

  Column(
    modifier
      .background(StudioBotComposeUi.Timeline.QueryBox.background, shape)
      .focusOutline(isTextAreaFocused, shape, Stroke.Alignment.Center)
      .border(
        StudioBotComposeUi.Timeline.QueryBox.borderWidth,
        StudioBotComposeUi.Timeline.QueryBox.borderColor,
        shape,
      )
      .pointerHoverIcon(PointerIcon.Text) // I beam
      .pointerInput(focusRequester) {
        // A tap anywhere in the column, including padding and empty space, moves focus into the
        // text area.
        detectTapGestures(onTap = { focusRequester.requestFocus() })
      }
  ) {
    val modelNameAnimationShouldRun = remember { MutableTransitionState(false) }
    // Null stays null here, so a missing submit handler disables both the Enter hotkey and the
    // send button.
    val onSubmit =
      onSubmit?.let {
        {
          modelNameAnimationShouldRun.targetState = true
          it()
        }
      }

    // The changes drawer is placed above the text area, inside the same bordered column.
    changesDrawer()

    // Focus changes of the inner text area are reported back through textAreaModifier, which keeps
    // isTextAreaFocused and the outline in sync.
    QueryTextArea(
      queryBoxState = queryBoxState,
      focusRequester = focusRequester,
      onSubmitHotKeyPress = onSubmit,
      onStopHotKeyPress = onStop,
      onPaste = onPaste,
      enabled = enabled,
      onQueryBoxEvent = onQueryBoxEvent,
      onCompletionPopupEvent = onCompletionPopupEvent,
      textAreaModifier = Modifier.onFocusChanged { isTextAreaFocused = it.isFocused },
    )

    Spacer(Modifier.height(StudioBotComposeUi.Timeline.QueryBox.textToolbarGapHeight))
    // Removal is sent as an event with the attachment; the trailing lambda supplies a hover
    // modifier with the default arrow instead of the column's I-beam.
    TextAreaImageAttachments(
      queryBoxState.imageAttachments,
      { onQueryBoxEvent(QueryBoxEvent.RemoveImageAttachment(it)) },
      Modifier.padding(horizontal = 8.dp),
      { Modifier.pointerHoverIcon(PointerIcon.Default) },
    )

    // Receives the wrapped onSubmit, so the button and the Enter hotkey behave the same way.
    ActionsRow(
      onAttach,
      onSubmit,
      onStop,
      queryBoxState.submitHotKeyText,
      modelPickerState,
      onModelPickerEvent,
      enabled,
    )
  }
}

/**
 * Renders the text field and everything anchored to its text layout: inline reference chips and
 * the completion popup. The last TextLayoutResult is kept in state because the chips, the popup
 * offset and the completion hotkeys all need glyph positions.
 */
@Composable
private fun QueryTextArea(
  queryBoxState: QueryBoxState,
  focusRequester: FocusRequester,
  onSubmitHotKeyPress: (() -> Unit)?,
  onStopHotKeyPress: (() -> Unit)?,
  enabled: Boolean,
  onPaste: () -> Boolean,
  onQueryBoxEvent: (QueryBoxEvent) -> Unit,
  onCompletionPopupEvent: (CompletionPopupEvent) -> Unit,
  modifier: Modifier = Modifier,
  textAreaModifier: Modifier = Modifier,
) {
  val focusManager = LocalFocusManager.current
  val density = LocalDensity.current

  var heightDp by remember { mutableStateOf(Dp.Unspecified) }

  // Store the current text field state
  val textFieldState = queryBoxState.textFieldState

  // Layout result used to calculate the completion popup offset.
  var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
  var suppressNextTypedEvent by remember { mutableStateOf(false) }

  // onPaste is handed both to the state's intercepting modifier and to the key handler below, so
  // either route ends in the same consume-or-pass decision.
  val pasteModifier =
    queryBoxState.interceptSystemPasteModifier(Modifier, onPaste)
      .onPreviewKeyEvent {
        // Non-paste keys pass through unconsumed so the later handlers in the chain still see
        // them.
        if (!queryBoxState.isPaste(it)) {
          return@onPreviewKeyEvent false
        }
        return@onPreviewKeyEvent onPaste()
      }

  Box(modifier = modifier) {
    val scrollState = rememberScrollState()

    // Whether a queue hint could be shown: both the stop and the submit actions are available.
    val isQueueHintVisible =
      remember(onStopHotKeyPress, onSubmitHotKeyPress) {
        onStopHotKeyPress != null && onSubmitHotKeyPress != null
      }

    val hintTextStyle =
      JewelTheme.typography.medium.copy(
        color = JewelTheme.globalColors.text.info
      )

    val hintTransformation =
      remember(hintTextStyle) {
        OutputTransformation {
          if (length == 0) return@OutputTransformation

          val hint =
            " ${V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.nonEmptyText.queueHintGhostText", "\u23CE")}"
          val startIndex = this.length
          append(hint)
          addStyle(hintTextStyle.toSpanStyle(), startIndex + 1, length)
        }
      }

    val textMeasurer = rememberTextMeasurer()

    val baseTextStyle = JewelTheme.defaultTextStyle
    val multilineLinePadding = StudioBotComposeUi.Timeline.QueryBox.multilineLinePadding
    // Recomputed only when the base style, density or padding changes, which avoids measuring text
    // on every recomposition.
    val textStyle =
      remember(baseTextStyle, density, multilineLinePadding) {
        val lineHeightSp =
          with(density) {
            // Line height is the measured height of one glyph plus the padding; for example, a
            // 17px glyph with 4dp of padding at density 2 gives 17 + 8 = 25px, then converted to
            // sp.
            val originalHeight = textMeasurer.measure("W", baseTextStyle).size.height
            val addedHeight = originalHeight + multilineLinePadding.toPx()
            addedHeight.toSp()
          }
        // Centered alignment with no trimming spreads the added padding evenly above and below
        // each line, including the first and last.
        baseTextStyle.copy(
          lineHeight = lineHeightSp,
          lineHeightStyle =
            LineHeightStyle(
              alignment = LineHeightStyle.Alignment.Center,
              trim = LineHeightStyle.Trim.None,
            ),
        )
      }

    // Calculate the number of spaces reserved for an inline chip so that the text flows around it.
    val inlineChipPaddingCount =
      ReferenceChipDefaults.calculateInlineChipPaddingCount(textMeasurer, textStyle)
    // Writes the count into shared state after composition rather than during it, and runs again
    // only when the count changes.
    LaunchedEffect(inlineChipPaddingCount) {
      queryBoxState.inlineChipPaddingCount = inlineChipPaddingCount
    }

    // Modifier order matters for preview key events: the paste handler sees keys first, then
    // completion popup keys, then basic hotkeys. This lets Enter accept a selected completion
    // before it can submit the query.
    UndecoratedTextArea(
      textFieldState = textFieldState,
      modifier =
        textAreaModifier
          .then(pasteModifier)
          .fillMaxWidth()
          .padding(start = 8.dp, top = 8.dp, end = 8.dp)
          .heightIn(
            StudioBotComposeUi.Timeline.QueryBox.minTextAreaHeight,
            StudioBotComposeUi.Timeline.QueryBox.maxTextAreaHeight,
          )
          .animateContentHeight(
            spring(stiffness = 10000f),
            Alignment.BottomCenter,
          )
          .onSizeChanged { heightDp = with(density) { it.height.toDp() } }
          .focusRequester(focusRequester)
          .testTag("trajectory.timeline.content.queryBox.textField")
          .handleCompletionPopupHotKeys(
            textLayoutResult = textLayoutResult,
            completionPopupContents = queryBoxState.completionPopupContents,
            onQueryBoxEvent = onQueryBoxEvent,
            onCompletionPopupEvent = onCompletionPopupEvent,
          )
          .handleBasicHotkeys(
            queryBoxState,
            focusManager,
            onSubmitHotKeyPress,
            onStopHotKeyPress,
          )
          .onPreviewKeyEvent { e ->
            run {
              if (
                e.type == KeyEventType.Unknown &&
                  suppressNextTypedEvent &&
                  queryBoxState.textFieldState.composition == null
              ) {
                // Drop the suppressed typed event outside of an IME composition.
                suppressNextTypedEvent = false
                return@onPreviewKeyEvent true
              }

              // A new key press clears the suppression.
              if (e.type == KeyEventType.KeyDown) {
                suppressNextTypedEvent = false
              }
            }
            return@onPreviewKeyEvent false
          },
      enabled = enabled,
      outputTransformation =
          OutputTransformation {
            // Hide the text for the space reserved for the inline chips.
            queryBoxState.inlineReferences.forEach { inlineReference ->
              if (inlineReference.range.end <= length) {
                // The range check skips references whose end lies past the current text length,
                // since styling beyond the text would be out of bounds; the visible chips are
                // drawn separately by ReferenceChipsOverlay.
                addStyle(
                  SpanStyle(color = Color.Transparent),
                  inlineReference.range.start,
                  inlineReference.range.end,
                )
              }
            }
          },
      style = rememberBorderlessTextAreaStyle(),
      textStyle = textStyle,
      placeholder = {
        Text(
          text =
            if (onStopHotKeyPress != null) {
              // With a stop handler present a task is running, so the placeholder uses the variant
              // with the queue hint.
              V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.emptyText.withQueueHint")
            } else {
              V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.emptyText")
            }
        )
      },
      onTextLayout = { _, computeTextLayout -> textLayoutResult = computeTextLayout() },
      scrollState = scrollState,
    )

    // Shares the text area's scrollState, so chips move together with the scrolled text.
    ReferenceChipsOverlay(
      textLayoutResult = textLayoutResult,
      inlineReferences = queryBoxState.inlineReferences,
      scrollState = scrollState,
      onAction = { onQueryBoxEvent(QueryBoxEvent.RemoveInlineReference(it)) },
      onSelect = {
        // Move the caret to the end of the reference.
        onQueryBoxEvent(QueryBoxEvent.SelectTextRange(TextRange(it.range.end)))
      },
      modifier = Modifier.matchParentSize().padding(6.dp).clipToBounds(),
      style = baseTextStyle,
      cornerOffset =
        JewelTheme.textAreaStyle.metrics.borderWidth.let {
          // The text area's border width, converted to pixels on both axes, shifts chip positions
          // to match where text is drawn.
          with(density) { Offset(it.toPx(), it.toPx()) } // Depends on the metrics of the TextArea.
        },
    )

    // Popup used when a trigger symbol is detected, it should float above the initial trigger
    // position within the text field.

    textLayoutResult?.let { tFieldLayout ->
      getCompletionPopupOffset(textFieldState, tFieldLayout, scrollState)?.let { offset ->
        CompletionPopup(
          completionPopupContents = queryBoxState.completionPopupContents,
          onCompletionPopupEvent = onCompletionPopupEvent,
          offset = offset,
          onDismissPopup = { onQueryBoxEvent(QueryBoxEvent.ResetCompletionState) },
          onCompletionSelected = {
            onQueryBoxEvent(QueryBoxEvent.AcceptCompletion(tFieldLayout))
          },
          modifier = Modifier.padding(horizontal = 12.dp),
        )
      }
    }
  }
}

/**
 * Calculate the popup offset where we could still find a trigger character. Return a point slightly
 * above the trigger position
 */
@Composable
private fun getCompletionPopupOffset(
  textFieldState: TextFieldState,
  textLayoutResult: TextLayoutResult,
  scrollState: ScrollState,
): IntOffset? {
  // The position of the caret in the entire text
  val caretPositionInEntireText = textFieldState.selection.end

  // lastIndexOf searches backward starting at the caret index; for "fix @Ma" with the caret at 7
  // it returns 4, and it returns -1 when no "@" is found.
  val activeCompletionStartPosition =
    textFieldState.text.lastIndexOf("@", caretPositionInEntireText)

  // The offset is computed from any "@" at or before the caret, whether or not the popup has
  // items; what is shown is left to CompletionPopup.
  return if (activeCompletionStartPosition >= 0) {
    val density = LocalDensity.current
    // The 6dp top offset matches the padding applied to ReferenceChipsOverlay in QueryTextArea.
    val textAreaTopPaddingPx = with(density) { 6.dp.roundToPx() }
    val popupTopSpacingPx = with(density) { 8.dp.roundToPx() }

    // Subtracting the scroll value converts layout coordinates, which cover the full text, into
    // coordinates inside the visible box.
    val scrollValue = scrollState.value
    try {
      val popupCoordinateInBox =
        textLayoutResult
          .getCursorRect(max(0, activeCompletionStartPosition))
          .topCenter
          .let {
            // Example at density 1: a caret top at y=20 with scroll 0 gives 20 + 6 - 0 - 8 = 18,
            // so the popup anchor sits just above the "@" line.
            IntOffset(
              x = it.x.toInt(),
              y = it.y.toInt() + textAreaTopPaddingPx - scrollValue - popupTopSpacingPx,
            )
          }
      popupCoordinateInBox
    } catch (_: IllegalArgumentException) {
      null
    }
  } else {
    null
  }
}

/**
 * Builds the bottom row: the attach button on the left, then the model picker and a single submit
 * or stop button on the right. Which action button shows depends only on whether onStopClick is
 * null.
 */
@Composable
private fun ActionsRow(
  onAttachClick: (() -> Unit)?,
  onSubmitClick: (() -> Unit)?,
  onStopClick: (() -> Unit)?,
  submitHotKeyText: String,
  modelPickerState: ModelPickerUiState,
  onModelPickerEvent: (ModelPickerEvent) -> Unit,
  enabled: Boolean,
) {
  Row(
    Modifier.padding(8.dp),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The tooltip is anchored to the top center of the button and shifted 40dp up so it appears
    // above the row.
    val buttonTooltipPlacement =
      TooltipPlacement.ComponentRect(
        anchor = Alignment.TopCenter,
        alignment = Alignment.BottomCenter,
        offset = DpOffset(0.dp, -40.dp),
      )

    Row(verticalAlignment = Alignment.CenterVertically) {
      IconActionButton(
        key = SmlIconsCompose.attach,
        contentDescription = V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.attachAction.title", 25),
        onClick = onAttachClick ?: { error("Unreachable") },
        modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
        enabled = onAttachClick != null && enabled,
        tooltipPlacement = buttonTooltipPlacement,
      ) {
        Text(V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.attachAction.title", 25))
      }
      Spacer(Modifier.width(5.dp))
    }
    // The weighted spacer takes the leftover width, pushing the picker and action button to the
    // right edge.
    Spacer(Modifier.weight(1f))
    Row(verticalAlignment = Alignment.CenterVertically) {
      ModelPicker(modelPickerState, onModelPickerEvent)
      Spacer(Modifier.width(8.dp))

      // While a stop handler exists the send button is not shown at all; queued submission uses
      // the Enter hotkey instead.
      if (onStopClick != null) {
        // A task is running: stop button
        val tooltip = buildAnnotatedString {
          append(V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.stop"))
          append(" ")
          // The hotkey label is styled in the info color so it reads as secondary to the action
          // name.
          withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) { append(STOP_HOTKEY_TEXT) }
        }
        Tooltip(
          tooltip = {
            Text(tooltip)
          },
          tooltipPlacement = buttonTooltipPlacement,
        ) {
          DefaultButton(
            onClick = onStopClick,
            style = rememberStopButtonStyle(),
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
          ) {
            // The 7dp icon is scaled by 1.9 when drawn, so it renders at about 13.3dp without
            // changing its layout size.
            Icon(SmlIconsCompose.stopThick, null, Modifier.size(7.dp).scale(1.9f))
          }
        }
      } else {
        // No task is running: send button
        val tooltip = buildAnnotatedString {
          append(V2Bundle.message("sml.studiobot.v2.trajectory.queryBox.submit"))
          append(" ")
          withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) { append(submitHotKeyText) }
        }
        Tooltip(
          tooltip = {
            Text(tooltip)
          },
          tooltipPlacement = buttonTooltipPlacement,
        ) {
          // onSubmitClick ?: {} only fills the parameter, because the button is disabled whenever
          // onSubmitClick is null or the box is disabled.
          DefaultButton(
            onClick = onSubmitClick ?: {},
            style = rememberSendButtonStyle(),
            enabled = onSubmitClick != null && enabled,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Default),
          ) {
            // Scaling by -1 on both axes rotates the send icon 180 degrees.
            Icon(SmlIconsCompose.sendBlue, null, Modifier.size(18.dp).scale(-1f, -1f))
          }
        }
      }
    }
  }
}

/**
 * Routes popup navigation keys to the popup while a completion item is selected. When nothing is
 * selected or no layout exists, every key passes through, so Enter and Tab keep their normal
 * meaning.
 */
private fun Modifier.handleCompletionPopupHotKeys(
  textLayoutResult: TextLayoutResult?,
  completionPopupContents: CompletionPopupContents,
  onQueryBoxEvent: (QueryBoxEvent) -> Unit,
  onCompletionPopupEvent: (CompletionPopupEvent) -> Unit,
): Modifier =
  this.onPreviewKeyEvent {
    // Consume key events if the popup is visible and an item is selected
    run {
      // Ignore if there is no calculated text layout
      textLayoutResult ?: return@onPreviewKeyEvent false

      // Not active if no completion is selected, continue
      if (completionPopupContents.completionItems.none { it.isSelected })
        return@onPreviewKeyEvent false

      // Only KeyDown is handled; key-up and typed events pass through so each press acts once.
      if (it.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false

      when (it.key) {
        // Tab and both Enter keys accept the selected item and are consumed, which keeps Enter
        // from reaching the submit hotkey later in the chain.
        Key.Tab,
        Key.NumPadEnter,
        Key.Enter -> {
          onQueryBoxEvent(QueryBoxEvent.AcceptCompletion(textLayoutResult))
          return@onPreviewKeyEvent true
        }
        Key.DirectionDown -> {
          onCompletionPopupEvent(CompletionPopupEvent.MoveSelectionDown)
          return@onPreviewKeyEvent true
        }
        Key.DirectionUp -> {
          onCompletionPopupEvent(CompletionPopupEvent.MoveSelectionUp)
          return@onPreviewKeyEvent true
        }
        Key.Escape -> {
          onCompletionPopupEvent(CompletionPopupEvent.Reset)
          return@onPreviewKeyEvent true
        }
        else -> {
          // Continue to next event manager
          return@onPreviewKeyEvent false
        }
      }
    }
  }

/**
 * Handles Enter, Shift+Enter, Escape and Tab for the text area; branch order matters because the
 * first match wins. Shift+Tab and unhandled keys return false so default handling applies.
 */
private fun Modifier.handleBasicHotkeys(
  queryBoxState: QueryBoxState,
  focusManager: FocusManager,
  onSubmitHotKeyPressed: (() -> Unit)?,
  onStopHotKeyPressed: (() -> Unit)?,
): Modifier = onPreviewKeyEvent { event ->

  // Key events with the key code VK_PROCESSKEY (229) are handled by the IME and are left to it.
  if (event.key.nativeKeyCode == 229) {
    return@onPreviewKeyEvent false
  }

  // Requiring KeyDown makes each key act once per press instead of also on release.
  val isEnter = event.key == Key.Enter && event.type == KeyEventType.KeyDown
  val isTab = event.key == Key.Tab && event.type == KeyEventType.KeyDown
  val isEsc = event.key == Key.Escape && event.type == KeyEventType.KeyDown

  // Shift+Enter is tested before plain Enter, so it never submits even when a submit handler
  // exists.
  return@onPreviewKeyEvent when {
    // Shift+Enter inserts a new line
    event.isShiftPressed && isEnter -> {
      // Replaces a selection with a newline; for "abcd" with 1..3 selected, "bc" is deleted and
      // "\n" is inserted at 1, giving "a\nd". With no selection, the newline goes at the caret.
      queryBoxState.textFieldState.edit {
        // If there is existing selection, remove it first
        if (!selection.collapsed) {
          delete(selection.min, selection.max)
        }

        insert(selection.min, "\n")
      }
      true
    }
    // While an IME composition is active, Enter is left for the IME to commit text; without a
    // submit handler, Enter falls through to the text area.
    isEnter && onSubmitHotKeyPressed != null && queryBoxState.textFieldState.composition == null -> {
      onSubmitHotKeyPressed()
      true
    }
    isEsc && onStopHotKeyPressed != null -> {
      onStopHotKeyPressed()
      true
    }
    // Tab is consumed even when focus cannot move, so no tab character is ever typed into the
    // query.
    isTab && !event.isShiftPressed -> {
      val success = focusManager.moveFocus(FocusDirection.Next)

      if (!success) {
        println("Unable to move focus from query box text area")
      }
      true // Consume the Tab key event
    }
    else -> {
      // Continue to other key handlers
      false
    }
  }
}

/**
 * Keeps the theme's colors and border width but removes padding, rounds no corners and sets a zero
 * minimum size, so the surrounding column supplies the visible frame; it is remembered per theme
 * style.
 */
@Composable
private fun rememberBorderlessTextAreaStyle(): TextAreaStyle =
  JewelTheme.textAreaStyle.let {
    remember(it) {
      val colors = it.colors
      val originalMetrics = it.metrics
      val metrics =
        TextAreaMetrics(
          originalMetrics.borderWidth,
          PaddingValues(0.dp),
          CornerSize(0f),
          DpSize.Zero,
        )

      TextAreaStyle(colors, metrics)
    }
  }

/**
 * Derives the stop button style from the default button style: the hovered color is reused for
 * focused and pressed states, and one border color covers every enabled state. Disabled and
 * content colors come from the theme.
 */
@Composable
fun rememberStopButtonStyle(): ButtonStyle =
  JewelTheme.defaultButtonStyle.let {
    val background = StudioBotComposeUi.Timeline.QueryBox.StopButton.background
    val backgroundHovered = StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
    val border = StudioBotComposeUi.Timeline.QueryBox.StopButton.border
    // The query box colors are remember keys, so a theme change rebuilds the style instead of
    // keeping stale colors.
    remember(
      it,
      background,
      backgroundHovered,
      border,
    ) {
      ButtonStyle(
        colors =
          ButtonColors(
            background = SolidColor(background),
            backgroundDisabled = it.colors.backgroundDisabled,
            backgroundFocused = SolidColor(backgroundHovered),
            backgroundPressed = SolidColor(backgroundHovered),
            backgroundHovered = SolidColor(backgroundHovered),
            content = it.colors.content,
            contentDisabled = it.colors.contentDisabled,
            contentFocused = it.colors.contentFocused,
            contentPressed = it.colors.contentPressed,
            contentHovered = it.colors.contentHovered,
            border = SolidColor(border),
            borderDisabled = it.colors.borderDisabled,
            borderFocused = SolidColor(border),
            borderPressed = SolidColor(border),
            borderHovered = SolidColor(border),
          ),
        metrics =
          ButtonMetrics(
            it.metrics.cornerSize,
            it.metrics.padding,
            minSize = it.metrics.minSize.copy(width = 40.dp),
            borderWidth = it.metrics.borderWidth,
            focusOutlineExpand = it.metrics.focusOutlineExpand,
          ),
        focusOutlineAlignment = it.focusOutlineAlignment,
      )
    }
  }

/**
 * Keeps the default button colors and applies the same 40dp minimum width as the stop button,
 * remembered per theme style.
 */
@Composable
fun rememberSendButtonStyle(): ButtonStyle =
  JewelTheme.defaultButtonStyle.let {
    remember(it) {
      ButtonStyle(
        colors =
          it.colors,
        metrics =
          ButtonMetrics(
            it.metrics.cornerSize,
            it.metrics.padding,
            minSize = it.metrics.minSize.copy(width = 40.dp),
            borderWidth = it.metrics.borderWidth,
            focusOutlineExpand = it.metrics.focusOutlineExpand,
          ),
        focusOutlineAlignment = it.focusOutlineAlignment,
      )
    }
  }

/**
 * Shown in the stop tooltip; it matches the Escape key that handleBasicHotkeys maps to the stop
 * action.
 */
const val STOP_HOTKEY_TEXT = "Esc"
