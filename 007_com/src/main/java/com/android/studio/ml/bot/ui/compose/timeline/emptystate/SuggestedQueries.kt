/*
 * Renders the timeline's empty-state prompts as animated buttons that send the chosen prompt when
 * clicked. SuggestedQueries picks the layout from the response mode: a vertical column in Chat
 * mode, a flow of at most two per row in Agent mode, and nothing for any other mode. Each item
 * builds its own transition from the shared visibilityState and delays its slide and fade by its
 * index, on top of baseDelay. Both button kinds get a ButtonState from rememberButtonState, built
 * from hover, press events and whether a callback exists. That state picks the animated colours
 * and a small shift of the icon while pressed.
 */
package com.android.studio.ml.bot.ui.compose.timeline.emptystate

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.TransitionState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.android.studio.ml.bot.ResponseMode
import com.android.studio.ml.bot.ui.compose.LayoutTags
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import icons.SmlIconsCompose
import org.jetbrains.jewel.foundation.Stroke
import org.jetbrains.jewel.foundation.modifier.onHover
import org.jetbrains.jewel.ui.component.ButtonState
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.focusOutline

// The agent suggestion button width in dp
const val AGENT_SUGGESTION_BUTTON_SIZE_DP = 220
// 100ms in between each animating suggested query
const val SUGGESTION_ANIMATION_DELAY_PER_ITEM = 100

/**
 * Renders [prompts] as sample interactions in the Timeline EmptyState for the given response mode.
 */
@Composable
internal fun SuggestedQueries(
  prompts: List<String>,
  visibilityState: TransitionState<Boolean>,
  baseDelay: Int,
  responseMode: ResponseMode,
  onSendSuggestedQuery: ((String) -> Unit)?,
) {

  // Only Chat and Agent render anything. Any other ResponseMode falls into the empty else branch,
  // so no prompts appear and the callback is never wired.
  when (responseMode) {
    ResponseMode.Chat -> {
      ShowSuggestedChatQueries(prompts, visibilityState, baseDelay, onSendSuggestedQuery)
    }

    ResponseMode.Agent -> {
      ShowSuggestedAgentQueries(prompts, visibilityState, baseDelay, onSendSuggestedQuery)
    }

    else -> {} // Do not show anything for other states
  }
}

/**
 * Renders sample queries in Chat mode: a vertical list of buttons.
 */
@Composable
private fun ShowSuggestedChatQueries(
  prompts: List<String>,
  visibilityState: TransitionState<Boolean>,
  baseDelay: Int,
  onSendSuggestedQuery: ((String) -> Unit)?,
  modifier: Modifier = Modifier
) {
  Column(
    modifier = modifier,
    verticalArrangement = Arrangement.spacedBy(StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.samplesGapHeight),
    horizontalAlignment = Alignment.Start,
  ) {
    // Items are staggered in list order, so the index also sets each item's place in the animation
    // sequence.
    prompts.forEachIndexed { index, prompt ->
      val itemTag = LayoutTags.Timeline.Content.EmptyState.sampleQueryWithIndex(index)
      // The stagger starts at one step, not zero. With baseDelay 200, index 0 waits 100*1+200 =
      // 300ms and index 2 waits 100*3+200 = 500ms before animating.
      val delay: Int = SUGGESTION_ANIMATION_DELAY_PER_ITEM * (index + 1) + baseDelay
      // Each item gets its own Transition driven by the same visibilityState. All items flip
      // together, but each runs its animations with its own delay.
      val transitionState = rememberTransition(visibilityState, label = "query${index}Visibility")

      /**
       * Animates both the offset and the alpha of each suggestion button.
       */
      val offset by transitionState.animateDp(
        transitionSpec = { tween(durationMillis = 150, delayMillis = delay) },
        label = "DpAnimation"
      ) { show -> if (show) 0.dp else -8.dp }
      // When shown, the item slides from -8dp to 0 over 150ms while fading in linearly over 120ms.
      // The fade therefore finishes 30ms before the slide.
      val alpha by transitionState.animateFloat(
        transitionSpec = { tween(durationMillis = 120, delayMillis = delay, easing = LinearEasing) },
        label = "FloatAnimation"
      ) { show -> if (show) 1.0f else 0.0f }

      // The offset shifts only where the button is drawn, not its slot in the Column. Siblings
      // keep their spacing while the button slides in.
      SuggestedChatQueryButton(
        text = prompt,
        tag = itemTag,
        onSendSuggestedQuery = onSendSuggestedQuery,
        modifier = Modifier.offset(x = offset).alpha(alpha)
      )
    }
  }
}

