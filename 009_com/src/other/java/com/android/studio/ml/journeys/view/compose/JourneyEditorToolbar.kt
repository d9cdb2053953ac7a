/*
 * Draws the journey editor's toolbar as a composable that reads state from the view model and
 * passes button clicks to the listener. When the Gemini recording flag is on and the recorder is
 * not STOPPED, it shows only a stop control at the right end. Otherwise it shows the run control,
 * plus a record control when the flag is on, on the left, and a refresh icon on the right. A
 * horizontal divider is drawn under whichever row is shown.
 */
package com.android.studio.ml.journeys.view.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.android.studio.ml.journeys.JourneysEditorViewModel
import com.android.studio.ml.journeys.recorder.RecorderService
import com.android.studio.ml.journeys.view.JourneysEditorViewListener
import com.android.tools.adtui.compose.LingeringTooltip
import com.android.tools.idea.flags.StudioFlags

import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.CircularProgressIndicator
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.IconButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

@Composable
fun JourneyEditorToolbar(
  modifier: Modifier = Modifier,
  model: JourneysEditorViewModel,
  listener: JourneysEditorViewListener,
) {
  // Reading through the delegate makes this composable recompose whenever the recorder's running
  // state changes. The same value picks the layout and feeds the tooltips, the enabled flag and
  // the icon.
  val recorderState by model.recorderRunningState
  // Every state other than STOPPED selects the recording layout, including STARTING and STOPPING.
  if (StudioFlags.JOURNEYS_WITH_GEMINI_RECORDING.get() == true &&
      recorderState != RecorderService.Companion.RunningState.STOPPED
  ) {
    // While a recording is active, only the stop button is shown.
    Row(
      modifier = modifier
        .background(Color.Transparent)
        .padding(horizontal = 7.dp)
        .fillMaxWidth(),
      horizontalArrangement = Arrangement.End,
      verticalAlignment = Alignment.CenterVertically) {
      Tooltip({
        Text(recorderState.tooltip)
      }) {
        // The button is disabled during the STARTING and STOPPING transitions, so a stop request
        // can only be sent from the other non-stopped states.
        IconButton(
          onClick = { listener.onStopRecorder() },
          modifier = Modifier.padding(5.dp),
          enabled = recorderState != RecorderService.Companion.RunningState.STOPPING && recorderState != RecorderService.Companion.RunningState.STARTING,
          focusable = true,
        ) { RecorderIconContent(recorderState) }
      }
    }
  } else {
    Row(
      modifier = modifier
        .background(Color.Transparent)
        .padding(horizontal = 7.dp)
        .fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically) {
      Row(
        horizontalArrangement = Arrangement.spacedBy(0.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Tooltip({
          Text(model.runButtonTooltipText.value)
        }) {
          // While a run is in progress, the run button is replaced by a 16dp spinner, so no second
          // run can be started from here.
          if (model.isRunning().value) {
            Box(modifier = Modifier.padding(4.dp), contentAlignment = Alignment.TopStart) {
              CircularProgressIndicator(modifier = Modifier.size(16.dp))
            }
          } else {
            val isRunButtonEnabled by model.isRunButtonEnabled()
            IconButton(
              onClick = { listener.runOnDevice() },
              enabled = isRunButtonEnabled,
            ) { RunButtonIconContent(isRunButtonEnabled) }
          }
        }

        if (StudioFlags.JOURNEYS_WITH_GEMINI_RECORDING.get() == true) {
          // The flag is on here, so reaching this branch means the state is STOPPED. The tooltip
          // therefore shows STOPPED's text, and the start button has no enabled guard.
          Tooltip({ Text(recorderState.tooltip) }) {
            IconButton(
              onClick = { listener.onStartRecorder() },
              focusable = true,
            ) { RecorderStartIconContent() }
          }
        }
      }

      // The outer SpaceBetween arrangement pushes this icon to the far right, opposite the run and
      // record group.
      LingeringTooltip(content = {
        Text(text = "Refresh configs. Build will be triggered by Run button")
      }) { RefreshIconContent() }
    }
  }
  // The divider sits outside both branches, so it comes after the toolbar row in either layout.
  Divider(
    orientation = Orientation.Horizontal,
    color = JewelTheme.globalColors.borders.normal,
  )
}
