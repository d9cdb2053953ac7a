/*
 * Builds a Compose control panel that drives predictive back navigation in an interactive preview
 * through an InteractivePreviewNavigationController. Three remembered states are shared by the
 * panel's controls: the slider position, a flag for whether a back gesture has begun, and the
 * chosen back edge. Moving the 0 to 1 slider starts a gesture with the chosen edge, and each
 * recomposition after that reports the slider's progress. The back button completes the gesture
 * and resets both the flag and the slider. The dropdown only sets the edge used by later start and
 * progress calls.
 */
package com.android.tools.idea.compose.preview.interactive

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.android.tools.idea.compose.preview.BackNavigationEdge
import com.android.tools.idea.compose.preview.ComposePreviewBundle
import com.android.tools.idea.compose.preview.InteractivePreviewNavigationController
import com.intellij.openapi.actionSystem.IdeActions
import com.intellij.openapi.util.text.StringUtil
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Dropdown
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Slider
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun NavigationControlsContent(
  interactivePreviewNavigationController: InteractivePreviewNavigationController,
  modifier: Modifier = Modifier,
) {
  // The caller's modifier is applied both to this centering Box and to the panel inside it, so
  // padding or size in it takes effect twice.
  Box(modifier.fillMaxWidth(), Alignment.Center) {
    NavigationControlsPanel(modifier, interactivePreviewNavigationController)
  }
}

@Composable
fun NavigationControlsPanel(
  modifier: Modifier = Modifier,
  interactivePreviewNavigationController: InteractivePreviewNavigationController,
) {
  // Ranges from 0 to 1. It feeds both the progress label and the reported progress, and the back
  // button sets it back to 0.
  var sliderPosition by remember { mutableFloatStateOf(0f) }
  // Ensures backPressStart runs only once per gesture. Only the back button clears it.
  var backStarted by remember { mutableStateOf(false) }
  // Kept as a MutableState rather than a delegate so DropDownAction can write it directly.
  val selectedEdge = remember { mutableStateOf(BackNavigationEdge.LEFT_EDGE) }

  Column(modifier.padding(16.dp).fillMaxWidth().testTag("NavigationControlsPanel")) {
    Row(
      modifier = modifier.padding(vertical = 8.dp).fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Completion is sent whether or not the slider started a gesture. The reset means the next
      // slider move begins a new gesture.
      OutlinedButton(
        onClick = {
          interactivePreviewNavigationController.backPressCompleted()
          interactivePreviewNavigationController.trackNavigationBackPress()
          backStarted = false
          sliderPosition = 0f
        },
        modifier = Modifier.testTag("NavigationControlsPanel.backButton"),
        enabled = true,
      ) {
        val backIcon = AllIconsKeys.Actions.PreviousOccurence
        Icon(
          backIcon,
          ComposePreviewBundle.message(
            "action.navigate.back.icon.title",
            StringUtil.removeMnemonic(IdeActions.ACTION_BACK),
          ),
        )
      }
      DropDownAction(
        modifier,
        ComposePreviewBundle.message("action.navigate.back.navigation.edge.label"),
        selectedEdge,
        interactivePreviewNavigationController,
      )
    }
    Row(
      modifier =
        modifier
          .padding(vertical = 8.dp)
          .fillMaxWidth()
          .border(1.dp, JewelTheme.globalColors.borders.normal, RoundedCornerShape(4.dp)),
      horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Column {
        Text(
          ComposePreviewBundle.message(
            "action.navigate.back.predictive.back.progress",
            sliderPosition,
          ),
          modifier = modifier.padding(8.dp),
        )
        // Only the first change after a reset calls backPressStart. For example, dragging 0 to 0.3
        // to 0.5 starts the gesture once at 0.3, then progress 0.3 and 0.5 is reported.
        Slider(
          value = sliderPosition,
          onValueChange = { newValue ->
            if (!backStarted) {
              backStarted = true
              interactivePreviewNavigationController.backPressStart(selectedEdge.value)
            }
            sliderPosition = newValue
          },
          modifier = modifier.padding(8.dp).testTag("NavigationControlsPanel.progressSlider"),
          valueRange = 0f..1f,
          onValueChangeFinished = {
            interactivePreviewNavigationController.trackNavigationProgressPress()
          },
        )

        // Reports the current progress while a back gesture is in progress.
        SideEffect {
          // SideEffect runs after every successful recomposition of this scope. While a gesture is
          // active, a recomposition caused only by an edge change re-reports the same position
          // with the new edge.
          if (backStarted) {
            interactivePreviewNavigationController.backPressProgress(
              sliderPosition,
              selectedEdge.value,
            )
          }
        }
      }
    }
  }
}

@Composable
private fun DropDownAction(
  modifier: Modifier,
  label: String,
  selectedEdge: MutableState<BackNavigationEdge>,
  interactivePreviewNavigationController: InteractivePreviewNavigationController,
) {
  Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
    Text(label, modifier = Modifier.padding(8.dp))
    // Lists every BackNavigationEdge entry. Choosing one changes only the shared state and does
    // not restart or end a gesture that is already in progress.
    Dropdown(
      modifier = Modifier.testTag("NavigationControlsPanel.edgeDropdown"),
      menuContent = {
        BackNavigationEdge.entries.forEach { edge ->
          selectableItem(
            selected = selectedEdge.value == edge,
            onClick = {
              selectedEdge.value = edge
              interactivePreviewNavigationController.trackEdgeDropdownPress()
            },
          ) {
            Text(edge.visibleName)
          }
        }
      },
    ) {
      Text(selectedEdge.value.visibleName)
    }
  }
}

/**
 * Starts the gesture only if the flag is clear, then waits 100 ms before calling onBackPress. If
 * the flag is already set, completion runs at once. The flag is never cleared here, so a later
 * call skips the start step unless the caller resets it.
 */
private suspend fun handleBackPress(
  selectedEdge: MutableState<BackNavigationEdge>,
  onBackPressStart: (BackNavigationEdge) -> Unit,
  onBackPress: () -> Unit,
  backStarted: MutableState<Boolean>,
) {

  // Start the back gesture once, then wait briefly before completing the back press.
  if (!backStarted.value) {
    backStarted.value = true
    onBackPressStart(selectedEdge.value)
    delay(100.toDuration(DurationUnit.MILLISECONDS))
  }
  onBackPress()
}
