/*
 * Builds the chat query box as one bordered column. Top to bottom it holds an optional agent
 * changes drawer, a text area that grows with its content, image attachments, an actions row and a
 * collapsible context drawer. QueryBoxContent takes state and callbacks from its caller and passes
 * changed lambdas down. Submit is wrapped so it also starts the model-name transition, and a stop
 * callback is offered only while a query runs. QueryTextArea keeps its own UI state: measured
 * height, latest text layout, hovered inline reference and hover job. It feeds the layout to
 * reference chips, the completion popup and the reference tooltip, so these appear only after the
 * first text layout.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.studio.ml.MetricsReporter
import com.android.studio.ml.ProductBrandingProvider
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.NavDestination
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.components.TextAreaImageAttachments
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawer
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawer
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.focusOutline
import androidx.compose.animation.core.Spring
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.takeOrElse
import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.StudioBotFlags
import com.android.studio.ml.bot.ui.compose.LocalStudioBotFlags
import com.android.studio.ml.bot.ui.compose.components.HeightAutoSizingTextArea
import com.android.studio.ml.bot.ui.compose.modifiers.animateContentHeight
import com.android.studio.ml.bot.ui.compose.timeline.querybox.CompletionPopup
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.handleReferenceHover
import kotlinx.coroutines.Job
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.theme.textAreaStyle
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.android.studio.ml.bot.ui.compose.timeline.querybox.TooltipContainer
import kotlin.math.max
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import com.android.studio.ml.bot.agents.AgentSettingsService
import com.android.studio.ml.bot.ui.compose.StatefulIconActionButton
import com.android.studio.ml.bot.ui.compose.localStudioBotFlags
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerHeaderRow
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsButton
import com.android.studio.ml.bot.ui.compose.timeline.querybox.AgentOptionsDialogController
import com.android.studio.ml.bot.ui.compose.timeline.querybox.ModelPicker
import com.intellij.openapi.components.service
import icons.SmlIconsCompose
import org.jetbrains.jewel.ui.component.Tooltip
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.DpSize
import com.android.tools.idea.studiobot.Model
import org.jetbrains.jewel.ui.component.styling.ButtonColors
import org.jetbrains.jewel.ui.component.styling.ButtonMetrics
import org.jetbrains.jewel.ui.component.styling.ButtonStyle
import org.jetbrains.jewel.ui.component.styling.TextAreaMetrics
import org.jetbrains.jewel.ui.component.styling.TextAreaStyle
import org.jetbrains.jewel.ui.theme.defaultButtonStyle

/**
 * Lays out the whole query box and wires the caller's callbacks to the text area and the actions
 * row. Submit and stop reach both the keyboard and the buttons as the same lambdas, so a change
 * here changes both paths.
 */
