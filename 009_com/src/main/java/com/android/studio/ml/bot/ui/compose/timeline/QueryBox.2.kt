package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.takeOrElse
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LocalStudioBotFlags
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.HeightAutoSizingTextArea
import com.android.studio.ml.bot.ui.compose.modifiers.animateContentHeight
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopup
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.handleReferenceHover
import kotlinx.coroutines.Job
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.textAreaStyle

/** A border-less styled text area that automatically grows given its given content height */
@Composable
private fun QueryTextArea(
  queryBoxController: QueryBoxController,
  focusRequester: FocusRequester,
  freezeHeight: Boolean,
  onSubmitHotKeyPressed: () -> Unit,
  onStopHotKeyPressed: () -> Unit,
  enabled: Boolean,
  productBrandingProvider: ProductBrandingProvider,
  agentChangesDrawerState: AgentChangesDrawerState?,
  queryState: CancellableQueryState,
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
  textAreaModifier: Modifier = Modifier,
  popupModifier: Modifier = Modifier,
) {
  val focusManager = LocalFocusManager.current
  // Last measured height of the text area, in dp. It is recorded on every resize so that a freeze
  // can pin the height it had at that moment.
  var currentHeightDp by remember { mutableStateOf(Dp.Unspecified) }
  // Recomputed only when freezeHeight changes. Freezing copies the current height, and unfreezing
  // returns to Unspecified. If no size has been measured yet, the frozen value is still
  // Unspecified and the height stays unpinned.
  val fixedHeightDp by
    remember(freezeHeight) {
      mutableStateOf(if (freezeHeight) currentHeightDp else Dp.Unspecified)
    }

  val density = LocalDensity.current

  val queryBoxState = queryBoxController.queryBoxState
  val textFieldState = queryBoxState.textFieldState
  var textLayoutResult by remember { mutableStateOf<TextLayoutResult?>(null) }
  var hoveredReference by remember { mutableStateOf<QueryBoxState.InlineReference?>(null) }
  var referenceHoverJob by remember { mutableStateOf<Job?>(null) }

  // Any text edit drops the hovered reference and its pending hover job.
  LaunchedEffect(textFieldState.text) {
    hoveredReference = null
    referenceHoverJob?.cancel()
    referenceHoverJob = null
  }

  Box(
    modifier = modifier,
    contentAlignment = Alignment.TopStart,
  ) {
    val scrollState = rememberScrollState()
    val messageQueueEnabled = studioBotFlags.isMessageQueueEnabled
    val showQueueingHintText =
      remember(messageQueueEnabled, queryState, onSubmitHotKeyPressed) {
        studioBotFlags.isMessageQueueEnabled &&
          queryState is CancellableQueryState.Running &&
          onSubmitHotKeyPressed != null
      }
    val borderlessStyle = rememberBorderlessTextAreaStyle()
    val hintText: @Composable () -> Unit = {
      if (LocalStudioBotFlags.current.isMessageQueueEnabled && onStopHotKeyPressed != null) {
        Text(SmlBundle.message("sml.studiobot.timeline.query.emptyText.withQueueHint"))
      } else {
        Text(
          productBrandingProvider.queryBoxHint(
            StudioBot.flags.isContextAttachmentEnabled,
            StudioBot.flags.isFolderContextSelectionEnabled,
          )
        )
      }
    }
    // While frozen, the min and max heights are the same value, so heightIn holds the area at that
    // height. Otherwise the themed range applies.
    val minTextAreaHeight =
      fixedHeightDp.takeOrElse {
        StudioBotComposeUi.Timeline.QueryBox.minTextAreaHeight
      }
    val maxTextAreaHeight =
      fixedHeightDp.takeOrElse {
        StudioBotComposeUi.Timeline.QueryBox.maxTextAreaHeight
      }
    // This local replaces the modifier parameter for the rest of the block. The parameter is
    // already applied to the Box, and this chain is for the text area only.
    val modifier =
      textAreaModifier
        .fillMaxWidth()
        .padding(6.dp)
        .heightIn(minTextAreaHeight, maxTextAreaHeight)
        .animateContentHeight(spring(stiffness = Spring.StiffnessHigh), Alignment.BottomCenter)
        .onSizeChanged { with(density) { currentHeightDp = it.height.toDp() } }
        .focusRequester(focusRequester)
        .handleHistoryPopupKeys(queryBoxController.historyPopupController)
        .handleChangesDrawerHotKeys(agentChangesDrawerState)
        .handleCompletionPopupHotKeys(
          textLayoutResult,
          queryBoxController,
          queryBoxController.completionPopupController,
        )
        .handleBasicHotkeys(
          textFieldState,
          focusManager,
          onSubmitHotKeyPressed,
          onStopHotKeyPressed,
        )
        .testTag("chat.timeline.content.queryBox.textArea")
    val queryBoxInlineReferences = queryBoxController.queryBoxState.inlineReferences
    val coroutineScope = rememberCoroutineScope()

    // The scroll position and hover job are passed as lambdas, so the handler reads their values
    // when a pointer event happens, not the values from composition.
    val hoveredModifier =
      modifier.handleReferenceHover(
        references = queryBoxInlineReferences,
        getScrollPosition = { scrollState.value },
        getReferenceHoverJob = { referenceHoverJob },
        textLayoutResult = textLayoutResult,
        coroutineScope = coroutineScope,
        updateHoverJob = {
          referenceHoverJob = it
        },
        updateHoveredReference = {
          hoveredReference = it
        },
      )

    val references = queryBoxController.queryBoxState.inlineReferences.map { it.range }
    val chipColor = StudioBotComposeUi.Timeline.QueryBox.chipColor
    val borderWidth = JewelTheme.textAreaStyle.metrics.borderWidth
    // Chips are drawn shifted by the text area's border width on both axes, in pixels.
    val contentPadding =
      with(density) { Offset(borderWidth.toPx(), borderWidth.toPx()) }
    HeightAutoSizingTextArea(
      state = textFieldState,
      style = borderlessStyle,
      scrollState = scrollState,
      showPlaceholderQueueHint = showQueueingHintText,
      placeholder = hintText,
      modifier = hoveredModifier.drawReferenceChips(
        layout = textLayoutResult,
        ranges = references,
        chipColor = chipColor,
        scrollState = scrollState,
        contentPaddingPixels = contentPadding,
      ),
      onTextLayout = { textLayoutResult = it.invoke() },
      enabled = enabled,
    )

    // Copied to a local so the null check smart-casts. The delegated state property cannot be
    // smart-cast.
    val currentTextLayoutResult = textLayoutResult
    if (StudioBot.flags.isContextAttachmentEnabled && currentTextLayoutResult != null) {
      val completionPopupOffset =
        getCompletionPopupOffset(textFieldState, currentTextLayoutResult, scrollState)
      // The completion popup stays hidden while the history popup is showing. The hover tooltip is
      // nested here, so it also needs context attachment enabled, a popup offset and no history
      // popup.
      if (
        completionPopupOffset != null &&
          !queryBoxController.historyPopupController.historyPopupVisible
      ) {
        val completionPopupController = queryBoxController.completionPopupController
        CompletionPopup(
          completionPopupController = completionPopupController,
          popupOffset = completionPopupOffset,
          onDismiss = { queryBoxController.resetCompletionState(keepDefaultChip = true) },
          onCompletionSelected = { queryBoxController.onCompletionAccepted(currentTextLayoutResult) },
          modifier = Modifier.padding(horizontal = 12.dp),
        )

        val currentlyHoveredReference = hoveredReference
        if (currentlyHoveredReference != null) {
          ReferenceChipTooltip(
            layout = currentTextLayoutResult,
            reference = currentlyHoveredReference,
            scrollState = scrollState,
            modifier = popupModifier,
          )
        }
      }
    }
  }
}
