/*
 * Shows a status banner above the chat timeline for a cancellable query, either as a multi-step
 * plan with progress or as a one-line status message. QueryStateBanner decides from the query
 * state whether the banner shows, whether the animated gradient border runs, and which body to
 * render. PlanBanner combines a header (collapsed step summary or expanded title) with a
 * scrollable step list when expanded. Each PlanStepRow animates its checkbox, text colour and a
 * staggered strikethrough as a step reaches DONE. NoPlanBanner cross-slides between status
 * messages using the shared text transition spec.
 */
package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.Crossfade
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.android.studio.ml.SmlBundle
import com.android.studio.ml.bot.ui.compose.StudioBot
import com.android.studio.ml.bot.ui.compose.StudioBotComposeUi
import com.android.studio.ml.bot.ui.compose.components.AnimatedGradientBorderContainer
import com.android.studio.ml.bot.ui.compose.shaders.EffectVisibility
import com.google.aiplugin.agents.tools.plan.Plan
import com.google.aiplugin.agents.tools.plan.PlanStep
import com.google.aiplugin.agents.tools.plan.PlanStepState

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.IconActionButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer
import org.jetbrains.jewel.ui.icon.IntelliJIconKey
import org.jetbrains.jewel.ui.icons.AllIconsKeys
import org.jetbrains.jewel.ui.theme.checkboxStyle
import org.jetbrains.jewel.ui.theme.iconButtonStyle

/**
 * Renders nothing when the state carries no usable plan and is idle; otherwise slides the banner
 * in from above. Expansion state is owned by the caller, which receives toggles through
 * onExpandedChange.
 */
@Suppress(
  "LongParameterList", // Compose
  "LongMethod", // Compose
)
@Composable
fun QueryStateBanner(
  queryState: CancellableQueryState,
  expanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // A plan counts only if it has more than one step, so a single-step plan is treated like no
  // plan. Keyed on queryState, so it is recomputed on each state change.
  val plan =
    remember(queryState) {
      when (queryState) {
        is CancellableQueryState.Running.WithPlan -> queryState.plan
        is CancellableQueryState.Idle.WithPlan -> queryState.plan
        else -> null
      }?.takeIf { it.steps.size > 1 }
    }
  // A WithPlan state whose plan was filtered out above hides the banner. Running and Stopping
  // states always show it, even without a plan.
  val bannerVisible =
    remember(queryState) {
      when (queryState) {
        is CancellableQueryState.Idle.WithPlan -> plan != null
        is CancellableQueryState.Running.WithPlan -> plan != null
        is CancellableQueryState.Running.WithoutPlan -> true
        is CancellableQueryState.Idle.WithoutPlan -> false
        is CancellableQueryState.Stopping -> true
      }
    }
  AnimatedVisibility(
    visible = bannerVisible,
    modifier = modifier,
    enter = bannerEnterTransition,
    exit = bannerExitTransition,
  ) {
    Box(modifier = Modifier.padding(gradientBorderWidth)) {
      val isIdle = queryState is CancellableQueryState.Idle
      val planToolEnabled = StudioBot.flags.isPlanToolEnabled
      // The border effect follows banner visibility when no plan body is shown. With a plan it is
      // off while idle, and while running it shows only when collapsed. Example: running, plan
      // present, expanded is true → Invisible.
      val effectVisibility = remember { MutableTransitionState(EffectVisibility.Invisible) }
      effectVisibility.targetState =
        if (plan == null || !planToolEnabled)
          EffectVisibility.fromVisibility(bannerVisible)
        else if (isIdle) EffectVisibility.Invisible else EffectVisibility.fromVisibility(!expanded)
      AnimatedGradientBorderContainer(
        effectVisibility = effectVisibility,
        cornerRadius = StudioBotComposeUi.Timeline.QueryStateBanner.cornerRadius,
        modifier =
          Modifier.background(
            StudioBotComposeUi.Timeline.QueryStateBanner.background,
            RoundedCornerShape(StudioBotComposeUi.Timeline.QueryStateBanner.cornerRadius),
          ),
        activeBorderWidth = gradientBorderWidth,
        effectRotationDurationMillis = BORDER_ANIMATION_LENGTH_MILLIS,
        borderColor = StudioBotComposeUi.Timeline.QueryBox.borderColor,
      ) {
        // When the plan tool flag is off, a plan is ignored and the plain status banner is used
        // even for WithPlan states.
        if (planToolEnabled && plan != null) {
          PlanBanner(plan, isIdle, expanded, onExpandedChange, onCancelPlan)
        } else {
          NoPlanBanner(queryState)
        }
      }
    }
  }
}