@Composable
private fun QueryBoxContent(
  timeline: NavDestination.Timeline,
  queryBoxController: QueryBoxController,
  contextDrawerState: ContextDrawerState,
  agentChangesDrawerState: AgentChangesDrawerState?,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  focusRequester: FocusRequester,
  freezeHeight: Boolean,
  onSubmitClick: (() -> Unit)?,
  onAttachClick: () -> Unit,
  onRemoveImageAttachment: (Int) -> Unit,
  hasQueryHistory: Boolean,
  onShowHistoryRequest: () -> Unit,
  showAttachmentsUi: Boolean,
  enabled: Boolean,
  metricsReporter: MetricsReporter,
  projectProvider: ProjectProvider,
  responseMode: ResponseMode,
  queryState: CancellableQueryState,
  productBrandingProvider: ProductBrandingProvider,
  modifier: Modifier = Modifier,
) {
  // Collecting the user attachment and provider flows as state makes the attachment count and the
  // drawer visibility recompose whenever either flow emits.
  val userContextFiles by contextDrawerState.userAttachmentsStateFlow.collectAsState()
  val contextProviders by contextDrawerState.contextProvidersStateFlow.collectAsState()
  // This count is added to the user file count for the badge in the actions row.
  val contextProvidersAttachmentCount = contextDrawerState.contextProvidersAttachmentCount

  val borderCornerRadius = StudioBotComposeUi.Timeline.QueryBox.cornerSize

  val historyPopupController = queryBoxController.historyPopupController

  // One shape is shared by the background, focus outline and border, so all three keep the same
  // corner radius.
  val shape = RoundedCornerShape(borderCornerRadius)
  // Set only by the text area's focus callback below. It drives the focus outline of the whole
  // box, so the outline surrounds the box rather than just the inner field.
  var isTextAreaFocused by remember { mutableStateOf(false) }

  Column(
    modifier =
      modifier
        .background(StudioBotComposeUi.Timeline.QueryBox.background, shape)
        .focusOutline(
          isTextAreaFocused,
          shape,
          Stroke.Alignment.Center,
        )
        .border(
          StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          StudioBotComposeUi.Timeline.QueryBox.borderColor,
          shape,
        )
        .pointerHoverIcon(PointerIcon.Text)
        // A tap anywhere in the box moves focus to the text field.
        .pointerInput(
          focusRequester,
          remember(focusRequester) {
            // The handler is remembered per focus requester, so the tap detector restarts only
            // when the requester itself changes.
            PointerInputEventHandler {
              detectTapGestures(
                onTap = {
                  focusRequester.requestFocus()
                }
              )
            }
          },
        )
        .testTag("chat.timeline.content.queryBox.contentRoot"),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // Starts false and is flipped to true by the wrapped submit lambda below.
    val modelNameAnimationShouldRun = remember { MutableTransitionState(false) }

    // Stays null when no agent changes drawer state is given, which keeps the drawer and its
    // divider out of the layout.
    val changes = agentChangesDrawerState?.changes?.collectAsState()
    // The drawer needs all three: the feature flag on, a state object, and at least one collected
    // change. An empty change list hides it.
    if (StudioBot.flags.isAgentChangesDrawerEnabled && agentChangesDrawerState != null && changes?.value?.isNotEmpty() == true) {
      AgentChangesDrawer(
        agentChangesDrawerState,
        productBrandingProvider,
      )
      Divider(
        orientation = Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
        thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
      )
      Spacer(Modifier.height(5.dp))
    }

    // Null unless the stop button flag is on and the query state is Running. A null value makes
    // the actions row show submit instead of stop and leaves the stop hotkey unbound.
    val onStopClick =
      if (StudioBot.flags.isStopButtonEnabled) {
        (queryState as? CancellableQueryState.Running)?.onCancel
      } else {
        null
      }

    // A null submit callback stays null, so the submit button is disabled and the hotkey does
    // nothing. A non-null one first sets the model-name transition target, then submits.
    val onSubmitClickNew: (() -> Unit)? =
      onSubmitClick?.let {
        {
          modelNameAnimationShouldRun.targetState = true
          it()
        }
      }

    QueryTextArea(
      queryBoxController = queryBoxController,
      focusRequester = focusRequester,
      freezeHeight = freezeHeight,
      onSubmitHotKeyPressed = onSubmitClickNew,
      onStopHotKeyPressed = onStopClick,
      enabled = enabled,
      productBrandingProvider = productBrandingProvider,
      agentChangesDrawerState = agentChangesDrawerState,
      queryState = queryState,
      studioBotFlags = StudioBot.flags,
      modifier =
        // Arrow up opens the query history when the field is empty or Alt is held.
        Modifier.onPreviewKeyEvent { keyEvent ->
          when (keyEvent.type) {
            // Only key-down events are inspected. Every other event type falls through and returns
            // false, so the text field still receives it.
            KeyEventType.KeyDown -> {
              if (keyEvent.key == Key.DirectionUp) {
                // Example: with the field holding "abc", a plain Up arrow moves the caret as
                // usual. With an empty field, or with Alt held, it can open history instead.
                val emptyOrPressingAlt =
                  queryBoxController.queryBoxState.textFieldState.text.length == 0 ||
                    keyEvent.isAltPressed
                // The history popup must not already be visible, so a second Up press is left to
                // the popup's own key handling.
                if (
                  !historyPopupController.historyPopupVisible && emptyOrPressingAlt && hasQueryHistory
                ) {
                  // Consuming the event in the preview phase stops the text field from also acting
                  // on the Up arrow.
                  onShowHistoryRequest()
                  return@onPreviewKeyEvent true
                }
              }
            }
          }
          return@onPreviewKeyEvent false
        },
      textAreaModifier =
        Modifier.onFocusChanged { state ->
          isTextAreaFocused = state.isFocused
        },
    )

    // Fixed gap between the text area and whatever row follows it.
    Spacer(Modifier.height(StudioBotComposeUi.Timeline.QueryBox.textToolbarGapHeight))

    if (showAttachmentsUi) {
      // Image attachments come from the shared query box state and are removed through the
      // caller's index-based callback.
      val imageAttachments = queryBoxController.queryBoxState.imageAttachments
      TextAreaImageAttachments(
        Modifier.padding(horizontal = 6.dp),
        imageAttachments,
        onRemoveImageAttachment,
        {},
      )
      Spacer(Modifier.height(4.dp))
    }

    // The badge count is user files plus provider attachments. The context-disabled flag is
    // derived from whether the provider list is null at all.
    ActionsRow(
      timeline = timeline,
      attachmentCount =
        userContextFiles.size + contextProvidersAttachmentCount,
      geminiContextDisabled = contextProviders == null,
      contextDrawerCollapsed = contextDrawerCollapsed,
      onCollapseContextDrawerClick = onCollapseContextDrawerClick,
      showAttachmentsUi = showAttachmentsUi,
      onAttachClick = onAttachClick,
      hasQueryHistory = hasQueryHistory,
      onHistoryClick = onShowHistoryRequest,
      onSubmitClick = onSubmitClickNew,
      onStopClick = onStopClick,
      enabled = enabled,
      metricsReporter = metricsReporter,
      responseMode = responseMode,
      projectProvider = projectProvider,
      modifier = Modifier.padding(horizontal = 6.dp),
    )

    Spacer(Modifier.height(6.dp))

    // The context drawer is composed only when the context attachment flag is on and the box is
    // enabled. Otherwise neither the drawer nor its divider exists.
    if (StudioBot.flags.isContextAttachmentEnabled && enabled) {
      val attachments = userContextFiles
      val providers = contextProviders
      // The drawer is visible when it is not collapsed and there is at least one user attachment
      // or provider. A null provider list counts as empty.
      val showContextDrawer =
        !contextDrawerCollapsed && (attachments.isNotEmpty() || providers?.isNotEmpty() == true)

      // Enter and exit animations are mirrored: a stiff fade combined with a slightly damped
      // vertical expand or shrink anchored at the top.
      AnimatedVisibility(
        visible = showContextDrawer,
        enter =
          fadeIn(animationSpec = spring(stiffness = 3800f)) +
            expandVertically(spring(dampingRatio = 0.9f, stiffness = 1400f), Alignment.Top),
        exit =
          fadeOut(animationSpec = spring(stiffness = 3800f)) +
            shrinkVertically(spring(dampingRatio = 0.9f, stiffness = 1400f), Alignment.Top),
      ) {
        Column(
          modifier = Modifier,
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Divider(
            orientation = Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
            thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          )

          // Content below the divider
          Box(
            modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp),
            contentAlignment = Alignment.TopStart,
          ) {
            // The drawer content is capped at 250dp high by the wrapping box.
            ContextDrawer(contextDrawerState)
          }
        }
      }
    }
  }
}

