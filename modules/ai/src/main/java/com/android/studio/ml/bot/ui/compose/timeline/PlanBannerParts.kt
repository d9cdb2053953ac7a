package com.android.studio.ml.bot.ui.compose.timeline

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import com.google.aiplugin.agents.tools.plan.Plan
import com.google.aiplugin.agents.tools.plan.PlanStep
import com.google.aiplugin.agents.tools.plan.PlanStepState
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** Whether every step of the plan is done. */
fun Plan.isComplete(): Boolean = stepStates.all { it.status == PlanStepState.DONE }

/** Mixes two colours, [fraction] 0 giving [from] and 1 giving [to]. */
object ColorInterpolator {
  fun mix(from: Color, to: Color, fraction: Float): Color = lerp(from, to, fraction.coerceIn(0f, 1f))
}

/**
 * A plan step's checkbox: a box, ticked when the step is done, with a bar (the intermediate mark)
 * while it is ongoing when [isIntermediateChecked]; dimmed when not [isEnabled].
 */
@Composable
fun CheckboxIcon(startState: PlanStep, isIntermediateChecked: Boolean, isEnabled: Boolean, modifier: Modifier = Modifier) {
  val color = if (isEnabled) JewelTheme.globalColors.text.normal else JewelTheme.globalColors.text.disabled
  Canvas(modifier.size(14.dp)) {
    val w = size.width
    drawRoundRect(color, cornerRadius = CornerRadius(3f, 3f), style = Stroke(1.5f))
    when {
      startState.status == PlanStepState.DONE -> {
        drawLine(color, Offset(w * 0.2f, w * 0.5f), Offset(w * 0.42f, w * 0.72f), 2f)
        drawLine(color, Offset(w * 0.42f, w * 0.72f), Offset(w * 0.8f, w * 0.28f), 2f)
      }
      startState.status == PlanStepState.ONGOING && isIntermediateChecked ->
        drawLine(color, Offset(w * 0.25f, w * 0.5f), Offset(w * 0.75f, w * 0.5f), 2f)
    }
  }
}