@Suppress("LongMethod") // Compose
@Composable
private fun PlanBanner(
  plan: Plan,
  isIdle: Boolean,
  expanded: Boolean,
  onExpandedChange: (Boolean) -> Unit,
  onCancelPlan: () -> Unit,
) {
  // Cross-fades the whole body between the collapsed and expanded layouts whenever expanded flips.
  AnimatedContent(targetState = expanded, transitionSpec = { fadeIn() togetherWith fadeOut() }) { isExpanded ->
    Column(
      modifier =
        Modifier.fillMaxWidth()
          .padding(StudioBotComposeUi.Timeline.QueryStateBanner.innerPadding)
          .padding(start = 2.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      PlanBannerHeader(plan, isExpanded, isIdle, onCancelPlan, onExpandedChange)

      if (isExpanded) {
        // These states sit inside the expanded branch, so they leave composition on collapse.
        // Re-expanding starts a fresh scroll position and allows the auto-scroll once more.
        val scrolledToCurrent = remember { mutableStateOf(false) }
        val state = rememberScrollState()
        val viewportHeight = remember { mutableIntStateOf(0) }
        VerticallyScrollableContainer(
          modifier =
            Modifier.fillMaxWidth()
              .heightIn(max = 300.dp)
              .onSizeChanged { viewportHeight.intValue = it.height },
          scrollState = state,
        ) {
          Column {
            // The first step not DONE is the current one. It is -1 when every step is done, so no
            // row matches and no auto-scroll happens.
            val currentStepIndex = plan.stepStates.indexOfFirst { it.status != PlanStepState.DONE }
            plan.stepStates.forEachIndexed { index, step ->
              PlanStepRow(
                step = step,
                modifier =
                  Modifier.onGloballyPositioned { coordinates ->
                    // Scroll the current step into the middle of the viewport once
                    if (
                      index == currentStepIndex &&
                        !scrolledToCurrent.value &&
                        viewportHeight.intValue > 0
                    ) {
                      // Set before scrolling so later layout passes do not scroll again.
                      scrolledToCurrent.value = true
                      // Moves the row's top to the viewport middle. Example: row y = 500px,
                      // viewport 300px → delta 350, leaving the row top at 150px in view. The
                      // viewportHeight > 0 guard skips this until the size is known.
                      state.dispatchRawDelta(
                        coordinates.positionInParent().y - viewportHeight.intValue / 2f
                      )
                    }
                  },
              )
            }
          }
        }
      }
    }
  }
}

@Composable
private fun PlanBannerHeader(
  plan: Plan,
  isExpanded: Boolean,
  isIdle: Boolean,
  onCancelPlan: () -> Unit,
  onExpandedChange: (Boolean) -> Unit,
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Null means all steps are done. Recomputed only when a different plan instance arrives.
    val currentStepIndex =
      remember(plan) {
        plan.stepStates.indexOfFirst { it.status != PlanStepState.DONE }.takeIf { it != -1 }
      }
    // Both header variants take weight 1 so the link and toggle button stay at the right edge.
    if (isExpanded) {
      ExpandedPlanHeader(currentStepIndex, Modifier.weight(1f))
    } else {
      CollapsedPlanHeader(currentStepIndex, plan, Modifier.weight(1f))
    }

    // The link appears only while idle. It reads as dismiss for a completed plan and cancel
    // otherwise, but both call onCancelPlan.
    if (isIdle) {
      Link(
        text =
          if (plan.isComplete())
            SmlBundle.message("sml.studiobot.timeline.plan.dismiss")
          else SmlBundle.message("sml.studiobot.timeline.plan.cancel"),
        onClick = onCancelPlan,
      )
    }

    // Label and icon describe the action the button performs, so they swap with isExpanded. The
    // click always requests the opposite state.
    val toggleDescription =
      if (isExpanded) SmlBundle.message("sml.studiobot.codeBlock.expandable.collapse")
      else SmlBundle.message("sml.studiobot.codeBlock.expandable.expand")
    val icon: IntelliJIconKey =
      if (isExpanded) AllIconsKeys.Actions.Collapseall else AllIconsKeys.Actions.Expandall
    IconActionButton(
      key = icon,
      contentDescription = toggleDescription,
      onClick = { onExpandedChange(!isExpanded) },
    ) {
      Text(text = toggleDescription)
    }
  }
}