/** A border-less styled text area that automatically grows given its given content height */
@Composable
private fun QueryTextArea(
  queryBoxController: QueryBoxController,
  focusRequester: FocusRequester,
  freezeHeight: Boolean,
  onSubmitHotKeyPressed: (() -> Unit)?,
  onStopHotKeyPressed: (() -> Unit)?,
  enabled: Boolean,
  productBrandingProvider: ProductBrandingProvider,
  agentChangesDrawerState: AgentChangesDrawerState?,
  queryState: CancellableQueryState,
  studioBotFlags: StudioBotFlags,
  modifier: Modifier = Modifier,
  textAreaModifier: Modifier = Modifier,
  popupModifier: Modifier = Modifier,
) {
  // The height is measured after every layout into currentHeightDp. fixedHeightDp is re-created
  // only when freezeHeight changes. At that moment it captures the last measured height if
  // freezing, or Unspecified if not.
  val focusManager = LocalFocusManager.current
  var currentHeightDp by remember { mutableStateOf(Dp.Unspecified) }
  // Example: the text area last measured 72dp and freezeHeight turns true. Min and max both become
  // 72dp, so the area neither grows nor shrinks until freezeHeight turns false and the configured
  // bounds apply again.
  val fixedHeightDp by
    remember(freezeHeight) {
      mutableStateOf(if (freezeHeight) currentHeightDp else Dp.Unspecified)
    }

  val density = LocalDensity.current

  val queryBoxState = queryBoxController.queryBoxState
  val textFieldState = queryBoxState.textFieldState
  // Null until the text area reports its first layout. The chips, completion popup and tooltip all
  // read it, so none of them can appear before that.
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
    // Remembered against the queue flag, query state and submit callback. It is true only while a
    // query runs and submitting is still possible.
    val showQueueingHintText =
      remember(messageQueueEnabled, queryState, onSubmitHotKeyPressed) {
        studioBotFlags.isMessageQueueEnabled &&
          queryState is CancellableQueryState.Running &&
          onSubmitHotKeyPressed != null
      }
    val borderlessStyle = rememberBorderlessTextAreaStyle()
    // Shows the queue hint while the queue flag is on and a stop callback exists. Otherwise it
    // shows the branding hint, which depends on the context attachment and folder selection flags.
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
    // takeOrElse falls back to the configured bounds only while fixedHeightDp is Unspecified,
    // meaning height is not frozen.
    val minTextAreaHeight =
      fixedHeightDp.takeOrElse {
        StudioBotComposeUi.Timeline.QueryBox.minTextAreaHeight
      }
    val maxTextAreaHeight =
      fixedHeightDp.takeOrElse {
        StudioBotComposeUi.Timeline.QueryBox.maxTextAreaHeight
      }
    // onSizeChanged sits after heightIn and the height animation, so the recorded height is the
    // clamped, animated size that a later freeze will pin.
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
    // The current inline references are what hover detection tests the pointer against.
    val queryBoxInlineReferences = queryBoxController.queryBoxState.inlineReferences
    val coroutineScope = rememberCoroutineScope()

    // Hover handling reads the scroll position and hover job through lambdas, so it always sees
    // their latest values. It reports changes back through the update callbacks into this
    // composable's state.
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

    // Only the character ranges are needed to draw the reference chips.
    val references = queryBoxController.queryBoxState.inlineReferences.map { it.range }
    val chipColor = StudioBotComposeUi.Timeline.QueryBox.chipColor
    val borderWidth = JewelTheme.textAreaStyle.metrics.borderWidth
    // The borderless style keeps the theme border width but has zero content padding. The chips
    // are therefore shifted by the border width on both axes to line up with the text.
    val contentPadding =
      with(density) { Offset(borderWidth.toPx(), borderWidth.toPx()) }
    // The layout callback hands over a function that produces the layout. Calling it and storing
    // the result triggers recomposition of everything that reads textLayoutResult.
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

    // A local copy lets the smart cast to non-null hold for the code below.
    val currentTextLayoutResult = textLayoutResult
    if (StudioBot.flags.isContextAttachmentEnabled && currentTextLayoutResult != null) {
      val completionPopupOffset =
        getCompletionPopupOffset(textFieldState, currentTextLayoutResult, scrollState)
      // The completion popup is suppressed while the history popup is visible, so only one popup
      // sits over the field.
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

        // The tooltip is composed inside this branch, so it needs the same conditions as the
        // completion popup plus a hovered reference.
        val currentlyHoveredReference = hoveredReference
        if (currentlyHoveredReference != null) {
          ReferenceChipTooltip(
            layoutResult = currentTextLayoutResult,
            reference = currentlyHoveredReference,
            scrollState = scrollState,
            modifier = popupModifier,
          )
        }
      }
    }
  }
}