/**
 * Renders sample queries in Agent mode: a horizontal flexbox of buttons.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ShowSuggestedAgentQueries(
  prompts: List<String>,
  visibilityState: TransitionState<Boolean>,
  baseDelay: Int,
  onSendSuggestedQuery: ((String) -> Unit)?,
  modifier: Modifier = Modifier
) {
  // Setting maxItemsInEachRow to 2 forces a wrap after every second button, even if the width
  // would fit more.
  FlowRow(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.samplesGap),
    verticalArrangement = Arrangement.spacedBy(StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.samplesGap),
    maxItemsInEachRow = 2
  ) {
    // The stagger runs straight across rows. With baseDelay 0, the first item of the second row
    // (index 2) waits 300ms and the next (index 3) waits 400ms.
    prompts.forEachIndexed { index, prompt ->
      val itemTag = LayoutTags.Timeline.Content.EmptyState.sampleQueryWithIndex(index)
      val delay: Int = SUGGESTION_ANIMATION_DELAY_PER_ITEM * (index + 1) + baseDelay
      val transitionState = rememberTransition(visibilityState, label = "query${index}Visibility")

      /**
       * Animates both the offset and the alpha of each suggestion button.
       */
      val offset by transitionState.animateDp(
        transitionSpec = { tween(durationMillis = 150, delayMillis = delay) },
        label = "DpAnimation"
      ) { show -> if (show) 0.dp else -8.dp }
      val alpha by transitionState.animateFloat(
        transitionSpec = { tween(durationMillis = 120, delayMillis = delay, easing = LinearEasing) },
        label = "FloatAnimation"
      ) { show -> if (show) 1.0f else 0.0f }

      // requiredWidth fixes each button at 220dp whatever the parent allows, and heightIn keeps it
      // at least 64dp tall. fillMaxRowHeight stretches it to the tallest button in the same row,
      // so paired buttons match in height.
      SuggestedAgentQueryButton(
        text = prompt,
        tag = itemTag,
        onSendSuggestedQuery = onSendSuggestedQuery,
        modifier = Modifier
          .requiredWidth(AGENT_SUGGESTION_BUTTON_SIZE_DP.dp)
          .heightIn(min = 64.dp)
          .fillMaxRowHeight()
          .offset(x = offset)
          .alpha(alpha)
      )
    }
  }
}

/**
 * Arrow suggestion button for Chat mode.
 */
@Composable
private fun SuggestedChatQueryButton(
  text: String,
  tag: LayoutTags.Timeline.Content.EmptyState.SampleQuery,
  onSendSuggestedQuery: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
  // Set by the onHover modifier below. It feeds the hovered flag of buttonState.
  var isHovered by remember { mutableStateOf(false) }
  // The button is enabled only when a callback exists. The same interactionSource goes to
  // clickable, so its press events reach this state.
  val buttonState by rememberButtonState(
    enabled = onSendSuggestedQuery != null,
    isHovered = isHovered,
    interactionSource = interactionSource
  )
  // Each colour is looked up from the current buttonState, then animated. Hover, press and enable
  // changes then fade rather than jump.
  val backgroundColor by StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.backgroundFor(buttonState)
  val animatedBackgroundColor by animateColorAsState(backgroundColor)
  val borderColor by StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.borderFor(buttonState)
  val animatedBorderColor by animateColorAsState(borderColor)
  val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.cornerSize)
  Row(
    modifier = modifier
      // 1. Draw the background and border first
      .background(color = animatedBackgroundColor, shape = shape)
      .border(
        width = StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.borderWidth,
        color = animatedBorderColor,
        shape = shape
      )
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = onSendSuggestedQuery != null,
        role = Role.Button,
      ) {
        // clickable is disabled when the callback is null, so this block runs only with a callback
        // present. The throw is reached only if the callback is null.
        onSendSuggestedQuery?.invoke(text) ?: throw IllegalStateException("Unreachable")
      }
      .onHover { isHovered = it }
      // 2. Draw the focus outline after the border, so it sits on top of it
      .focusOutline(
        buttonState,
        shape,
        Stroke.Alignment.Center
      )
      // 3. Finally, apply padding to shift the contents inward
      .padding(StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.padding)
      .testTag(tag.root),
    horizontalArrangement =
      Arrangement.spacedBy(StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.textArrowGapWidth),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The text colour also follows buttonState, but it is applied directly without animation.
    val contentColor by StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.contentFor(buttonState)
    // weight with fill = false lets long text wrap within the remaining width without stretching.
    // The arrow therefore sits just after the text instead of at the far edge.
    Text(
      text = text,
      modifier = Modifier.weight(1f, fill = false).testTag(tag.queryText),
      color = contentColor
    )
    // While pressed, the arrow animates 4dp to the right. The lambda form of offset reads the
    // value at placement and converts it to whole pixels.
    val arrowXOffset by animateDpAsState(if (buttonState.isPressed) 4.dp else 0.dp)
    val arrowColor by StudioBotComposeUi.Timeline.EmptyState.SampleChatQuery.iconTintFor(buttonState)
    Icon(
      key = SmlIconsCompose.arrowRight,
      contentDescription = null,
      modifier = Modifier.offset { IntOffset(arrowXOffset.roundToPx(), 0) }.testTag(tag.arrowIcon),
      tint = arrowColor,
    )
  }
}