@Composable
private fun ExpandedPlanHeader(currentStepIndex: Int?, modifier: Modifier = Modifier) {
  // Shows the "current" heading while any step is unfinished, otherwise the "completed" heading.
  Text(
    modifier = modifier,
    text =
      if (currentStepIndex != null) {
        SmlBundle.message("sml.studiobot.timeline.queryState.plan.current")
      } else {
        SmlBundle.message("sml.studiobot.timeline.queryState.plan.completed")
      },
    fontWeight = FontWeight.Bold,
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
  )
}

@Composable
private fun CollapsedPlanHeader(currentStepIndex: Int?, plan: Plan, modifier: Modifier = Modifier) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The step number is one-based. Example: index 2 of 5 steps passes 3 and 5 to the message.
    if (currentStepIndex != null) {
      Crossfade(targetState = currentStepIndex) { animatedIndex ->
        Text(
          text =
            SmlBundle.message(
              "sml.studiobot.timeline.queryState.plan.stepNumber",
              animatedIndex + 1,
              plan.stepStates.size,
            ),
          color = JewelTheme.globalColors.text.info,
        )
      }
      // Title changes slide in by 10dp converted to pixels. A null title is shown as empty text.
      AnimatedContent(
        targetState = plan.stepStates[currentStepIndex].title,
        modifier = Modifier.weight(1f),
        transitionSpec = queryStateBannerTextTransitionSpec(with(LocalDensity.current) { 10.dp.roundToPx() }),
      ) { title ->
        Text(text = title.orEmpty(), maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
      }
    } else {
      // With every step done, the counter passes the step count as both values, beside the
      // completed label.
      Text(
        text =
          SmlBundle.message(
            "sml.studiobot.timeline.queryState.plan.stepNumber.variant",
            plan.stepStates.size,
            plan.stepStates.size,
          ),
        color = JewelTheme.globalColors.text.info,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      Text(
        text = SmlBundle.message("sml.studiobot.timeline.queryState.plan.completed"),
        modifier = Modifier.weight(1f),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
    }
  }
}

@Suppress("LongMethod") // Compose
@Composable
private fun PlanStepRow(step: PlanStep, modifier: Modifier = Modifier) {
  Row(
    modifier = modifier,
    horizontalArrangement = Arrangement.spacedBy(JewelTheme.checkboxStyle.metrics.iconContentGap),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Any change to the step object, not only its status, cross-fades the checkbox icon.
    Crossfade(targetState = step) { step ->
      CheckboxIcon(startState = step, isIntermediateChecked = true, isEnabled = true)
    }

    // Filled by onTextLayout after each layout; strikeout needs it to know line positions.
    var textLayout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // The transition state is remembered once and retargeted on every recomposition, so a status
    // change animates rather than jumping.
    val state = remember { MutableTransitionState(step) }
    state.targetState = step
    val transition = rememberTransition(state, "stepStateTransition")
    // Runs 0 to 1 over 500ms when the step becomes DONE, and back to 0 if it leaves DONE.
    val strikeProgress by
      transition.animateFloat(transitionSpec = { tween(durationMillis = 500) }, label = "FloatAnimation") {
        if (it.status == PlanStepState.DONE) 1f else 0f
      }

    // The same progress fades the text from normal to info colour, and the strike line uses this
    // colour too.
    val currentColor =
      ColorInterpolator.mix(
        JewelTheme.globalColors.text.normal,
        JewelTheme.globalColors.text.info,
        strikeProgress,
      )

    Text(
      modifier = Modifier.strikeout(textLayout, strikeProgress, currentColor),
      text = step.title,
      color = currentColor,
      onTextLayout = { textLayout = it },
    )
  }
}

@Composable
private fun Modifier.strikeout(
  textLayout: TextLayoutResult?,
  progress: Float,
  color: Color,
): Modifier {
  // Nothing extra is drawn before the first layout or while progress is 0.
  return if (progress > 0f && textLayout != null) {
    drawWithContent {
      // Draws the text first so the strike line sits on top of it.
      drawContent()
      // Restates the outer null check inside the draw lambda.
      val layout = requireNotNull(textLayout) { "TextLayoutResult must not be null" }
      for (i in 0 until layout.lineCount) {
        val left = layout.getLineLeft(i)
        val right = layout.getLineRight(i)
        val width = right - left
        val lineTop = layout.getLineTop(i)
        val center = lineTop + (layout.getLineBottom(i) - lineTop) / 2
        val stagger = i.toFloat() / layout.lineCount

        val currentTextProgress = ((progress - stagger) / (1f - stagger)).coerceIn(0f, 1f)

        drawLine(
          color = color,
          start = Offset(left, center),
          end = Offset(left + width * currentTextProgress, center),
        )
      }
    }
  } else {
    this
  }
}

@Composable
private fun NoPlanBanner(queryState: CancellableQueryState) {
  // Idle yields null, so the previous message animates out and leaves an empty row.
  val statusText =
    when (queryState) {
      is CancellableQueryState.Running -> queryState.modelMessage
      is CancellableQueryState.Stopping -> queryState.message
      is CancellableQueryState.Idle -> null
    }
  Row(
    modifier =
      Modifier.testTag("chat.timeline.content.queryStatusBanner")
        .fillMaxWidth()
        .padding(StudioBotComposeUi.Timeline.QueryStateBanner.innerPadding)
        .heightIn(min = JewelTheme.iconButtonStyle.metrics.minSize.height),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    AnimatedContent(
      targetState = statusText,
      transitionSpec = queryStateBannerTextTransitionSpec(with(LocalDensity.current) { 10.dp.roundToPx() }),
      label = "Query status banner text",
    ) { message ->
      if (message != null) {
        Text(text = message, maxLines = 1, overflow = TextOverflow.Ellipsis)
      }
    }
  }
}

private val gradientBorderWidth = 2.dp
private const val BORDER_ANIMATION_LENGTH_MILLIS = 800
/**
 * Slides down from one full banner height above while fading in over 150ms. Exit reverses this in
 * 100ms.
 */
private val bannerEnterTransition =
  fadeIn(tween(150)) + slideInVertically(tween(150)) { -it }
private val bannerExitTransition =
  fadeOut(tween(100)) + slideOutVertically(tween(100)) { -it }

/**
 * Outgoing text fades and slides left over 100ms. Incoming text waits those 100ms, then slides in
 * from the right over 150ms. Disabling clipping lets text draw outside the bounds while the size
 * animates.
 */
private fun queryStateBannerTextTransitionSpec(
  slideDistanceInPx: Int
): AnimatedContentTransitionScope<String?>.() -> ContentTransform = {
  (fadeIn(tween(150, delayMillis = 100)) +
    slideInHorizontally(tween(150, delayMillis = 100)) { slideDistanceInPx }) togetherWith
    (fadeOut(tween(100)) + slideOutHorizontally(tween(100)) { -slideDistanceInPx }) using
    SizeTransform(clip = false)
}