/**
 * Shows a non-focusable popup above a hovered reference chip. It is placed from the text layout
 * geometry of the reference range.
 */
@Composable
private fun ReferenceChipTooltip(
  layoutResult: TextLayoutResult,
  reference: QueryBoxState.InlineReference,
  scrollState: ScrollState,
  modifier: Modifier = Modifier
) {
  val density = LocalDensity.current
  // The cursor rectangle at the reference start is used only to get the line height.
  val rect = layoutResult.getCursorRect(reference.range.start)
  val lineHeight = rect.bottom - rect.top
  // Example: at density 2 with a 20px line, the lift is 16 + 40 = 56px, which is 8dp plus two line
  // heights.
  val verticalOffsetPx = with(density) { 8.dp.roundToPx() } + lineHeight.toInt() * 2

  // Matches the 6dp padding applied around the text area, so popup coordinates line up with the
  // drawn text.
  val textAreaPaddingPx = with(density) { 6.dp.roundToPx() }

  val offset =
    try {
      // Despite the name, the x coordinate is the left edge of the range's bounds plus padding,
      // not its center.
      val path =
        layoutResult.getPathForRange(reference.range.start, reference.range.end)
      val boxBounds = path.bounds
      val centerX = boxBounds.left.toInt() + textAreaPaddingPx
      // Example: bounds top 40px, padding 12px, lift 56px, scroll 0 gives y = 40 + 12 - 56 - 0 =
      // -4. The popup sits just above the box's top-left origin.
      val topY =
        boxBounds.top.toInt() + textAreaPaddingPx - verticalOffsetPx - scrollState.value
      IntOffset(centerX, topY)
    } catch (e: IllegalArgumentException) {
      // getPathForRange rejects a range outside the current layout. The tooltip is then skipped
      // for this composition instead of failing.
      return
    }

  // It is not focusable, so the text field keeps keyboard focus. The empty dismiss handler leaves
  // visibility controlled only by the hovered reference state.
  Popup(
    alignment = Alignment.TopStart,
    offset = offset,
    onDismissRequest = {},
    properties = PopupProperties(focusable = false)
  ) {
    TooltipContainer(
      modifier = modifier.testTag("chat.timeline.content.referenceInfoPopup.root")
    ) {
      ReferenceChipContent(reference)
    }
  }
}