/**
 * Rectangular suggestion button for Agent mode.
 */
@Composable
private fun SuggestedAgentQueryButton(
  text: String,
  tag: LayoutTags.Timeline.Content.EmptyState.SampleQuery,
  onSendSuggestedQuery: ((String) -> Unit)?,
  modifier: Modifier = Modifier,
  interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
) {
  // This button uses the same state wiring as the Chat button: hover from onHover, press from the
  // shared interactionSource, and enabled when a callback exists.
  var isHovered by remember { mutableStateOf(false) }
  val buttonState by rememberButtonState(
    enabled = onSendSuggestedQuery != null,
    isHovered = isHovered,
    interactionSource = interactionSource
  )
  // Colours come from the Agent style set, not the Chat one, and are animated the same way.
  val backgroundColor by StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.backgroundFor(buttonState)
  val animatedBackgroundColor by animateColorAsState(backgroundColor)
  val borderColor by StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.borderFor(buttonState)
  val animatedBorderColor by animateColorAsState(borderColor)
  val shape = RoundedCornerShape(StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.cornerSize)
  // The icon comes first and is top-aligned. With multi-line text, it lines up with the first line
  // instead of the middle.
  Row(
    modifier = modifier
      // 1. Draw the background and border first
      .background(color = animatedBackgroundColor, shape = shape)
      .border(
        width = StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.borderWidth,
        color = animatedBorderColor,
        shape = shape
      )
      .clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = onSendSuggestedQuery != null,
        role = Role.Button,
      ) {
        // Reached only when clickable is enabled, which requires a non-null callback.
        onSendSuggestedQuery?.invoke(text) ?: throw IllegalStateException("Unreachable")
      }
      .onHover { isHovered = it }
      // 2. Draw the focus outline after the border, so it sits on top of it
      .focusOutline(
        buttonState,
        shape,
        Stroke.Alignment.Center
      )
      // 3. Finally, apply padding to shift the contents inward
      .padding(StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.padding)
      .testTag(tag.root),
    horizontalArrangement =
      Arrangement.spacedBy(StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.iconGapWidth),
    verticalAlignment = Alignment.Top,
  ) {
    // Unlike the Chat arrow, this icon moves 4dp down while pressed, not sideways.
    val arrowYOffset by animateDpAsState(if (buttonState.isPressed) 4.dp else 0.dp)
    val arrowColor by StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.iconTintFor(buttonState)
    Icon(
      key = SmlIconsCompose.agentModeQuery,
      contentDescription = null,
      modifier = Modifier.offset { IntOffset(0, arrowYOffset.roundToPx()) }.testTag(tag.arrowIcon),
      tint = arrowColor,
    )
    // The text colour is not animated, unlike the background and border.
    val contentColor by StudioBotComposeUi.Timeline.EmptyState.SampleAgentQuery.contentFor(buttonState)
    Text(
      text = text,
      modifier = Modifier.weight(1f, fill = false).testTag(tag.queryText),
      color = contentColor
    )
  }
}

/**
 * Returns a [State] that represents a [ButtonState] that can react on interactions and that
 * will filter for press and release events.
 */
@Composable
internal fun rememberButtonState(
  enabled: Boolean,
  isHovered: Boolean,
  interactionSource: MutableInteractionSource,
): State<ButtonState> =
  remember(interactionSource) { mutableStateOf(ButtonState.of(enabled = enabled)) }.apply {
    // Using remember keyed on enabled as a side effect rewrites the state only when enabled
    // changes. On the first composition it copies the value already set.
    remember(enabled) { value = value.copy(enabled = enabled) }
    // This works the same way for hover: the stored ButtonState changes only when isHovered
    // differs from the last composition.
    remember(isHovered) { value = value.copy(hovered = isHovered) }

    // Keyed on interactionSource, this coroutine lives as long as that source does and restarts if
    // it is replaced. The outer remember also resets the state to a fresh ButtonState then.
    LaunchedEffect(interactionSource) {
      // Press sets pressed, and both Release and Cancel clear it, so a drag that leaves the button
      // does not stay pressed. Any other interaction type is ignored here.
      interactionSource.interactions.collect { interaction ->
        when (interaction) {
          is PressInteraction.Press -> value = value.copy(pressed = true)
          is PressInteraction.Cancel,
          is PressInteraction.Release -> value = value.copy(pressed = false)
        }
      }
    }
  }
