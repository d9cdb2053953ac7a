package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.MutableTransitionState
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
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
import com.android.studio.ml.bot.ui.compose.MotionTokens
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.ProjectProvider
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawer
import com.android.studio.ml.bot.ui.compose.timeline.agent.experimental.changesdrawer.AgentChangesDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawer
import com.android.studio.ml.bot.ui.compose.timeline.context.ContextDrawerState
import com.android.studio.ml.bot.ui.compose.timeline.querybox.QueryBoxController
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider

/**
 * The box stacks, top to bottom: the optional agent changes drawer, the text area, image
 * attachments, the actions row, and the context drawer.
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
  projectProvider: ProjectProvider?,
  responseMode: ResponseMode,
  queryState: CancellableQueryState,
  productBrandingProvider: ProductBrandingProvider,
  modifier: Modifier = Modifier
) {
  val userContextFiles by contextDrawerState.userAttachmentsStateFlow.collectAsState()
  val contextProviders by contextDrawerState.contextProvidersStateFlow.collectAsState()
  val contextProvidersCount = contextDrawerState.contextProvidersAttachmentCount
  val borderCornerRadius = StudioBotComposeUi.Timeline.QueryBox.cornerSize
  val popupController = queryBoxController.historyPopupController
  val shape = RoundedCornerShape(borderCornerRadius)

  Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
    modifier =
      modifier
        .background(color = StudioBotComposeUi.Timeline.QueryBox.background, shape = shape)
        .border(
          width = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
          shape = shape
        )
        .pointerHoverIcon(PointerIcon.Text)
        .pointerInput(
          focusRequester,
          remember(focusRequester) {
            // Tapping anywhere in the query box focuses the text field.
            PointerInputEventHandler {
              detectTapGestures(onTap = { focusRequester.requestFocus() })
            }
          }
        )
        .testTag("chat.timeline.content.queryBox.contentRoot")
  ) {
    // Flipped to true on submit to start the model name animation.
    val modelNameAnimationShouldRun = remember { MutableTransitionState(false) }

    // The changes drawer, its divider and its spacer appear together, and only when the flag is
    // on, a state exists and it holds at least one change.
    if (
      StudioBot.flags.isAgentChangesDrawerEnabled &&
        agentChangesDrawerState != null &&
        agentChangesDrawerState.changes.isNotEmpty()
    ) {
      AgentChangesDrawer(agentChangesDrawerState)
      Divider(
        Orientation.Horizontal,
        modifier = Modifier.fillMaxWidth(),
        color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
        thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
      )
      Spacer(Modifier.height(5.dp))
    }

    // Every submit from the text area first flips the model name animation to true and then runs
    // the caller's callback. A null onSubmitClick stays null, so the text area gets no submit
    // handler at all.
    val myOnSubmitClick =
      if (onSubmitClick == null) {
        null
      } else {
        // The key includes onSubmitClick, so a new callback from the caller replaces the wrapper
        // instead of invoking a stale one.
        remember(modelNameAnimationShouldRun, onSubmitClick) {
          {
            modelNameAnimationShouldRun.targetState = true
            onSubmitClick.invoke()
          }
        }
      }
    // Preview handlers run before the text field sees the key. Returning true consumes the Up
    // press so it opens history instead of moving the caret. Returning false lets every other key,
    // and Up when history is not opened, reach the field unchanged.
    val onPreviewKeyEvent =
      remember(queryBoxController, popupController, hasQueryHistory, onShowHistoryRequest) {
        { keyEvent: KeyEvent ->
          // Up arrow opens the query history when the input is empty or Alt is held.
          if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.DirectionUp) {
            // The text is read when the key arrives, not when the lambda was built, so the empty
            // check sees the current input even though the lambda is remembered.
            val queryState = queryBoxController.queryBoxState
            val inputText = queryState.textFieldState.text
            val emptyInput: Boolean = inputText.isEmpty()
            val altInput = keyEvent.isAltPressed
            // Up does nothing extra while the popup is already open or there is no history. This
            // keeps a visible popup from being requested again.
            if (
              !popupController.historyPopupVisible && (emptyInput || altInput) &&
                hasQueryHistory
            ) {
              onShowHistoryRequest()
              true
            } else {
              false
            }
          } else {
            false
          }
        }
      }

    QueryTextArea(
      queryBoxController = queryBoxController,
      focusRequester = focusRequester,
      freezeHeight = freezeHeight,
      onSubmitClick = myOnSubmitClick,
      enabled = enabled,
      productBrandingProvider = productBrandingProvider,
      modifier = Modifier.onPreviewKeyEvent(onPreviewKeyEvent)
    )

    Spacer(Modifier.height(StudioBotComposeUi.Timeline.QueryBox.textToolbarGapHeight))

    if (showAttachmentsUi) {
      val imageAttachments = queryBoxController.queryBoxState.imageAttachments
      QueryBoxImageAttachments(
        imageAttachments = imageAttachments,
        removeImageAttachment = onRemoveImageAttachment,
        modifier = Modifier.padding(horizontal = 6.dp),
      ) {}

      Spacer(modifier = Modifier.height(4.dp))
    }

    // The badge count adds user files and provider attachments. For example, 2 files and 3
    // provider attachments show 5.
    val attachmentCount = userContextFiles.size + contextProvidersCount
    // A null provider list is reported to the actions row as every provider having an error.
    val contextProvidersMissing = contextProviders == null
    // The actions row gets the same wrapping, so submitting from either the text area or the
    // submit button starts the animation.
    val onSubmitClickCallback =
      if (onSubmitClick == null) {
        null
      } else {
        remember(modelNameAnimationShouldRun, onSubmitClick) {
          {
            modelNameAnimationShouldRun.targetState = true
            onSubmitClick.invoke()
          }
        }
      }
    ActionsRow(
      timelineNavDestination = timeline,
      contextAttachmentCount = attachmentCount,
      allContextProvidersHaveError = contextProvidersMissing,
      isContextDrawerCollapsed = contextDrawerCollapsed,
      onToggleContextDrawerClick = onCollapseContextDrawerClick,
      showAttachmentButton = showAttachmentsUi,
      onAttachClick = onAttachClick,
      hasPromptHistory = hasQueryHistory,
      onShowPromptHistoryRequest = onShowHistoryRequest,
      onSubmitClick = onSubmitClickCallback,
      currentQueryState = queryState,
      enabled = enabled,
      metricsReporter = metricsReporter,
      responseMode = responseMode,
      modelHelper = projectProvider,
      modifier = Modifier.padding(horizontal = 6.dp)
    )

    Spacer(Modifier.height(6.dp))

    // While the box is disabled, the context drawer is left out entirely, whatever its collapsed
    // state.
    if (StudioBot.flags.isContextAttachmentEnabled && enabled) {
      // A null provider list counts as empty, so the drawer opens only if it is not collapsed and
      // there is at least one file or provider to list.
      val isContextDrawerVisible =
        !contextDrawerCollapsed &&
          (userContextFiles.isNotEmpty() || contextProviders?.isNotEmpty() == true)

      // Entry and exit both anchor at the top, so the drawer grows downward from the divider and
      // shrinks back into it.
      AnimatedVisibility(
        visible = isContextDrawerVisible,
        enter =
          fadeIn(
            animationSpec =
              spring(
                dampingRatio = MotionTokens.Standard.springFastEffectsDamping,
                stiffness = MotionTokens.Standard.springFastEffectsStiffness
              )
          ) +
            expandVertically(
              expandFrom = Alignment.Top,
              animationSpec =
                spring(
                  dampingRatio = MotionTokens.Standard.springFastSpatialDamping,
                  stiffness = MotionTokens.Standard.springFastSpatialStiffness
                )
            ),
        exit =
          fadeOut(
            animationSpec =
              spring(
                dampingRatio = MotionTokens.Standard.springFastEffectsDamping,
                stiffness = MotionTokens.Standard.springFastEffectsStiffness
              )
          ) +
            shrinkVertically(
              shrinkTowards = Alignment.Top,
              animationSpec =
                spring(
                  dampingRatio = MotionTokens.Standard.springFastSpatialDamping,
                  stiffness = MotionTokens.Standard.springFastSpatialStiffness
                )
            )
      ) {
        Column {
          Divider(
            Orientation.Horizontal,
            modifier = Modifier.fillMaxWidth(),
            color = StudioBotComposeUi.Timeline.QueryBox.borderColor,
            thickness = StudioBotComposeUi.Timeline.QueryBox.borderWidth,
          )
          // Caps the height of the context drawer.
          Box(
            modifier = Modifier.wrapContentHeight().heightIn(max = 250.dp),
            contentAlignment = Alignment.TopStart
          ) {
            ContextDrawer(contextDrawerState)
          }
        }
      }
    }
  }
}