/**
 * Composable only because it reads the local density. It returns null when there is no '@' at or
 * before the caret, or when the layout rejects that offset.
 */
@Composable
private fun getCompletionPopupOffset(
  textFieldState: TextFieldState,
  textLayoutResult: TextLayoutResult,
  scrollState: ScrollState
): IntOffset? {
  // caretOffset: the cursor position in the text
  // lastAtIndex: the position of the last '@' at or before caretOffset
  val caretOffset = textFieldState.selection.end
  // lastIndexOf searches backward from the caret. Example: in "see @Foo" with the caret at 8, it
  // finds 4. In "hi" it finds -1, which becomes null.
  val lastAtIndex = textFieldState.text.lastIndexOf("@", caretOffset).takeIf { it >= 0 }

  val query = lastAtIndex ?: return null

  val density = LocalDensity.current
  val textAreaTopPaddingPx = with(density) { 6.dp.roundToPx() }
  val popupTopSpacingPx = with(density) { 8.dp.roundToPx() }
  val scrollOffset = scrollState.value

  return try {
    // The popup is placed relative to the caret rectangle of the '@' character, not the caret
    // itself, so it stays put while the user types after it.
    val cursor = textLayoutResult.getCursorRect(max(0, query))

    // position the popup above the '@' and adjust for the text area padding, the
    // popup spacing and the scroll state
    val topPosition = Offset(cursor.topCenter.x, cursor.topCenter.y)
    // Example at density 1: '@' top at 20px, padding 6, scroll 0 and spacing 8 give y = 20 + 6 - 0
    // - 8 = 18.
    IntOffset(
      topPosition.x.toInt(),
      topPosition.y.toInt() + textAreaTopPaddingPx - scrollOffset - popupTopSpacingPx
    )
  } catch (e: IllegalArgumentException) {
    // An offset outside the layout yields no popup instead of an exception.
    null
  }
}

