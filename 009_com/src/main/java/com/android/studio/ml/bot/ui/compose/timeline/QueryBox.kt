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
  val userContextFiles by contextDrawerState.userAttachmentsStateFlow.collectAsState()
  val contextProviders by contextDrawerState.contextProvidersStateFlow.collectAsState()
  val contextProvidersAttachmentCount = contextDrawerState.contextProvidersAttachmentCount

  val borderCornerRadius = StudioBotComposeUi.Timeline.QueryBox.cornerSize

  val historyPopupController = queryBoxController.historyPopupController

  val shape = RoundedCornerShape(borderCornerRadius)
  // Follows the inner text field's focus, not the column's, so the outline shows only while the
  // field itself is focused.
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
            // Keyed on focusRequester, both here and in remember, so gesture detection restarts
            // only when the requester changes, not on every recomposition.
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
    // Remembered without keys, so it keeps its state for the life of this composition. The shown
    // code only ever sets its target to true, on submit, and never back to false.
    val modelNameAnimationShouldRun = remember { MutableTransitionState(false) }

    val changes = agentChangesDrawerState?.changes?.collectAsState()
    // The drawer and its divider appear only with the flag on, a drawer state present and at least
    // one change. A null state or an empty list hides the whole block.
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

    // A stop action exists only when the flag is on and the query is Running. In every other case
    // both the text area and the actions row get null.
    val onStopClick =
      if (StudioBot.flags.isStopButtonEnabled) {
        (queryState as? CancellableQueryState.Running)?.onCancel
      } else {
        null
      }

    // Wraps submit so the model-name transition starts before the submit itself runs. A null
    // onSubmitClick stays null, so both submit paths still see submit as unavailable. The same
    // wrapped lambda goes to the text area and the actions row, so either path starts the
    // transition.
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
      onSubmitClick = onSubmitClickNew,
      onStopClick = onStopClick,
      enabled = enabled,
      productBrandingProvider = productBrandingProvider,
      agentChangesDrawerState = agentChangesDrawerState,
      queryState = queryState,
      flags = StudioBot.flags,
      modifier =
        // Arrow up opens the query history when the field is empty or Alt is held.
        Modifier.onPreviewKeyEvent { keyEvent ->
          when (keyEvent.type) {
            // onPreviewKeyEvent runs before the text field handles the key. Returning true here
            // keeps Arrow Up from also reaching the field. Key-up events and all other keys fall
            // through to false.
            KeyEventType.KeyDown -> {
              if (keyEvent.key == Key.DirectionUp) {
                val emptyOrPressingAlt =
                  queryBoxController.queryBoxState.textFieldState.text.length == 0 ||
                    keyEvent.isAltPressed
                // Skipped while the popup is already open, so repeated presses don't ask for it
                // again. With no history there is nothing to show, and the key goes on to the
                // field.
                if (
                  !historyPopupController.historyPopupVisible && emptyOrPressingAlt && hasQueryHistory
                ) {
                  onShowHistoryRequest()
                  return@onPreviewKeyEvent true
                }
              }
            }
          }
          return@onPreviewKeyEvent false
        },
      textFieldModifier =
        Modifier.onFocusChanged { state ->
          isTextAreaFocused = state.isFocused
        },
    )

    Spacer(Modifier.height(StudioBotComposeUi.Timeline.QueryBox.textToolbarGapHeight))

    if (showAttachmentsUi) {
      val imageAttachments = queryBoxController.queryBoxState.imageAttachments
      TextAreaImageAttachments(
        Modifier.padding(horizontal = 6.dp),
        imageAttachments,
        onRemoveImageAttachment,
        {},
      )
      Spacer(Modifier.height(4.dp))
    }

    // The badge count adds user files to provider attachments. For example, 2 files and 3 provider
    // attachments show 5. Context counts as optional only when there are no providers at all
    // (null).
    ActionsRow(
      timeline = timeline,
      contextAttachmentCount =
        userContextFiles.size + contextProvidersAttachmentCount,
      isContextOptional = contextProviders == null,
      contextDrawerCollapsed = contextDrawerCollapsed,
      onCollapseContextDrawerClick = onCollapseContextDrawerClick,
      showAttachmentsUi = showAttachmentsUi,
      onAttachClick = onAttachClick,
      hasQueryHistory = hasQueryHistory,
      onShowHistoryClick = onShowHistoryRequest,
      onSubmitClick = onSubmitClickNew,
      onStopClick = onStopClick,
      enabled = enabled,
      metricsReporter = metricsReporter,
      responseMode = responseMode,
      projectProvider = projectProvider,
      modifier = Modifier.padding(horizontal = 6.dp),
    )

    Spacer(Modifier.height(6.dp))

    // With the flag off or the box disabled, this whole block leaves composition. The drawer then
    // vanishes without its exit animation.
    if (StudioBot.flags.isContextAttachmentEnabled && enabled) {
      val attachments = userContextFiles
      val providers = contextProviders
      // The drawer shows when it is not collapsed and has at least one file or provider. Null
      // providers count as empty.
      val showContextDrawer =
        !contextDrawerCollapsed && (attachments.isNotEmpty() || providers?.isNotEmpty() == true)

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
            ContextDrawer(contextDrawerState)
          }
        }
      }
    }
  }
}