// The actions row under the query box, with its attach, context, model, agent, history, stop and submit controls.
@Composable
private fun ActionsRow(
  timeline: NavDestination.Timeline,
  attachmentCount: Int,
  geminiContextDisabled: Boolean,
  contextDrawerCollapsed: Boolean,
  onCollapseContextDrawerClick: () -> Unit,
  showAttachmentsUi: Boolean,
  onAttachClick: (() -> Unit)?,
  hasQueryHistory: Boolean,
  onHistoryClick: () -> Unit,
  onSubmitClick: (() -> Unit)?,
  onStopClick: (() -> Unit)?,
  enabled: Boolean,
  metricsReporter: MetricsReporter,
  responseMode: ResponseMode,
  projectProvider: ProjectProvider,
  modifier: Modifier = Modifier,
) {
  // SpaceBetween plus the weighted spacer pushes the attach and context group to the start and the
  // model, history and send group to the end.
  Row(
    modifier = modifier.testTag("chat.timeline.content.queryBox.actionsBar.root"),
    horizontalArrangement = Arrangement.SpaceBetween,
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Every tooltip in this row uses this placement: above the component's top center, lifted a
    // further 40dp.
    val aboveComponentTooltipPlacement = TooltipPlacement.ComponentRect(
        Alignment.TopCenter, Alignment.BottomCenter, DpOffset(0.dp, -40.dp))

    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      if (showAttachmentsUi) {
        // A null attach callback gives a null onClick. The button then gets a no-op and is
        // disabled, whatever the enabled flag says.
        val onClick = onAttachClick?.let {
          // Remembered against the callback and reporter, so the click reports to metrics before
          // attaching without building a new lambda on every recomposition.
          remember(onAttachClick, metricsReporter) {
            {
              metricsReporter.reportAttachClicked()
              onAttachClick()
            }
          }
        }
        StatefulIconActionButton(
            icon = SmlIconsCompose.AttachImage,
            text = SmlBundle.message("sml.studiobot.timeline.attachAction.title", 25),
            onClick = onClick ?: {},
            modifier = Modifier
              .testTag("chat.timeline.content.queryBox.actionsBar.attachFileButton")
              .pointerHoverIcon(PointerIcon.Default),
            enabled = onClick != null && enabled,
            tooltipPlacement = aboveComponentTooltipPlacement
        )
        Spacer(Modifier.width(5.dp))
      }
      // The context header shows the combined attachment count and toggles collapse through the
      // caller's callback.
      if (StudioBot.flags.isContextAttachmentEnabled) {
        ContextDrawerHeaderRow(
            attachmentCount = attachmentCount,
            geminiContextDisabled = geminiContextDisabled,
            contextDrawerCollapsed = contextDrawerCollapsed,
            onClick = onCollapseContextDrawerClick
        )
        Spacer(Modifier.width(5.dp))
      }
    }

    Spacer(modifier = Modifier.weight(1f))

    Row(
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically
    ) {
      // The model picker appears when either external models or the GCA picker flag is on. It
      // takes the remaining width and aligns to the end.
      if (StudioBot.flags.areExternalModelsEnabled() || StudioBot.flags.isGCAModelPickerEnabled) {
        ModelPicker(
            timeline = timeline,
            projectProvider = projectProvider,
            modifier = Modifier.wrapContentWidth(Alignment.End).weight(1f)
        )
        Spacer(Modifier.width(5.dp))
      }
      if (responseMode == ResponseMode.Agent) {
        // The controller is remembered with no keys, so one instance lives for as long as this
        // call site stays in composition.
        AgentOptionsButton(remember { AgentOptionsDialogController(service<AgentSettingsService>()) })
      }
      // The history button exists only when multi-session chat is off. It is enabled only when
      // there is history and the box is enabled.
      if (!localStudioBotFlags.current.isMultiSessionChatEnabled) {
        Spacer(Modifier.width(5.dp))
        StatefulIconActionButton(
          icon = AllIconsKeys.Vcs.History,
          text = SmlBundle.message("sml.studiobot.timeline.query.historyAction.title"),
          onClick = onHistoryClick,
          enabled = hasQueryHistory && enabled,
          tooltipPlacement = aboveComponentTooltipPlacement,
          modifier = Modifier
            .testTag("chat.timeline.content.queryBox.actionsBar.historyButton")
            .pointerHoverIcon(PointerIcon.Default)
        )
      }

      Spacer(Modifier.width((8.dp)))

      // Stop and submit are exclusive. A non-null stop callback replaces the submit button
      // entirely.
      if (onStopClick != null) {
        // The tooltip text joins the label and the hotkey, with the hotkey drawn in the theme's
        // info text color.
        val stopButtonText = buildAnnotatedString {
          append(SmlBundle.message("sml.studiobot.timeline.query.stopQuery"))
          append(" ")
          withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) {
            append(stopHotkeyText)
          }
        }
        Tooltip(
          tooltipPlacement = aboveComponentTooltipPlacement,
          tooltip = {
            StopTooltipText(stopButtonText)
          }
        ) {
          StopButtonContent(onStopClick)
        }
      }
      else {
        val submitButtonText = buildAnnotatedString {
          append(SmlBundle.message("sml.studiobot.timeline.query.submitButton.text"))
          append(" ")
          withStyle(SpanStyle(color = JewelTheme.globalColors.text.info)) {
            append(submitHotkeyText)
          }
        }
        Tooltip(
          tooltipPlacement = aboveComponentTooltipPlacement,
          tooltip = {
            SubmitTooltipText(submitButtonText)
          }
        ) {
          // Submit is enabled only when the box is enabled and a submit callback exists. Otherwise
          // the button gets a no-op.
          SubmitButtonContent(onSubmitClick ?: {}, enabled && onSubmitClick != null)
        }
      }
    }
  }
}

/**
 * Derives a text area style from the theme that keeps its colors and border width but has zero
 * padding, square corners and no minimum size. It is remembered per base style, so a new object is
 * built only when the theme style changes.
 */
@Composable
private fun rememberBorderlessTextAreaStyle(): TextAreaStyle {
  val baseStyle = JewelTheme.textAreaStyle
  val style  = remember(baseStyle) {
    TextAreaStyle(
      colors = baseStyle.colors,
      metrics = TextAreaMetrics(
        borderWidth = baseStyle.metrics.borderWidth,
        contentPadding = PaddingValues(0.dp),
        cornerSize = CornerSize(0f),
        minSize = DpSize.Zero
      ),
    )
  }
  return style
}

/**
 * Builds the stop button style. It fills the background, hover and border slots of the default
 * button colors with the query box stop colors, and keeps the theme's content colors. It uses the
 * theme metrics with a 40dp minimum width, and is rebuilt only when the base style or one of the
 * three colors changes.
 */
@Composable
internal fun rememberStopButtonStyle(): ButtonStyle {
  val baseStyle = JewelTheme.defaultButtonStyle
  val defaultBackgroundColor =
    StudioBotComposeUi.Timeline.QueryBox.StopButton.background
  val defaultHoverBackgroundColor =
    StudioBotComposeUi.Timeline.QueryBox.StopButton.backgroundHovered
  val defaultBorderColor =
    StudioBotComposeUi.Timeline.QueryBox.StopButton.border
  val style = remember(
    baseStyle,
    defaultBackgroundColor,
    defaultHoverBackgroundColor,
    defaultBorderColor
  ) {
    ButtonStyle(
      colors = ButtonColors(
        SolidColor(defaultBackgroundColor),
        baseStyle.colors.borderDisabled,
        SolidColor(defaultHoverBackgroundColor),
        SolidColor(defaultHoverBackgroundColor),
        SolidColor(defaultHoverBackgroundColor),
        baseStyle.colors.content,
        baseStyle.colors.contentDisabled,
        baseStyle.colors.contentFocused,
        baseStyle.colors.contentPressed,
        baseStyle.colors.contentHovered,
        SolidColor(defaultBorderColor),
        baseStyle.colors.borderDisabled,
        SolidColor(defaultBorderColor),
        SolidColor(defaultBorderColor),
        SolidColor(defaultBorderColor)
      ),
      metrics = ButtonMetrics(
        cornerSize = baseStyle.metrics.cornerSize,
        padding = baseStyle.metrics.padding,
        minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
        borderWidth = baseStyle.metrics.borderWidth,
        focusOutlineExpand = baseStyle.metrics.focusOutlineExpand
      ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment
    )
  }
  return style
}

/**
 * Keeps the theme's default button colors and metrics but sets the minimum width to 40dp, the same
 * as the stop button style.
 */
@Composable
internal fun rememberSendButtonStyle(): ButtonStyle {
  val baseStyle = JewelTheme.defaultButtonStyle
  val style = remember(
    baseStyle,
  ) {
    ButtonStyle(
      colors = baseStyle.colors,
      metrics = ButtonMetrics(
        cornerSize = baseStyle.metrics.cornerSize,
        padding = baseStyle.metrics.padding,
        minSize = baseStyle.metrics.minSize.copy(width = 40.dp),
        borderWidth = baseStyle.metrics.borderWidth,
        focusOutlineExpand = baseStyle.metrics.focusOutlineExpand
      ),
      focusOutlineAlignment = baseStyle.focusOutlineAlignment
    )
  }
  return style
}

/**
 * Returns the current value of the given loading state.
 */
private fun readAnyImageLoading(isAnyImageLoading: State<Boolean>) = isAnyImageLoading.value

/**
 * Returns the current value of the given model state.
 */
private fun readCurrentModel(currentModel: State<Model>) = currentModel.value

/**
 * Reads and writes the boolean held by the state.
 */
private var MutableState<Boolean>.contextDrawerCollapsed: Boolean
  get() = value
  set(value) { this.value = value }

/**
 * Returns the current list held by the given attachment state.
 */
private fun readUserFiles(userFiles: State<List<ContextDrawerAttachment>>) = userFiles.value

/**
 * Returns the current provider list held by the given state.
 */
private fun readGeminiProviders(geminiProviders: State<List<ContextDrawerState.ContextProviderWithDisplayInfo>>) = geminiProviders.value

/**
 * Returns the current list held by the given attachment state.
 */
private fun readUserContextFiles(userContextFiles: State<List<ContextDrawerAttachment>>) = userContextFiles.value

/**
 * Returns the current provider list held by the given state.
 */
private fun readContextProviders(contextProviders: State<List<ContextDrawerState.ContextProviderWithDisplayInfo>>) = contextProviders.value

/**
 * Reads and writes the boolean held by the state.
 */
private var MutableState<Boolean>.isTextAreaFocused: Boolean
  get() = value
  set(value) { this.value = value }

/**
 * Reads and writes the Dp held by the state.
 */
private var MutableState<Dp>.currentHeightDp: Dp
  get() = value
  set(value) { this.value = value }

/**
 * Returns the current Dp held by the state.
 */
private fun readFixedHeightDp(fixedHeightDp: MutableState<Dp>) = fixedHeightDp.value

/**
 * Reads and writes the possibly null layout result held by the state.
 */
private var MutableState<TextLayoutResult?>.textLayoutResult: TextLayoutResult?
  get() = value
  set(value) { this.value = value }

/**
 * Reads and writes the possibly null reference held by the state.
 */
private var MutableState<QueryBoxState.InlineReference?>.hoveredReference: QueryBoxState.InlineReference?
  get() = value
  set(value) { this.value = value }

/**
 * Reads and writes the possibly null job held by the state.
 */
private var MutableState<Job?>.referenceHoverJob: Job?
  get() = value
  set(value) { this.value = value }
